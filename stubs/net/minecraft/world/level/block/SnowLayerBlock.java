// Stand-in for Minecraft's net.minecraft.world.level.block.SnowLayerBlock: 1..8 LAYERS of snow; a single layer is replaceable.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SnowLayerBlock extends Block {
    public static final int MAX_HEIGHT = 8;
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(LAYERS, 1));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(LAYERS); }
    @Override protected boolean isFullCube(BlockState s) { return s.getValue(LAYERS) == MAX_HEIGHT; }
    @Override protected boolean canBeReplaced(BlockState s) { return s.getValue(LAYERS) == 1; }
    /**
     * With snow in hand and fewer than 8 layers, this accepts a click on any face, unlike
     * Minecraft, which then needs the UP face unless the click was not on this block.
     */
    @Override protected boolean canBeReplaced(BlockState s, BlockPlaceContext ctx) {
        int layers = s.getValue(LAYERS);
        if (ctx.getItemInHand().is(asItem()) && layers < MAX_HEIGHT) return true;
        return layers == 1;
    }
    @Override protected boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        if (below.is(Blocks.ICE) || below.is(Blocks.PACKED_ICE) || below.is(Blocks.BARRIER)) return false;
        return below.getBlock() instanceof LeavesBlock || below.is(this) && below.getValue(LAYERS) == MAX_HEIGHT
                || below.isCollisionShapeFullBlock(level, pos.below());
    }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState there = ctx.getLevel().getBlockState(ctx.getClickedPos());
        if (there.is(this)) return there.setValue(LAYERS, Math.min(MAX_HEIGHT, there.getValue(LAYERS) + 1));
        return defaultBlockState();
    }
}
