// Stand-in for Minecraft's net.minecraft.world.level.block.WallBlock: UP, four WallSide sides and WATERLOGGED; sides rise towards walls, panes, fences gates and solid blocks.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;

public class WallBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<WallSide> EAST = BlockStateProperties.EAST_WALL, NORTH = BlockStateProperties.NORTH_WALL,
            SOUTH = BlockStateProperties.SOUTH_WALL, WEST = BlockStateProperties.WEST_WALL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final Map<Direction, EnumProperty<WallSide>> SIDES = Map.of(Direction.NORTH, NORTH, Direction.EAST, EAST,
            Direction.SOUTH, SOUTH, Direction.WEST, WEST);

    public WallBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(UP, true).setValue(NORTH, WallSide.NONE).setValue(EAST, WallSide.NONE)
                .setValue(SOUTH, WallSide.NONE).setValue(WEST, WallSide.NONE).setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(UP, NORTH, EAST, WEST, SOUTH, WATERLOGGED); }
    @Override protected boolean isFullCube(BlockState s) { return false; }
    @Override protected boolean isSolidRender(BlockState s) { return false; }

    /**
     * This stub uses isSolidRender for solid neighbours, unlike Minecraft, which needs the
     * neighbour's facing side to be sturdy and excludes a set of blocks.
     */
    private static boolean connects(BlockState n, Direction side) {
        return n.getBlock() instanceof WallBlock || n.getBlock() instanceof IronBarsBlock
                || n.getBlock() instanceof FenceGateBlock && n.getValue(FenceGateBlock.FACING).getAxis() != side.getAxis()
                || n.isSolidRender() && !(n.getBlock() instanceof LeavesBlock);
    }
    private static BlockState shape(BlockState s, BlockGetter level, BlockPos pos) {
        // Here any non-air block above makes connected sides TALL, unlike Minecraft, where the
        // block above counts only if its shape covers that side.
        boolean above = !level.getBlockState(pos.above()).isAir();
        for (Direction d : Direction.Plane.HORIZONTAL)
            s = s.setValue(SIDES.get(d), connects(level.getBlockState(pos.relative(d)), d) ? (above ? WallSide.TALL : WallSide.LOW) : WallSide.NONE);
        boolean ns = s.getValue(NORTH) != WallSide.NONE && s.getValue(SOUTH) != WallSide.NONE && s.getValue(EAST) == WallSide.NONE && s.getValue(WEST) == WallSide.NONE;
        boolean ew = s.getValue(EAST) != WallSide.NONE && s.getValue(WEST) != WallSide.NONE && s.getValue(NORTH) == WallSide.NONE && s.getValue(SOUTH) == WallSide.NONE;
        return s.setValue(UP, !(ns || ew));
    }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) { return shape(super.getStateForPlacement(ctx), ctx.getLevel(), ctx.getClickedPos()); }
    @Override protected BlockState updateShape(BlockState s, BlockGetter level, BlockPos pos, Direction dir, BlockPos nPos, BlockState n) {
        return dir == Direction.DOWN ? s : shape(s, level, pos);
    }
}
