// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColors: tint sources by block. Block models are not
// rebuilt, so no quad is tinted and no source is registered.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class BlockColors {
    public @Nullable BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return null;
    }
}
