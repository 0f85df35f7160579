// Stand-in for WorldEdit's RegionSelector: builds a region from the points the player selects.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.extension.platform.permission.ActorSelectorLimits;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import org.jspecify.annotations.Nullable;

public interface RegionSelector {
    @Nullable World getWorld();

    void setWorld(@Nullable World world);

    /** Sets the first point; false if it was already there. */
    boolean selectPrimary(BlockVector3 position, ActorSelectorLimits limits);

    /** Sets the second point; false if it was already there. */
    boolean selectSecondary(BlockVector3 position, ActorSelectorLimits limits);

    boolean isDefined();

    BlockVector3 getPrimaryPosition() throws IncompleteRegionException;

    Region getRegion() throws IncompleteRegionException;

    void clear();
}
