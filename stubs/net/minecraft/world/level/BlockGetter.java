// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: read access to blocks (levels implement it).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    default BlockEntity getBlockEntity(BlockPos pos) { return null; }
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
}
