// Stand-in for WorldEdit's World: WorldEdit's view of a Minecraft level (blocks are Minecraft block states here).
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.math.BlockVector3;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class World {
    private final Level level;

    public World(Level level) {
        this.level = level;
    }

    public BlockState getBlock(BlockVector3 pos) {
        return level.getBlockState(new BlockPos(pos.x(), pos.y(), pos.z()));
    }

    /** Sets the block with neighbour updates and client notification (flags 3). */
    public boolean setBlock(BlockVector3 pos, BlockState state) {
        return level.setBlock(new BlockPos(pos.x(), pos.y(), pos.z()), state, 3);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof World w && w.level == level;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(level);
    }
}
