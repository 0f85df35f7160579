package fr.jalronor.blockedit.client.clipboard;

import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.FreeRotation;
import fr.jalronor.blockedit.client.ops.Transform;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Interactive placement of the clipboard in the world: a wireframe box either
 * follows the targeted face or stays anchored, the copy can be rotated,
 * flipped and nudged, and air can be set to overwrite. The copy itself is
 * sent by {@link Clipboard#paste(BlockPos, Transform, FreeRotation, boolean)}.
 */
public final class Placement {

    /** Colour of the placement box outline. */
    private static final int FRAME = 0xFF40C0FF;

    /** Distance ahead of the eyes where the box goes when nothing is targeted. */
    private static final double FREE_DISTANCE = 8.0;

    private static boolean active;
    private static Transform transform = Transform.IDENTITY;
    private static FreeRotation fine = FreeRotation.NONE;
    private static BlockPos nudge = BlockPos.ZERO;
    private static boolean air;

    /**
     * Minimum corner of the box while anchored: locked when the session starts
     * (see {@link #startAnchored}), moved by gizmos or keys. Null means the box
     * follows the crosshair ({@link #minAt}, face-relative placement).
     */
    private static @Nullable BlockPos anchor;

    private Placement() {
    }

    public static boolean isActive() {
        // A session is also treated as inactive while there is no player.
        return active && Minecraft.getInstance().player != null;
    }

    public static void start() {
        if (Clipboard.isEmpty()) {
            ToolSlot.overlay("§cPresse-papier vide (Ctrl+C pour copier).");
            return;
        }
        // The air toggle is not reset, so it carries over to the next session.
        active = true;
        transform = Transform.IDENTITY;
        fine = FreeRotation.NONE;
        nudge = BlockPos.ZERO;
        anchor = null;
        status();
    }

    /** Starts the session with the box anchored where it currently lands. */
    public static void startAnchored() {
        start();
        // start refuses an empty clipboard, and no anchor is set then.
        if (!active) {
            return;
        }
        // The anchor is still null here, so min() gives the crosshair position.
        anchor = min();
        status();
    }

    /**
     * Starts the session anchored where the current mode would put the box for
     * the given hit result.
     */
    public static void startAnchoredAt(BlockHitResult hit) {
        start();
        if (!active) {
            return;
        }
        anchor = minAt(hit);
        status();
    }

    /** Starts the session anchored with the minimum corner given directly. */
    public static void startAnchoredAtMin(BlockPos min) {
        start();
        if (!active) {
            return;
        }
        // An immutable copy keeps a mutable position passed in from moving the anchor later.
        anchor = min.immutable();
        status();
    }

    /** True while a session is active with an anchored box. */
    public static boolean isAnchored() {
        return isActive() && anchor != null;
    }

    /** Moves the anchored box by whole blocks. */
    public static void offset(int dx, int dy, int dz) {
        // The box that follows the crosshair ignores offsets.
        if (anchor != null) {
            anchor = anchor.offset(dx, dy, dz);
        }
    }

    public static Transform transform() {
        return transform;
    }

    public static FreeRotation fine() {
        return fine;
    }

    /** Dimensions of the copy as they will be placed. */
    public static Vec3i size() {
        return fine.size(Clipboard.size(), transform);
    }

    /** Moves the box onto another face, keeping the rotation (anchored mode). */
    public static void moveTo(BlockHitResult hit) {
        if (anchor != null) {
            anchor = minAt(hit);
        }
    }

    /**
     * Side to keep fixed per axis on the next {@link #contentChanged}: -1 keeps
     * the min corner, +1 keeps the max corner, 0 keeps the origin aligned.
     * Reset after each use.
     */
    private static final int[] keepSide = new int[3];

    public static void keepSide(Direction.Axis axis, int sign) {
        keepSide[axis.ordinal()] = sign;
    }

    /**
     * Keeps the box consistent after {@link Clipboard#set} swapped the content
     * while anchored: the anchor is shifted by the change of the origin offset,
     * or so the side chosen with {@link #keepSide} stays in place.
     */
    public static void contentChanged(Vec3i oldSize, Clipboard.Origin oldOrigin) {
        if (anchor == null) {
            return;
        }
        // Both sizes use the current transforms, so only the content change is measured.
        Vec3i s0 = fine.size(oldSize, transform);
        Vec3i s1 = size();
        BlockPos before = originOffset(s0, oldOrigin);
        BlockPos after = originOffset(s1, Clipboard.origin());
        // Shifting the anchor by d keeps the origin point on the same world block. For FACE, width
        // 4 to 6 moves the x offset from 2 to 3, so d = -1.
        int[] d = {before.getX() - after.getX(), before.getY() - after.getY(), before.getZ() - after.getZ()};
        // Growth per axis, used when the max corner is to stay fixed.
        int[] grow = {s1.getX() - s0.getX(), s1.getY() - s0.getY(), s1.getZ() - s0.getZ()};
        for (int i = 0; i < 3; i++) {
            if (keepSide[i] < 0) {
                d[i] = 0;              // min kept: anchor already aligned
            } else if (keepSide[i] > 0) {
                d[i] = -grow[i];       // max kept: follow the max corner
            }
            keepSide[i] = 0;           // reset for the next change
        }
        anchor = anchor.offset(d[0], d[1], d[2]);
    }

    /** Resets the rotation while keeping the center of the box in place. */
    public static void resetRotation() {
        Vec3i before = size();
        transform = Transform.IDENTITY;
        fine = FreeRotation.NONE;
        Vec3i after = size();
        // Integer division rounds toward zero, so an odd size difference leaves the centre off by
        // half a block.
        offset((before.getX() - after.getX()) / 2, (before.getY() - after.getY()) / 2,
                (before.getZ() - after.getZ()) / 2);
    }

    /** Offset of the origin point within a box of size {@code s}. */
    private static BlockPos originOffset(Vec3i s, Clipboard.Origin origin) {
        // For height 5: CENTER gives y 2, TOP gives y 4, FACE and BOTTOM give 0.
        int y = origin == Clipboard.Origin.CENTER ? s.getY() / 2
              : origin == Clipboard.Origin.TOP ? s.getY() - 1 : 0;
        // x and z are always centred, whatever the origin.
        return new BlockPos(s.getX() / 2, y, s.getZ() / 2);
    }

    /** The locked minimum corner of the box, for the anchored preview; null when following the crosshair. */
    public static @Nullable BlockPos anchor() {
        return anchor;
    }

    /**
     * Rotates around the center of the box: the offset compensates the shift
     * of the minimum corner caused by the size change.
     */
    public static void rotateCentered(Direction.Axis axis, double radians) {
        Vec3i before = size();
        fine = fine.rotated(axis, radians);
        // A free rotation that lands on an exact axis transform is folded into it.
        Transform exact = fine.exact();
        if (exact != null) {
            // The exact rotation is applied after the existing transform.
            transform = transform.then(exact);
            fine = FreeRotation.NONE;
        }
        Vec3i after = size();
        // For example, 4×1×2 turned a quarter about Y becomes 2×1×4, so the anchor moves by (1, 0,
        // -1).
        offset((before.getX() - after.getX()) / 2, (before.getY() - after.getY()) / 2, (before.getZ() - after.getZ()) / 2);
        status();
    }

    /** Cancels without touching the world. */
    public static void cancel() {
        if (!active) {
            return;
        }
        active = false;
        anchor = null;
        ToolSlot.overlay("§7Collage annulé");
    }

    /** Places the copy at the box. */
    public static void confirm() {
        BlockPos min = min();
        // The session stays open when the paste fails or is empty, so it can be retried.
        if (min != null && Clipboard.paste(min, transform, fine, air)) {
            active = false;
            anchor = null;
        }
    }

    /** Turns the copy by a right angle, snapping any free rotation first. */
    public static void rotate() {
        // The free rotation is snapped first so the right-angle turn starts from an axis-aligned
        // copy.
        transform = transform.then(fine.nearest()).rotated();
        fine = FreeRotation.NONE;
        status();
    }

    /** Flips the copy on the look axis. */
    public static void flip() {
        flip(ToolSlot.lookDirection().getAxis());
    }

    /** Flips the copy on an explicit axis. */
    public static void flip(Direction.Axis axis) {
        transform = transform.then(fine.nearest()).flipped(axis);
        fine = FreeRotation.NONE;
        status();
    }

    public static void toggleAir() {
        air = !air;
        status();
    }

    /** Nudges the box one block along the look direction, forward or back by the wheel's sign. */
    public static void scroll(double amount) {
        // Only the wheel's sign counts. Zero moves back, like a negative amount.
        nudge = nudge.relative(ToolSlot.lookDirection(), amount > 0 ? 1 : -1);
        status();
    }

    private static void status() {
        String keys = anchor != null ? " §7(gizmo, Entrée coller, Échap annuler)"
                : " §7(clic G/Entrée coller, clic D/Échap annuler, R/G/H, molette)";
        ToolSlot.overlay("§bCollage§f" + transform.describe() + fine.describe()
                + " · air " + (air ? "§aécrase" : "§7ignoré") + keys);
    }

    /** Where the placed copy's minimum corner lands, or null without a player or a copy. */
    private static @Nullable BlockPos min() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || Clipboard.isEmpty()) {
            return null;
        }
        if (anchor != null) {
            return anchor;
        }
        // A null hit places the box in the air ahead of the player.
        return minAt(ToolSlot.targetHit());
    }

    /**
     * Box position placing the copy at {@code hit}, in the current mode. Shared
     * by the crosshair follow ({@link #min}) and by {@link #startAnchoredAt}.
     */
    private static BlockPos minAt(@Nullable BlockHitResult hit) {
        LocalPlayer player = Minecraft.getInstance().player;

        Vec3i s = size();
        Direction face;
        BlockPos base;
        if (hit != null) {
            face = hit.getDirection();
            base = hit.getBlockPos().relative(face);
        } else {
            // Nothing targetable: place in the air FREE_DISTANCE blocks ahead,
            // as if resting on an UP face.
            face = Direction.UP;
            base = BlockPos.containing(player.getEyePosition().add(player.getLookAngle().scale(FREE_DISTANCE)));
        }
        // x and z are centred on the target, e.g. width 5 at x 10 spans 8 to 12.
        int x = base.getX() - s.getX() / 2;
        int y = base.getY();
        int z = base.getZ() - s.getZ() / 2;
        Clipboard.Origin origin = Clipboard.origin();
        if (origin != Clipboard.Origin.FACE) {
            // The origin point goes on the targeted position, whatever the face.
            if (origin == Clipboard.Origin.CENTER) {
                y = base.getY() - s.getY() / 2;
            } else if (origin == Clipboard.Origin.TOP) {
                // TOP puts the copy's top layer on the target, e.g. height 3 at y 64 spans 62 to
                // 64.
                y = base.getY() - s.getY() + 1;
            }
            // The nudge is added last in both branches, so it holds whatever the face.
            return new BlockPos(x, y, z).offset(nudge);
        }
        switch (face) {
            // On a DOWN face the copy hangs below, its top layer at the target.
            case DOWN -> y = base.getY() - s.getY() + 1;
            // NORTH and WEST extend toward negative coordinates, so their max corner sits on the
            // target.
            case NORTH -> z = base.getZ() - s.getZ() + 1;
            case SOUTH -> z = base.getZ();
            case WEST -> x = base.getX() - s.getX() + 1;
            case EAST -> x = base.getX();
            default -> {
                // UP: the copy rests on the face (y = base)
            }
        }
        return new BlockPos(x, y, z).offset(nudge);
    }

    public static void render() {
        if (!isActive()) {
            return;
        }
        BlockPos min = min();
        if (min == null) {
            return;
        }
        Vec3i s = size();
        // The key excludes position and air: moving the box reuses the ghost, and ghosts always
        // include air.
        GhostSet set = GhostRenderer.show("placement",
                Objects.hash(Clipboard.contentId(), transform, fine.key()),
                min, () -> Clipboard.ghosts(transform, fine));
        // The max corner is min plus size, so the box encloses whole blocks.
        AABB box = new AABB(min.getX(), min.getY(), min.getZ(),
                min.getX() + s.getX(), min.getY() + s.getY(), min.getZ() + s.getZ());
        // The outline is drawn thicker when the ghost set reports it is too large.
        Gizmos.cuboid(box, GizmoStyle.stroke(FRAME, set.tooLarge() ? 3.0f : 1.5f)).setAlwaysOnTop();
    }
}
