// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockStateModelSet: models are not rebuilt, so every
// state maps to an empty model (no parts, no quads).
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private static final BlockStateModel EMPTY = (random, parts) -> { };

    public BlockStateModel get(BlockState state) {
        return EMPTY;
    }
}
