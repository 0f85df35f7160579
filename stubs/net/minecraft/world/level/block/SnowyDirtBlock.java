// Stand-in for Minecraft's net.minecraft.world.level.block.SnowyDirtBlock: grass/podzol/mycelium with SNOWY, set when snow lies on top.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Snow is checked against three fixed blocks, where Minecraft tests the snow block tag, which
 * holds those same three by default.
 */
public class SnowyDirtBlock extends Block {
    public static final BooleanProperty SNOWY = BlockStateProperties.SNOWY;

    public SnowyDirtBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(SNOWY, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(SNOWY); }
    private static boolean snowy(BlockState above) { return above.is(Blocks.SNOW) || above.is(Blocks.SNOW_BLOCK) || above.is(Blocks.POWDER_SNOW); }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(SNOWY, snowy(ctx.getLevel().getBlockState(ctx.getClickedPos().above())));
    }
    @Override protected BlockState updateShape(BlockState s, BlockGetter level, BlockPos pos, Direction dir, BlockPos nPos, BlockState n) {
        return dir == Direction.UP ? s.setValue(SNOWY, snowy(n)) : s;
    }
}
