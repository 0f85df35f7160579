// Stand-in for Minecraft's net.minecraft.world.level.block.MangroveRootsBlock: see-through roots that can hold water (WATERLOGGED).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * This stub has no getFluidState override, unlike Minecraft, where a WATERLOGGED roots state
 * reports a water source.
 */
public class MangroveRootsBlock extends Block {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public MangroveRootsBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(WATERLOGGED); }
}
