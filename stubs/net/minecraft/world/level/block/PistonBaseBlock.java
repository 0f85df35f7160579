// Stand-in for Minecraft's net.minecraft.world.level.block.PistonBaseBlock: piston/sticky piston, six-way FACING and EXTENDED.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class PistonBaseBlock extends DirectionalBlock {
    public static final BooleanProperty EXTENDED = BlockStateProperties.EXTENDED;

    /**
     * This constructor takes no sticky flag, unlike Minecraft's, so normal and sticky pistons are
     * not told apart here.
     */
    public PistonBaseBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(EXTENDED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, EXTENDED); }
    @Override protected boolean isFullCube(BlockState s) { return !s.getValue(EXTENDED); }
}
