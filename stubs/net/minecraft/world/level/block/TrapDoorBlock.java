// Stand-in for Minecraft's net.minecraft.world.level.block.TrapDoorBlock: FACING, OPEN, HALF, POWERED, WATERLOGGED.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

public class TrapDoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN, POWERED = BlockStateProperties.POWERED,
            WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;

    public TrapDoorBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(OPEN, false).setValue(HALF, Half.BOTTOM)
                .setValue(POWERED, false).setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, OPEN, HALF, POWERED, WATERLOGGED); }
    @Override protected boolean isFullCube(BlockState s) { return false; }
    @Override protected boolean isSolidRender(BlockState s) { return false; }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Unlike Minecraft, this does not itself open or power a trapdoor placed next to redstone,
        // sets no WATERLOGGED, and uses a side face even when the click replaced the clicked
        // block.
        BlockState s = super.getStateForPlacement(ctx);
        Direction face = ctx.getClickedFace();
        if (face.getAxis().isHorizontal())
            return s.setValue(FACING, face).setValue(HALF, ctx.getClickLocation().y - ctx.getClickedPos().getY() > 0.5 ? Half.TOP : Half.BOTTOM);
        return s.setValue(FACING, ctx.getHorizontalDirection().getOpposite()).setValue(HALF, face == Direction.UP ? Half.BOTTOM : Half.TOP);
    }
}
