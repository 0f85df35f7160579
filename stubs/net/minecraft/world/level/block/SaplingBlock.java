// Stand-in for Minecraft's net.minecraft.world.level.block.SaplingBlock: a sapling with its growth STAGE.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SaplingBlock extends VegetationBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;

    /**
     * This stub takes no tree grower and has no growth logic, unlike Minecraft's sapling, which
     * ticks into a tree.
     */
    public SaplingBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(STAGE, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(STAGE); }
}
