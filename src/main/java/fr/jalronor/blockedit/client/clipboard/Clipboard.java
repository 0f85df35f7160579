package fr.jalronor.blockedit.client.clipboard;

import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.backend.StateStrings;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.FreeRotation;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.ops.Transform;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.client.tools.ToolSlot;
import fr.jalronor.blockedit.protocol.BufferBuilder;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The client copy buffer, used by the in-world placement preview
 * ({@link Placement}).
 */
public final class Clipboard {

    private Clipboard() {
    }

    /** Choice of the point placed under the cursor. */
    public enum Origin {
        FACE("Contre la face"),
        BOTTOM("Centre bas"),
        CENTER("Centre"),
        TOP("Centre haut");

        public final String label;

        Origin(String label) {
            this.label = label;
        }
    }

    private static @Nullable Vec3i size;
    private static Origin origin = Origin.FACE;
    /**
     * A null array means the clipboard is empty. A null entry is a cell that is not pasted.
     */
    private static BlockState @Nullable [] states;

    public static boolean isEmpty() {
        return states == null;
    }

    public static Vec3i size() {
        return size;
    }

    /** Flat, xyz-ordered block list; only valid when {@link #isEmpty()} is false. */
    public static BlockState @Nullable [] states() {
        return states;
    }

    public static void set(Vec3i size, BlockState[] states) {
        set(size, states, Origin.FACE);
    }

    public static void set(Vec3i size, BlockState[] states, Origin origin) {
        Clipboard.size = size;
        Clipboard.states = states;
        Clipboard.origin = origin;
    }

    /** The point placed under the cursor; only valid when {@link #isEmpty()} is false. */
    public static Origin origin() {
        return origin;
    }

    /**
     * Copies the current selection into the clipboard, within the backend's
     * block limit. Blocks in unloaded chunks are left empty.
     */
    public static boolean copy() {
        if (!Backends.get().isEnabled()) {
            return false;
        }
        if (!Selection.isComplete()) {
            ToolSlot.overlay("§cSélection incomplète (pos1 et pos2 requis).");
            return false;
        }
        Vec3i s = Selection.size();
        // The volume is computed in long so large selections cannot overflow int, e.g.
        // 2000×2000×2000 = 8,000,000,000.
        long volume = (long) s.getX() * s.getY() * s.getZ();
        if (volume > Backends.get().maxBlocks()) {
            ToolSlot.overlay("§cSélection trop grande (" + volume + " > " + Backends.get().maxBlocks() + ").");
            return false;
        }
        ClientLevel level = Minecraft.getInstance().level;
        BlockPos min = Selection.min();
        // The cast relies on the maxBlocks check above holding the volume within int range.
        BlockState[] copied = new BlockState[(int) volume];
        int unloaded = 0;
        for (int x = 0; x < s.getX(); x++) {
            for (int y = 0; y < s.getY(); y++) {
                for (int z = 0; z < s.getZ(); z++) {
                    BlockPos pos = min.offset(x, y, z);
                    // Cells of the box outside the selection shape stay null, like unloaded ones.
                    if (!Selection.contains(pos)) {
                        continue;
                    }
                    // Unloaded blocks are not faked (the client cannot know them):
                    // they stay null and are simply not pasted.
                    if (level.isLoaded(pos)) {
                        copied[index(s, x, y, z)] = level.getBlockState(pos);
                    } else {
                        unloaded++;
                    }
                }
            }
        }
        Clipboard.size = s;
        Clipboard.states = copied;
        // A fresh copy always resets the origin to FACE.
        Clipboard.origin = Origin.FACE;
        ToolSlot.overlay("§aCopié : §f" + s.getX() + "×" + s.getY() + "×" + s.getZ()
                + (unloaded > 0 ? " §e(" + unloaded + " non chargés ignorés)" : ""));
        return true;
    }

    /** Copies, then fills the selection with air. */
    public static void cut() {
        // The fill runs only after a successful copy, so nothing is cleared that was not copied.
        if (copy()) {
            // The label is set first so the fill is recorded as "Couper".
            HistoryLog.label("Couper");
            Operations.fill(Blocks.AIR.defaultBlockState());
        }
    }

    private static int index(Vec3i s, int x, int y, int z) {
        // Layout is x-major, then y, then z. For size 2×3×4, (1,2,3) gives (1*3+2)*4+3 = 23, the
        // last of 24 cells.
        return (x * s.getY() + y) * s.getZ() + z;
    }

    /** The transformed copy, air included, relative to the origin, for the ghost preview. */
    static GhostSet ghosts(Transform transform, FreeRotation fine) {
        GhostSet set = new GhostSet();
        // Positions are relative to ZERO. The renderer places them at the box corner.
        forEach(BlockPos.ZERO, transform, fine, true, set::add);
        return set;
    }

    /**
     * Changes whenever the clipboard content changes, so a ghost cached against
     * this id plus the current transforms stays valid without rebuilding.
     */
    static int contentId() {
        // The id follows the array's identity, so only replacing the array changes it, not editing
        // entries in place.
        return System.identityHashCode(states);
    }

    /**
     * Pastes at {@code min}: the transformed copy is written into a buffer and
     * sent to the backend under the "Coller" history label. Air is skipped
     * unless {@code air} is set.
     */
    static boolean paste(BlockPos min, Transform transform, FreeRotation fine, boolean air) {
        BufferBuilder buffer = new BufferBuilder();
        forEach(min, transform, fine, air,
                (pos, state) -> buffer.set(pos.getX(), pos.getY(), pos.getZ(), StateStrings.of(state)));
        // With nothing to write, no history label is set and nothing is sent.
        if (buffer.size() == 0) {
            ToolSlot.overlay("§7Rien à coller.");
            return false;
        }
        HistoryLog.label("Coller");
        return Backends.get().sendBuffer(buffer);
    }

    /** Visits the transformed copy as it will be placed, with positions offset by {@code min}. */
    private static void forEach(BlockPos min, Transform transform, FreeRotation fine, boolean air,
            BiConsumer<BlockPos, BlockState> action) {
        if (states == null) {
            return;
        }
        // Locals keep the lambdas on one array and size even if the clipboard is replaced
        // meanwhile.
        BlockState[] content = states;
        Vec3i s = size;
        fine.apply(s, transform,
                (x, y, z) -> {
                    BlockState state = content[index(s, x, y, z)];
                    // Null means the cell is not placed: unloaded or unselected cells, and air
                    // unless air is set.
                    return state == null || (!air && state.isAir()) ? null : state;
                },
                (local, state) -> action.accept(min.offset(local), state));
    }
}
