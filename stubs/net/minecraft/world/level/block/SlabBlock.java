// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock: TYPE top/bottom/double and WATERLOGGED; a second slab of the same kind makes a double slab.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public SlabBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(TYPE, SlabType.BOTTOM).setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(TYPE, WATERLOGGED); }
    @Override protected boolean isFullCube(BlockState s) { return s.getValue(TYPE) == SlabType.DOUBLE; }
    @Override protected FluidState getFluidState(BlockState s) {
        return s.getValue(TYPE) != SlabType.DOUBLE && s.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : Fluids.EMPTY.defaultFluidState();
    }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        BlockState there = ctx.getLevel().getBlockState(pos);
        if (there.is(this)) return there.setValue(TYPE, SlabType.DOUBLE).setValue(WATERLOGGED, false);
        // This method does not itself set WATERLOGGED from water at the placed position, unlike
        // Minecraft, which makes a single slab placed into water waterlogged.
        BlockState s = super.getStateForPlacement(ctx);
        Direction face = ctx.getClickedFace();
        boolean top = face == Direction.DOWN || face != Direction.UP && ctx.getClickLocation().y - pos.getY() > 0.5;
        return s.setValue(TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }
    @Override protected boolean canBeReplaced(BlockState s, BlockPlaceContext ctx) {
        SlabType t = s.getValue(TYPE);
        if (t == SlabType.DOUBLE || !ctx.getItemInHand().is(asItem())) return false;
        if (!ctx.replacingClickedOnBlock()) return true;
        boolean upper = ctx.getClickLocation().y - ctx.getClickedPos().getY() > 0.5;
        Direction face = ctx.getClickedFace();
        return t == SlabType.BOTTOM ? face == Direction.UP || upper && face.getAxis().isHorizontal()
                : face == Direction.DOWN || !upper && face.getAxis().isHorizontal();
    }
}
