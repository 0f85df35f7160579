// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: a 16-wide column of the level's storage,
// with its biomes in 4x4x4 cells.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelStore;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final LevelStore store;
    private final Holder<Biome>[] biomes;
    private volatile boolean unsaved;

    @SuppressWarnings("unchecked")
    protected ChunkAccess(ChunkPos pos, LevelStore store) {
        this.chunkPos = pos;
        this.store = store;
        this.biomes = new Holder[16 * (store.height >> 2)];
        java.util.Arrays.fill(biomes, store.defaultBiome());
    }

    public ChunkPos getPos() { return chunkPos; }

    private int index(int qx, int qy, int qz) {
        int y = Math.clamp(qy - (store.minY >> 2), 0, (store.height >> 2) - 1);
        return (y << 4) | ((qz & 3) << 2) | (qx & 3);
    }

    /** The biome of a cell, in absolute quart coordinates (y is clamped into the build height). */
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        synchronized (biomes) { return biomes[index(qx, qy, qz)]; }
    }

    /** Asks the resolver for every cell of this chunk (absolute quart coordinates) and stores its answers. */
    public void fillBiomesFromNoise(BiomeResolver resolver) {
        int qx0 = chunkPos.x() << 2, qz0 = chunkPos.z() << 2, qy0 = store.minY >> 2;
        for (int y = 0; y < store.height >> 2; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    Holder<Biome> b = resolver.getNoiseBiome(qx0 + x, qy0 + y, qz0 + z);
                    synchronized (biomes) { biomes[index(qx0 + x, qy0 + y, qz0 + z)] = b; }
                }
            }
        }
    }

    public void markUnsaved() { unsaved = true; }
}
