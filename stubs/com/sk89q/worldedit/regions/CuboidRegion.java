// Stand-in for WorldEdit's CuboidRegion: the box between two corners.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

public record CuboidRegion(World getWorld, BlockVector3 getPos1, BlockVector3 getPos2) implements Region {
    @Override
    public BlockVector3 getMinimumPoint() {
        return getPos1.getMinimum(getPos2);
    }

    @Override
    public BlockVector3 getMaximumPoint() {
        return getPos1.getMaximum(getPos2);
    }
}
