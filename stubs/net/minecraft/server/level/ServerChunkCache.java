// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: the server's chunk source.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
}
