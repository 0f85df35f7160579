package fr.jalronor.blockedit.client.ghost;

import fr.jalronor.blockedit.client.ops.FreeRotation;
import fr.jalronor.blockedit.client.ops.Transform;
import fr.jalronor.blockedit.client.selection.Selection;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A set of blocks, in local coordinates, to display as ghosts.
 */
public final class GhostSet {

    /** Hard ceiling on the maximum number of ghosts. */
    public static final int MAX_LIMIT = 250_000;

    /**
     * Kept between 1 and MAX_LIMIT by setMaxBlocks.
     */
    private static int maxBlocks = 100_000;
    private static boolean enabled = true;

    private final List<BlockPos> positions = new ArrayList<>();
    private final List<BlockState> states = new ArrayList<>();

    /** Position → index in the arrays: quick lookup of neighbors. */
    private final Long2IntOpenHashMap lookup = new Long2IntOpenHashMap();

    {
        // -1 marks an absent position, both for lookup.get and for putIfAbsent in add.
        lookup.defaultReturnValue(-1);
    }

    /** Set too large to be displayed: left empty. */
    private boolean tooLarge;

    /** The model mesh built by GhostRenderer, or null until built. */
    GhostRenderer.@Nullable Mesh mesh;
    /** The uploaded GPU mesh. */
    GpuGhosts.@Nullable Uploaded gpu;

    /**
     * Builds the ghosts of the selection, transformed.
     *
     * @param transform the current preview transformation
     * @return the ghosts: empty if no level, incomplete selection or over the limit
     */
    public static GhostSet fromSelection(Transform transform) {
        return fromSelection(transform, FreeRotation.NONE);
    }

    /**
     * As {@link #fromSelection(Transform)}, through a free {@code fine} rotation.
     */
    public static GhostSet fromSelection(Transform transform, FreeRotation fine) {
        GhostSet set = new GhostSet();
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && Selection.isComplete()) {
            BlockPos min = Selection.min();
            BlockPos.MutableBlockPos src = new BlockPos.MutableBlockPos();
            fine.apply(Selection.size(), transform, (x, y, z) -> {
                // Once over the limit the set stays empty, so the remaining cells skip reading the
                // level.
                if (set.tooLarge) return null;
                src.set(min.getX() + x, min.getY() + y, min.getZ() + z);
                // Cells outside the selection or in unloaded chunks give no block.
                return Selection.contains(src) && level.isLoaded(src) ? level.getBlockState(src) : null;
            }, set::add);
        }
        return set;
    }

    /**
     * Identifies a selection for the {@link GhostRenderer} cache: reused as long as
     * the selection bounds, its version and the transformation haven't changed.
     */
    public static long selectionKey(Transform transform) {
        // Objects.hash yields an int, which is widened to long.
        return Objects.hash(Selection.min(), Selection.max(), Selection.version(), transform);
    }

    /**
     * As {@link #selectionKey(Transform)}, with the free rotation: two
     * angles must not share the mesh cached for the first.
     */
    public static long selectionKey(Transform transform, FreeRotation fine) {
        return Objects.hash(Selection.min(), Selection.max(), Selection.version(), transform, fine.key());
    }

    public GhostSet() {}

    /** Stores a non-air block; exceeding the limit empties the set and marks it. */
    public void add(BlockPos pos, BlockState state) {
        if (state.isAir() || tooLarge) return;
        // A disabled display acts like an overflow: the first non-air block empties the set and
        // marks it.
        if (!enabled || positions.size() >= maxBlocks) {
            tooLarge = true;
            positions.clear();
            states.clear();
            lookup.clear();
            return;
        }
        // A mutable position passed in is copied, so stored positions never change afterwards.
        BlockPos p = pos.immutable();
        int i = lookup.putIfAbsent(p.asLong(), positions.size());
        // A new position is appended; a duplicate keeps its index, and the last state given
        // replaces the earlier one.
        if (i < 0) {
            positions.add(p);
            states.add(state);
        } else {
            states.set(i, state);
        }
        // The meshes are rebuilt at the next drawing.
        mesh = null;
        GpuGhosts.release(this);
    }

    /** Maximum number of ghosts. */
    public static int maxBlocks() {
        return maxBlocks;
    }

    /** Defines the maximum number of ghosts (clamped to {@link #MAX_LIMIT}). */
    public static void setMaxBlocks(int max) {
        maxBlocks = Math.clamp(max, 1, MAX_LIMIT);
        // Cached sets were built under the old limit, so they are dropped.
        GhostRenderer.invalidate();
    }

    /** Whether the ghost display is on. */
    public static boolean enabled() {
        return enabled;
    }

    /** Enables/disables the whole ghost display. */
    public static void setEnabled(boolean value) {
        enabled = value;
        GhostRenderer.invalidate();
    }

    /** Number of displayed blocks. */
    public int size() {
        return positions.size();
    }

    /** Whether the set was emptied for exceeding the limit. */
    public boolean tooLarge() {
        return tooLarge;
    }

    BlockPos pos(int i) {
        return positions.get(i);
    }

    BlockState state(int i) {
        return states.get(i);
    }

    /**
     * Whether the face of the block at {@code pos} towards {@code dir} abuts a full
     * opaque neighbor in the set.
     */
    boolean hidden(BlockPos pos, Direction dir) {
        int i = lookup.get(BlockPos.asLong(
                pos.getX() + dir.getStepX(),
                pos.getY() + dir.getStepY(),
                pos.getZ() + dir.getStepZ()
        ));
        // Only full opaque neighbors inside the set hide a face; a neighbor outside the set never
        // does.
        return i >= 0 && states.get(i).isSolidRender();
    }
}
