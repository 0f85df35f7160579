// Stand-in for Minecraft's net.minecraft.world.level.block.CrossCollisionBlock: fences and panes, connected to their four horizontal neighbours.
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

public abstract class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = PipeBlock.NORTH;
    public static final BooleanProperty EAST = PipeBlock.EAST;
    public static final BooleanProperty SOUTH = PipeBlock.SOUTH;
    public static final BooleanProperty WEST = PipeBlock.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    protected static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = Map.of(
            Direction.NORTH, NORTH, Direction.EAST, EAST, Direction.SOUTH, SOUTH, Direction.WEST, WEST);

    protected CrossCollisionBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false)
                .setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(NORTH, EAST, SOUTH, WEST, WATERLOGGED); }
    @Override protected boolean isFullCube(BlockState s) { return false; }
    @Override protected boolean isSolidRender(BlockState s) { return false; }

    /** Whether this block links to the given neighbour on that side. */
    protected abstract boolean connectsTo(BlockState neighbour, Direction side);

    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState s = super.getStateForPlacement(ctx);
        for (Direction d : Direction.Plane.HORIZONTAL)
            s = s.setValue(PROPERTY_BY_DIRECTION.get(d), connectsTo(ctx.getLevel().getBlockState(ctx.getClickedPos().relative(d)), d));
        return s;
    }
    /**
     * Minecraft's fences and panes also schedule a fluid tick here when waterlogged, while this
     * stub only recomputes the one horizontal link.
     */
    @Override protected BlockState updateShape(BlockState s, BlockGetter level, BlockPos pos, Direction dir, BlockPos nPos, BlockState n) {
        return dir.getAxis().isHorizontal() ? s.setValue(PROPERTY_BY_DIRECTION.get(dir), connectsTo(n, dir)) : s;
    }
}
