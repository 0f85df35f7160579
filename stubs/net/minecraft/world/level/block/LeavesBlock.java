// Stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock: leaves with DISTANCE, PERSISTENT and WATERLOGGED; placed leaves are persistent.
package net.minecraft.world.level.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LeavesBlock extends Block {
    public static final IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public LeavesBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(DISTANCE, 7).setValue(PERSISTENT, false).setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(DISTANCE, PERSISTENT, WATERLOGGED); }
    /**
     * Minecraft also recomputes DISTANCE from nearby logs on placement, while this stub keeps it
     * at 7.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) { return super.getStateForPlacement(ctx).setValue(PERSISTENT, true); }
    @Override protected boolean isSolidRender(BlockState s) { return false; }
}
