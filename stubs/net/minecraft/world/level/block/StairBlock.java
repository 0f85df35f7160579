// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: FACING, HALF, SHAPE, WATERLOGGED; the shape follows neighbouring stairs.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;

public class StairBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * The base state is ignored here, unlike Minecraft, which keeps it and passes some behaviour,
     * such as explosion resistance, on to it.
     */
    public StairBlock(BlockState base, Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(HALF, Half.BOTTOM)
                .setValue(SHAPE, StairsShape.STRAIGHT).setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, HALF, SHAPE, WATERLOGGED); }
    @Override protected boolean isFullCube(BlockState s) { return false; }
    @Override protected boolean isSolidRender(BlockState s) { return false; }

    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        BlockPos pos = ctx.getClickedPos();
        boolean top = face == Direction.DOWN || face != Direction.UP && ctx.getClickLocation().y - pos.getY() > 0.5;
        // This stub does not itself set WATERLOGGED from water at the clicked position, unlike
        // Minecraft, which waterlogs stairs placed into water.
        BlockState s = super.getStateForPlacement(ctx).setValue(FACING, ctx.getHorizontalDirection()).setValue(HALF, top ? Half.TOP : Half.BOTTOM);
        return s.setValue(SHAPE, shapeAt(s, ctx.getLevel(), pos));
    }
    @Override protected BlockState updateShape(BlockState s, BlockGetter level, BlockPos pos, Direction dir, BlockPos nPos, BlockState n) {
        return dir.getAxis().isHorizontal() ? s.setValue(SHAPE, shapeAt(s, level, pos)) : s;
    }

    public static boolean isStairs(BlockState s) { return s.getBlock() instanceof StairBlock; }

    /** Corner shape from the stairs in front of and behind this one (same half). */
    private static StairsShape shapeAt(BlockState s, BlockGetter level, BlockPos pos) {
        Direction facing = s.getValue(FACING);
        BlockState behind = level.getBlockState(pos.relative(facing));
        if (isStairs(behind) && s.getValue(HALF) == behind.getValue(HALF)) {
            Direction f = behind.getValue(FACING);
            if (f.getAxis() != facing.getAxis() && differentSide(s, level, pos, f.getOpposite()))
                return f == facing.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
        }
        BlockState front = level.getBlockState(pos.relative(facing.getOpposite()));
        if (isStairs(front) && s.getValue(HALF) == front.getValue(HALF)) {
            Direction f = front.getValue(FACING);
            if (f.getAxis() != facing.getAxis() && differentSide(s, level, pos, f))
                return f == facing.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
        }
        return StairsShape.STRAIGHT;
    }
    private static boolean differentSide(BlockState s, BlockGetter level, BlockPos pos, Direction d) {
        BlockState o = level.getBlockState(pos.relative(d));
        return !isStairs(o) || o.getValue(FACING) != s.getValue(FACING) || o.getValue(HALF) != s.getValue(HALF);
    }
}
