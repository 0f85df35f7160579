// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeResolver: the biome of a 4x4x4 cell, in quart
// (4-block) coordinates. BlockEdit calls it with three arguments (no climate sampler).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z);
}
