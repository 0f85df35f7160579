// Stand-in for Minecraft's net.minecraft.client.color.block.BlockTintSource: the tint colour (0xRRGGBB) of a block.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockTintSource {
    int color(BlockState state);

    default int colorInWorld(BlockState state, Level level, BlockPos pos) {
        return color(state);
    }
}
