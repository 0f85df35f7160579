// Stand-in for Minecraft's net.minecraft.world.level.block.CeilingHangingSignBlock: a hanging sign, ROTATION 0..15, ATTACHED and WATERLOGGED.
package net.minecraft.world.level.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CeilingHangingSignBlock extends SignBlock {
    public static final IntegerProperty ROTATION = BlockStateProperties.ROTATION_16;
    public static final BooleanProperty ATTACHED = BlockStateProperties.ATTACHED, WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public CeilingHangingSignBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(ROTATION, 0).setValue(ATTACHED, false).setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(ROTATION, ATTACHED, WATERLOGGED); }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Unlike Minecraft, which can snap the rotation to the supporting block and set ATTACHED,
        // this stub leaves ATTACHED false and follows the placer's yaw.
        return super.getStateForPlacement(ctx).setValue(ROTATION, Math.floorMod(Math.round((ctx.getRotation() + 180f) / 22.5f), 16));
    }
}
