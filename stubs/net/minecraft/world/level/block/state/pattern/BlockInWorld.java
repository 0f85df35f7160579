// Stand-in for Minecraft's net.minecraft.world.level.block.state.pattern.BlockInWorld: a position in a level,
// with its state and block entity read on first use.
package net.minecraft.world.level.block.state.pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockInWorld {
    private final LevelReader level;
    private final BlockPos pos;
    private BlockState state;
    private BlockEntity entity;
    private boolean entityRead;

    /**
     * loadChunks is ignored: Minecraft reads an unloaded chunk only when it is true, while this
     * stub always reads the level.
     */
    public BlockInWorld(LevelReader level, BlockPos pos, boolean loadChunks) {
        this.level = level; this.pos = pos.immutable();
    }

    public BlockState getState() {
        if (state == null) state = level.getBlockState(pos);
        return state;
    }
    public BlockEntity getEntity() {
        if (!entityRead) { entity = level.getBlockEntity(pos); entityRead = true; }
        return entity;
    }
    public LevelReader getLevel() { return level; }
    public BlockPos getPos() { return pos; }
}
