// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a loaded chunk of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelStore;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos pos, LevelStore store) { super(pos, store); }
}
