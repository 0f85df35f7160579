// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: sends chunk data to the players watching it.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkMap {
    /** The client levels of this stand-in read the server's own storage, so there is nothing to copy. */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
    }
}
