// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: the height map kinds a level answers.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR(s -> !s.isAir() && s.getFluidState().isEmpty()),
        MOTION_BLOCKING(s -> !s.isAir()),
        MOTION_BLOCKING_NO_LEAVES(s -> !s.isAir() && !s.is(net.minecraft.tags.BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        /** True if the state counts as the top of a column for this kind. */
        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
