// Stand-in for WorldEdit's EditSession: one edit of a world. It sets blocks and remembers each block's state
// before the edit and after it, so the edit can be undone and redone.
package com.sk89q.worldedit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class EditSession {
    private final World world;
    private final Map<BlockVector3, BlockState> before = new LinkedHashMap<>();
    private final Map<BlockVector3, BlockState> after = new LinkedHashMap<>();

    EditSession(World world) {
        this.world = world;
    }

    /** Sets one block, remembering what it replaced; false if it already had that state. */
    public boolean setBlock(BlockVector3 position, BlockState state) {
        BlockState old = world.getBlock(position);
        if (old == state) return false;
        before.putIfAbsent(position, old);
        after.put(position, state);
        return world.setBlock(position, state);
    }

    /** How many blocks this edit changed. */
    public int size() {
        return before.size();
    }

    /** Puts back the states from before the edit, last change first. */
    public void undo() {
        List<BlockVector3> positions = new ArrayList<>(before.keySet());
        for (int i = positions.size() - 1; i >= 0; i--) world.setBlock(positions.get(i), before.get(positions.get(i)));
    }

    /** Applies the edit's final states again. */
    public void redo() {
        after.forEach(world::setBlock);
    }
}
