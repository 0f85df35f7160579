// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: generation stages (every chunk of
// this stand-in is FULL as soon as it exists).
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
