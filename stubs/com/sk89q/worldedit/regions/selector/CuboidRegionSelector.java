// Stand-in for WorldEdit's CuboidRegionSelector: a two-corner (pos1/pos2) box selection.
package com.sk89q.worldedit.regions.selector;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.extension.platform.permission.ActorSelectorLimits;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.world.World;

import org.jspecify.annotations.Nullable;

public class CuboidRegionSelector implements RegionSelector {
    private @Nullable World world;
    private @Nullable BlockVector3 position1;
    private @Nullable BlockVector3 position2;

    public CuboidRegionSelector() {
    }

    public CuboidRegionSelector(@Nullable World world) {
        this.world = world;
    }

    @Override
    public @Nullable World getWorld() {
        return world;
    }

    @Override
    public void setWorld(@Nullable World world) {
        this.world = world;
    }

    @Override
    public boolean selectPrimary(BlockVector3 position, ActorSelectorLimits limits) {
        // Repeating the current first point gives false here even while the second point is unset;
        // WorldEdit's selector returns false for a repeat only once both points are set.
        if (position.equals(position1)) return false;
        position1 = position;
        return true;
    }

    @Override
    public boolean selectSecondary(BlockVector3 position, ActorSelectorLimits limits) {
        if (position.equals(position2)) return false;
        position2 = position;
        return true;
    }

    @Override
    public boolean isDefined() {
        return position1 != null && position2 != null;
    }

    @Override
    public BlockVector3 getPrimaryPosition() throws IncompleteRegionException {
        if (position1 == null) throw new IncompleteRegionException();
        return position1;
    }

    @Override
    public Region getRegion() throws IncompleteRegionException {
        if (!isDefined()) throw new IncompleteRegionException();
        // Builds a new region on each call, whereas WorldEdit's selector returns the one region it
        // keeps and updates.
        return new CuboidRegion(world, position1, position2);
    }

    @Override
    public void clear() {
        position1 = null;
        position2 = null;
    }
}
