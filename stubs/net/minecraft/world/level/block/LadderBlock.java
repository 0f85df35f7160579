// Stand-in for Minecraft's net.minecraft.world.level.block.LadderBlock: horizontal FACING and WATERLOGGED, hung on the block behind.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class LadderBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public LadderBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, WATERLOGGED); }
    @Override protected boolean isFullCube(BlockState s) { return false; }
    @Override protected boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) {
        BlockPos behind = pos.relative(s.getValue(FACING).getOpposite());
        // Minecraft needs only a sturdy face toward the ladder, while this stub needs a full-block
        // collision shape behind it.
        return level.getBlockState(behind).isCollisionShapeFullBlock(level, behind);
    }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        // Minecraft tries horizontal looking directions until the ladder can survive and may
        // return null, while this stub never does.
        return super.getStateForPlacement(ctx).setValue(FACING, face.getAxis().isHorizontal() ? face : ctx.getHorizontalDirection().getOpposite());
    }
}
