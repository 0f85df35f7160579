package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.clipboard.Placement;
import fr.jalronor.blockedit.client.draw.DeformTool;
import fr.jalronor.blockedit.client.draw.ModelTool;
import fr.jalronor.blockedit.client.draw.ObjImport;
import fr.jalronor.blockedit.client.draw.PathTool;
import fr.jalronor.blockedit.client.draw.ShapeTool;
import fr.jalronor.blockedit.client.draw.TextTool;
import fr.jalronor.blockedit.client.entity.DisplaySpec;
import fr.jalronor.blockedit.client.entity.DisplayTool;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.FreeRotation;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.ops.Transform;
import fr.jalronor.blockedit.client.selection.PolySelection;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * In-world handles for manipulating the current target: arrows move it,
 * rings rotate it, face handles and corner handles resize it.
 *
 * The target is, in order: an anchored placement, the point or shape of
 * the active drawing tool, the selected display entity, then the
 * rectangular selection (resized directly in resize mode, or moved and
 * rotated as a preview in move mode until confirmed).
 */
public final class EditorGizmos {

    /** Display entities move in 1/16 block steps. */
    private static final double DISPLAY_UNITS_PER_BLOCK = 16.0;

    /** What gets manipulated. */
    public enum Mode {
        MOVE("Déplacer le contenu"),
        RESIZE("Taille de la sélection"),
        OFF("Aucun");

        public final String label;
        Mode(String label) { this.label = label; }
        /**
         * Cycles MOVE, RESIZE, OFF, then back to MOVE.
         */
        Mode next() { return values()[(ordinal() + 1) % values().length]; }
    }

    private enum Kind { ARROW, RING, FACE, CORNER }

    /** @param dir axis/face of the handle ; ignored for corners. */
    private record Handle(Kind kind, Direction dir, int corner) {
        Handle(Kind kind, Direction dir) { this(kind, dir, 0); }

        /** Sign of this corner along an axis: bit set = toward max. */
        int sign(Direction.Axis axis) {
            // The corner index packs one bit per axis, by axis ordinal: X is bit 0, Y bit 1, Z bit
            // 2. For example, corner 5 (0b101) sits at max X, min Y and max Z.
            return ((corner >> axis.ordinal()) & 1) != 0 ? 1 : -1;
        }
    }

    /**
     * @param faces face handles instead of axis arrows;
     * @param corners eight corner handles;
     * @param ring ring around the vertical axis;
     * @param allRings rings around the X and Z axes as well.
     */
    private record Target(AABB box, boolean faces, boolean corners, boolean ring, boolean allRings) {
        /**
         * With faces, the target gets face and corner handles but no rings. Without faces, it gets
         * arrows and all three rings.
         */
        Target(AABB box, boolean faces) { this(box, faces, faces, !faces, !faces); }
        Target(AABB box, boolean faces, boolean ring, boolean allRings) {
            this(box, faces, false, ring, allRings);
        }
    }

    // The active drawing tool has a pending shape or a selected point, and no placement is anchored.
    private static boolean drawTarget() {
        if (Placement.isAnchored()) return false;
        return (EditorTools.tool == EditorTools.Tool.SHAPE && ShapeTool.isPending())
                || (EditorTools.tool == EditorTools.Tool.TEXT && TextTool.isPending())
                || (EditorTools.tool == EditorTools.Tool.PATH && PathTool.hasSelectedNode())
                || (EditorTools.tool == EditorTools.Tool.MODEL && ModelTool.hasSelectedPoint())
                || (EditorTools.cornerTool() && PolySelection.selectedCorner() != null)
                || (EditorTools.tool == EditorTools.Tool.DEFORM && DeformTool.selectedBox() != null);
    }
    /** The handles manipulate the selected display entity. */
    private static boolean displayTarget() {
        // Unlike a drawing tool or a placement, a display entity gets no handles in OFF mode.
        if (Placement.isAnchored()) return false;
        return EditorTools.tool == EditorTools.Tool.DISPLAY
                && mode != Mode.OFF && DisplayTool.hasSelection();
    }

    private static final double RING_NARROW = Math.PI / 12.0; // 15°
    private static final double RING_WIDE = Math.PI / 4.0;    // 45°
    private static final double TAU = Math.PI * 2.0;

    // 1° with Shift on a display entity.
    private static final double DISPLAY_RING_NARROW = TAU / 360.0;

    /**
     * One ring step, in radians: 15° by default; with Shift, 1° for a
     * display entity and 45° otherwise.
     */
    private static double ringStepFor() {
        if (!Minecraft.getInstance().hasShiftDown()) {
            return RING_NARROW;
        }
        return displayTarget() ? DISPLAY_RING_NARROW : RING_WIDE;
    }

    /** Ring step of the current manipulation, fixed on press or scroll. */
    private static double ringStep = Math.PI / 2.0;
    /** Normal of drag plane + starting corner, valid during a drag. */
    private static Vec3 cornerNormal = Vec3.ZERO;
    private static Vec3 cornerStart = Vec3.ZERO;
    /** Displacement already applied per axis during the drag. */
    private static final int[] cornerApplied = new int[3];

    private static final int[] AXIS_COLORS = {0xFFFF4040, 0xFF40E040, 0xFF4080FF};
    private static final int HOVER = 0xFFFFFFFF;
    private static final int ACTIVE = 0xFFFFA020;
    private static final int PREVIEW = 0xFF40FF80;
    private static final int CORNER = 0xFFFFD040;

    /** Polygon segments of a ring. */
    private static final int RING_SEGMENTS = 48;

    /** What the arrows manipulate. In OBJ resize mode, the target
     *  is the import placement preview, even if the rectangular
     *  selection persists in the background. */
    public static Mode mode = Mode.RESIZE;

    /** Displacement of the preview (move mode). */
    private static BlockPos offset = BlockPos.ZERO;
    /** Rotation/flip applied to the preview (move mode). */
    private static Transform transform = Transform.IDENTITY;
    /** Free rotation fine-tuning (move mode): ring arrows rotate the selection precisely. */
    private static FreeRotation fine = FreeRotation.NONE;
    /** Selection version to which the preview applies ; any new selection resets. */
    private static int previewVersion = -1;

    private static @Nullable Handle hovered, active, dragging;
    private static Vec3 dragOrigin = Vec3.ZERO;
    /** Axis drag: start parameter; ring drag: polar angle and cumulative rotation. */
    private static double dragStart, dragAngle, dragAccum;
    private static int dragApplied;

    private EditorGizmos() {}

    static void cycleMode() { setMode(mode.next()); }

    static void setMode(Mode m) {
        mode = m;
        active = null;
        ToolSlot.overlay("§bGizmo : §f" + m.label);
    }

    /**
     * Box currently manipulated by the handles. Null = nothing to
     * manipulate. An anchored placement comes first, then the drawing
     * tools, the selected display entity, and finally the selection
     * (after the preview offset in move mode).
     */
    private static @Nullable Target target() {
        // An anchored placement wins over every other target.
        if (Placement.isAnchored()) {
            BlockPos a = Placement.anchor();
            Vec3i s = Placement.size();
            AABB box = new AABB(a.getX(), a.getY(), a.getZ(),
                    a.getX() + s.getX(), a.getY() + s.getY(), a.getZ() + s.getZ());
            // In OBJ resize mode the placement gets faces and corners; otherwise it gets arrows
            // and rings.
            return new Target(box, objResize());
        }
        if (drawTarget()) {
            if (EditorTools.tool == EditorTools.Tool.SHAPE)
                return new Target(ShapeTool.box(), mode == Mode.RESIZE, true, true);
            if (EditorTools.tool == EditorTools.Tool.TEXT) {
                // Text: arrows and the vertical ring only.
                return new Target(TextTool.box(), false, true, false);
            }
            if (EditorTools.tool == EditorTools.Tool.MODEL)
                return new Target(ModelTool.selectedBox(), false, false, false);
            // The selected corner becomes a one-block box.
            if (EditorTools.cornerTool()) return new Target(new AABB(PolySelection.selectedCorner()), false, false, false);
            if (EditorTools.tool == EditorTools.Tool.DEFORM)
                return new Target(DeformTool.selectedBox(), false, false, false);
            return new Target(PathTool.selectedBox(), false, false, false);
        }
        if (displayTarget()) {
            // Markers can only be moved.
            AABB box = DisplayTool.selectedBox();
            boolean marker = DisplayTool.selectedKind() == DisplaySpec.Kind.MARKER;
            if (box != null)
                return marker ? new Target(box, false, false, false)
                        : new Target(box, mode == Mode.RESIZE, true, true);
        }
        // OFF hides the selection handles only. Placements and drawing tools above still get
        // theirs.
        if (!Selection.isComplete() || mode == Mode.OFF) return null;
        if (mode == Mode.RESIZE)
            // A shaped selection is not resized by faces.
            return Selection.isShaped() ? null : new Target(Selection.box(), true);
        // New selection = new preview: we start from zero movement.
        checkPreview();
        BlockPos a = Selection.min().offset(offset);
        // The preview box takes the rotated size, which can differ from the selection's own size.
        Vec3i s = fine.size(Selection.size(), transform);
        return new Target(new AABB(a.getX(), a.getY(), a.getZ(),
                a.getX() + s.getX(), a.getY() + s.getY(), a.getZ() + s.getZ()), false);
    }

    private static void checkPreview() {
        if (previewVersion != Selection.version()) {
            offset = BlockPos.ZERO;
            transform = Transform.IDENTITY;
            fine = FreeRotation.NONE;
            previewVersion = Selection.version();
        }
    }

    /** Is there something to execute (displacement, rotation, flip)? */
    static boolean hasPreview() {
        if (!Selection.isComplete()) return false;
        checkPreview();
        return !offset.equals(BlockPos.ZERO) || !transform.isIdentity() || !fine.isNone();
    }

    /** Execute (clone=true keeps the source and the preview, false = move with source removal). */
    static void confirm(boolean clone) {
        if (!hasPreview()) return;
        // If the copy fails, the offset, transform and fine rotation are all left as they were.
        if (!Operations.copy(offset, transform, fine, !clone, 1, Vec3i.ZERO)) return;
        if (clone) {
            ToolSlot.overlay("§aCloné §7— continue ou Échap pour terminer");
            return; // preview stays for further copies
        }
        // The selection follows the moved content. It is only recomputed as a box when a free
        // rotation remains.
        if (fine.isNone()) Selection.transform(Selection.min().offset(offset), transform);
        else Selection.set(Selection.min().offset(offset), fine.size(Selection.size(), transform));
        // cancel runs after the selection update so that previewVersion records the new version.
        cancel();
    }

    static void cancel() {
        offset = BlockPos.ZERO;
        transform = Transform.IDENTITY;
        fine = FreeRotation.NONE;
        previewVersion = Selection.version();
        active = null;
    }

    /** Handle size, growing with the distance to the camera. */
    private static double scale(AABB box) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player, a distance of 16 gives k = 0.8.
        double dist = player == null ? 16
                : EditorCamera.eye().distanceTo(box.getCenter());
        // For example, at 20 blocks away k = 1.0. Below 8 blocks the 0.4 floor applies.
        return Math.max(0.4, dist * 0.05);
    }

    private static List<Handle> handles(Target t) {
        List<Handle> list = new ArrayList<>();
        if (t.faces) {
            for (Direction d : Direction.values()) list.add(new Handle(Kind.FACE, d));
        } else {
            for (Direction.Axis axis : Direction.Axis.values()) {
                list.add(new Handle(Kind.ARROW, Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE)));
            }
        }
        if (t.corners) {
            for (int i = 0; i < 8; i++) list.add(new Handle(Kind.CORNER, Direction.UP, i));
        }
        if (t.ring) list.add(new Handle(Kind.RING, Direction.UP));
        if (t.allRings) {
            list.add(new Handle(Kind.RING, Direction.EAST));
            list.add(new Handle(Kind.RING, Direction.SOUTH));
        }
        return list;
    }

    /** Half-width of the box along an axis: ray distance from center. */
    private static double half(AABB box, Direction.Axis axis) {
        return switch (axis) {
            case X -> box.getXsize() / 2.0;
            case Y -> box.getYsize() / 2.0;
            case Z -> box.getZsize() / 2.0;
        };
    }

    private static Vec3 normal(Direction d) {
        return new Vec3(d.getStepX(), d.getStepY(), d.getStepZ());
    }

    /** Radius of a ring around an axis: circle circumscribed to the box. */
    private static double ringRadius(AABB box, Direction.Axis axis, double k) {
        return switch (axis) {
            // For example, a box 4 wide and 3 deep gives a Y ring radius of hypot(2, 1.5) = 2.5,
            // plus k.
            case X -> Math.hypot(box.getYsize() / 2.0, box.getZsize() / 2.0);
            case Y -> Math.hypot(box.getXsize() / 2.0, box.getZsize() / 2.0);
            case Z -> Math.hypot(box.getXsize() / 2.0, box.getYsize() / 2.0);
        } + k;
    }

    /** 2D coordinates of a point in the plane perpendicular to the axis (center origin). */
    private static double[] ringUV(Vec3 p, Vec3 c, Direction.Axis axis) {
        double dx = p.x - c.x, dy = p.y - c.y, dz = p.z - c.z;
        return switch (axis) {
            case X -> new double[] {dy, dz};
            case Y -> new double[] {dx, dz};
            case Z -> new double[] {dx, dy};
        };
    }

    /** Polar angle of a point, ring seen facing along the axis. */
    private static double ringAngle(Vec3 p, Vec3 c, Direction.Axis axis) {
        double[] uv = ringUV(p, c, axis);
        return Math.atan2(uv[1], uv[0]);
    }

    private static Vec3 ringAt(Vec3 c, Direction.Axis axis, double r, double a) {
        double u = r * Math.cos(a), v = r * Math.sin(a);
        return switch (axis) {
            case X -> new Vec3(c.x, c.y + u, c.z + v);
            case Y -> new Vec3(c.x + u, c.y, c.z + v);
            case Z -> new Vec3(c.x + u, c.y + v, c.z);
        };
    }

    private static Vec3 cornerPoint(Handle h, AABB box) {
        return new Vec3(
                h.sign(Direction.Axis.X) > 0 ? box.maxX : box.minX,
                h.sign(Direction.Axis.Y) > 0 ? box.maxY : box.minY,
                h.sign(Direction.Axis.Z) > 0 ? box.maxZ : box.minZ);
    }

    /** Click zone of a handle. */
    private static AABB hitBox(Handle h, AABB box, double k) {
        if (h.kind == Kind.CORNER) {
            Vec3 p = cornerPoint(h, box);
            return new AABB(p, p).inflate(0.2 * k);
        }
        Vec3 c = box.getCenter();
        Vec3 n = normal(h.dir);
        double half = half(box, h.dir.getAxis());
        if (h.kind == Kind.FACE) {
            Vec3 p = c.add(n.scale(half));
            return new AABB(p, p).inflate(0.25 * k);
        }
        Vec3 from = c.add(n.scale(half));
        // The click zone must cover the same length as the drawn arrow, half + 1 + 2k.
        Vec3 to = c.add(n.scale(half + 1.0 + 2.0 * k));
        return new AABB(from, to).inflate(0.15 * k);
    }

    private static @Nullable Handle pick(double mx, double my, int width, int height) {
        Target t = target();
        LocalPlayer player = Minecraft.getInstance().player;
        if (t == null || player == null) return null;
        Vec3 eye = EditorCamera.eye();
        Vec3 dir = EditorCamera.ray(mx, my, width, height);
        double k = scale(t.box);
        Handle best = null;
        double bestDist = Double.MAX_VALUE;
        for (Handle h : handles(t)) {
            double dist;
            if (h.kind == Kind.RING) {
                Direction.Axis axis = h.dir.getAxis();
                Vec3 p = ringPoint(t.box.getCenter(), axis, eye, dir);
                if (p == null) continue;
                double[] uv = ringUV(p, t.box.getCenter(), axis);
                // A ring is hit when the plane point lies within 0.2k of the drawn radius.
                if (Math.abs(Math.hypot(uv[0], uv[1]) - ringRadius(t.box, axis, k)) > 0.2 * k) continue;
                dist = p.distanceTo(eye);
            } else {
                Optional<Vec3> hit = hitBox(h, t.box, k).clip(eye, eye.add(dir.scale(512)));
                if (hit.isEmpty()) continue;
                dist = hit.get().distanceTo(eye);
            }
            if (dist < bestDist) {
                bestDist = dist;
                best = h;
            }
        }
        return best;
    }

    /** Intersection of the ray with the plane perpendicular to the axis at the center height. */
    private static @Nullable Vec3 ringPoint(Vec3 center, Direction.Axis axis, Vec3 eye, Vec3 dir) {
        double d = dir.get(axis);
        // A ray almost parallel to the plane has no usable intersection.
        if (Math.abs(d) < 1.0E-4) return null;
        double t = (center.get(axis) - eye.get(axis)) / d;
        return t <= 0 ? null : eye.add(dir.scale(t));
    }

    /**
     * Distance along the axis line (origin + s*axis) of the point on
     * this line the closest to the ray eye + t*dir.
     */
    private static double axisParam(Vec3 origin, Vec3 axis, Vec3 eye, Vec3 dir) {
        Vec3 w0 = origin.subtract(eye);
        double b = axis.dot(dir), d = axis.dot(w0), e = dir.dot(w0);
        double den = 1.0 - b * b;
        // The formula treats axis and dir as unit vectors, so den = 1 - cos² of their angle. A NaN
        // start makes dragged() ignore the whole drag.
        if (den < 1.0E-4) return Double.NaN; // ray parallel to the axis
        return (b * e - d) / den;
    }

    /** Are we resizing the import placement preview rather than
     *  the area still selected underneath? */
    private static boolean objResize() {
        return mode == Mode.RESIZE && Placement.isAnchored() && ObjImport.live();
    }

    /** A displacement along this face of the target being manipulated. */
    private static void resizeTarget(Direction face, int steps) {
        if (objResize()) ObjImport.resizeFace(face, steps);
        else resize(face, steps);
    }

    /**
     * Apply one tick of the handle: displacement, resize or rotation.
     */
    private static void apply(Handle h, int steps) {
        if (steps == 0) return;
        if (displayTarget()) {
            // Display entity: arrows move by 1/16 block per step, rings
            // rotate by ringStep per step, faces scale both sides.
            double blocks = steps / DISPLAY_UNITS_PER_BLOCK;
            switch (h.kind) {
                case ARROW -> DisplayTool.move(
                        h.dir.getStepX() * blocks,
                        h.dir.getStepY() * blocks,
                        h.dir.getStepZ() * blocks);
                case RING -> DisplayTool.rotate(h.dir.getAxis(), steps * ringStep);
                case FACE -> DisplayTool.resize(h.dir.getAxis(), 2 * blocks);
                default -> { }
            }
            return;
        }
        switch (h.kind) {
            case ARROW -> {
                int dx = h.dir.getStepX() * steps, dy = h.dir.getStepY() * steps, dz = h.dir.getStepZ() * steps;
                if (drawTarget()) {
                    if (EditorTools.tool == EditorTools.Tool.SHAPE) ShapeTool.move(dx, dy, dz);
                    else if (EditorTools.tool == EditorTools.Tool.TEXT) TextTool.move(dx, dy, dz);
                    else if (EditorTools.tool == EditorTools.Tool.MODEL) ModelTool.move(dx, dy, dz);
                    else if (EditorTools.cornerTool()) PolySelection.moveSelected(dx, dy, dz);
                    else if (EditorTools.tool == EditorTools.Tool.DEFORM) DeformTool.move(dx, dy, dz);
                    else PathTool.move(dx, dy, dz);
                } else if (Placement.isAnchored()) Placement.offset(dx, dy, dz);
                else offset = offset.offset(dx, dy, dz);
            }
            case RING -> {
                Direction.Axis axis = h.dir.getAxis();
                double angle = steps * ringStep;
                // Text only has the vertical ring, so the axis is not passed on.
                if (drawTarget() && EditorTools.tool == EditorTools.Tool.TEXT) TextTool.rotate(angle);
                else if (drawTarget()) ShapeTool.rotate(axis, Math.toDegrees(angle));
                else if (Placement.isAnchored()) Placement.rotateCentered(axis, angle);
                else {
                    Vec3i before = fine.size(Selection.size(), transform);
                    fine = fine.rotated(axis, angle);
                    Transform exact = fine.exact();
                    // Once the accumulated free rotation has an exact block transform, it is
                    // folded into transform and fine restarts from NONE. After that, sizes come
                    // from transform alone.
                    if (exact != null) {
                        transform = transform.then(exact);
                        fine = FreeRotation.NONE;
                    }
                    // Keep the rotation centered on the selection.
                    Vec3i after = fine.size(Selection.size(), transform);
                    // This offsets by half the size change so the rotated box stays centered. For
                    // example, a 6x2 footprint turned 90° about Y becomes 2x6, giving offset +2 on
                    // X and -2 on Z. Integer division drops odd remainders, so a one-block shift
                    // can appear.
                    offset = offset.offset(
                            (before.getX() - after.getX()) / 2,
                            (before.getY() - after.getY()) / 2,
                            (before.getZ() - after.getZ()) / 2);
                }
            }
            case FACE -> {
                if (drawTarget()) ShapeTool.resize(h.dir.getAxis(), 2 * steps);
                else resizeTarget(h.dir, steps);
            }
            // Positive steps push all three faces that touch the corner outward.
            case CORNER -> { for (Direction.Axis axis : Direction.Axis.values()) resizeTarget(
                        Direction.fromAxisAndDirection(axis, h.sign(axis) > 0 ? Direction.AxisDirection.POSITIVE
                                : Direction.AxisDirection.NEGATIVE), steps); }
        }
        // The status line only describes the selection move preview.
        if (!Placement.isAnchored() && !drawTarget() && mode == Mode.MOVE) status();
    }

    /** Moves one face of the selection edge by desired number of steps (sign included). */
    private static void resize(Direction face, int steps) {
        BlockPos min = Selection.min(), max = Selection.max();
        Direction.Axis axis = face.getAxis();
        int lo = min.get(axis), hi = max.get(axis);
        // A face is never pushed past the opposite one, so the selection keeps at least one block
        // on that axis. For example, with lo=3, hi=5 and steps=-4, hi becomes 3 and the size is 1.
        if (face.getAxisDirection() == Direction.AxisDirection.POSITIVE) hi = Math.max(lo, hi + steps);
        else lo = Math.min(hi, lo - steps);
        // Only one axis changes: directly edit the bounds.
        BlockPos newMin = min.relative(axis, lo - min.get(axis));
        BlockPos newMax = max.relative(axis, hi - max.get(axis));
        Selection.set(newMin, new Vec3i(
                newMax.getX() - newMin.getX() + 1,
                newMax.getY() - newMin.getY() + 1,
                newMax.getZ() - newMin.getZ() + 1));
    }

    private static void status() {
        ToolSlot.overlay("§aDéplacement §fdécalage " + offset.getX() + " " + offset.getY() + " " + offset.getZ()
                + transform.describe() + fine.describe()
                + " §7(Entrée déplacer, Ctrl+Entrée cloner, Échap annuler)");
    }

    // ----------------------------------------------------- interactions

    /** Hover detection: called with the cursor position. */
    static void hover(double mx, double my, int width, int height, boolean enabled) {
        // Hover is frozen during a drag, so only the dragged handle shows as active.
        hovered = enabled && dragging == null ? pick(mx, my, width, height) : null;
    }

    /** @return true if the click hit a handle. */
    static boolean pressed(double mx, double my, int width, int height) {
        Handle h = pick(mx, my, width, height);
        // A click that misses every handle also clears active, so scrolling stops adjusting
        // anything.
        active = h;
        if (h == null) return false;
        Target t = target();
        LocalPlayer player = Minecraft.getInstance().player;
        if (t == null || player == null) return false;
        dragging = h;
        if (displayTarget()) DisplayTool.beginGesture();
        dragOrigin = t.box.getCenter();
        dragApplied = 0;
        Vec3 dir = EditorCamera.ray(mx, my, width, height);
        if (h.kind == Kind.RING) {
            ringStep = ringStepFor();
            Vec3 p = ringPoint(dragOrigin, h.dir.getAxis(), EditorCamera.eye(), dir);
            // If the ray misses the ring plane at press, the angle starts from 0.
            dragAngle = p == null ? 0 : ringAngle(p, dragOrigin, h.dir.getAxis());
            dragAccum = 0;
        } else if (h.kind == Kind.CORNER) {
            // The corner is dragged on the plane through it, normal to the
            // initial ray.
            cornerNormal = dir.normalize();
            cornerStart = cornerPoint(h, t.box);
            Arrays.fill(cornerApplied, 0);
        } else {
            dragStart = axisParam(dragOrigin, normal(h.dir), EditorCamera.eye(), dir);
        }
        return true;
    }

    static boolean isDragging() { return dragging != null; }

    static void dragged(double mx, double my, int width, int height) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (dragging == null || player == null) return;
        Vec3 eye = EditorCamera.eye();
        int total;
        Vec3 dir = EditorCamera.ray(mx, my, width, height);
        if (dragging.kind == Kind.RING) {
            Vec3 p = ringPoint(dragOrigin, dragging.dir.getAxis(), eye, dir);
            if (p == null) return;
            double angle = ringAngle(p, dragOrigin, dragging.dir.getAxis());
            double delta = angle - dragAngle;
            // This keeps delta within [-π, π]. For example, going from 179° to -179° gives a raw
            // -358°, which becomes +2°.
            if (delta > Math.PI) delta -= TAU; // cross the -π/π cut
            if (delta < -Math.PI) delta += TAU;
            dragAccum += delta;
            dragAngle = angle;
            // The accumulated angle is rounded to whole steps. Only the difference from
            // dragApplied is applied below, so the steps never drift whatever the event rate.
            total = (int) Math.round(dragAccum / ringStep);
        } else if (dragging.kind == Kind.CORNER) {
            draggedCorner(eye, dir);
            return;
        } else {
            // One step per block, or per 1/16 block for a display entity.
            double s = axisParam(dragOrigin, normal(dragging.dir), eye, dir);
            if (Double.isNaN(s) || Double.isNaN(dragStart)) return;
            // A display entity takes 16 steps per block, so half a block of cursor travel gives 8
            // steps.
            total = (int) Math.round((s - dragStart) * (displayTarget() ? DISPLAY_UNITS_PER_BLOCK : 1));
        }
        apply(dragging, total - dragApplied);
        // Every apply is incremental: dragApplied records how many steps are already applied since
        // the press.
        dragApplied = total;
    }

    /**
     * Corner drag: each axis is resized by the whole-block displacement
     * of the cursor on the drag plane, on the faces touching the corner.
     */
    private static void draggedCorner(Vec3 eye, Vec3 dir) {
        double den = dir.dot(cornerNormal);
        if (Math.abs(den) < 1.0E-4) return; // ray parallel to the plane
        // This intersects the ray with the plane fixed at press time. A hit at t <= 0 would lie
        // behind the eye.
        double t = cornerStart.subtract(eye).dot(cornerNormal) / den;
        if (t <= 0) return;
        Vec3 delta = eye.add(dir.scale(t)).subtract(cornerStart);
        for (Direction.Axis axis : Direction.Axis.values()) {
            int i = axis.ordinal();
            // The cursor displacement is rounded to whole blocks per axis. cornerApplied stops a
            // block from being applied twice while the cursor hovers around the same spot.
            int total = (int) Math.round(delta.get(axis));
            int steps = total - cornerApplied[i];
            if (steps == 0) continue;
            cornerApplied[i] = total;
            int sign = dragging.sign(axis);
            // Multiplying by the corner sign turns movement away from the box into growth on
            // either side. On a min corner, a delta of -2 gives steps -2, which becomes +2 on the
            // negative face.
            resizeTarget(Direction.fromAxisAndDirection(axis,
                    sign > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE),
                    steps * sign);
        }
    }

    static void released() {
        if (dragging != null) DisplayTool.endGesture();
        dragging = null;
    }

    /**
     * Scroll: adjust the active handle if there is one, false otherwise.
     */
    static boolean scroll(double amount) {
        if (active == null || amount == 0 || target() == null) return false;
        // Display entities move or scale by 4/16 block per notch.
        int notch = displayTarget() && active.kind != Kind.RING ? 4 : 1;
        // Shift is read again on every notch. For a drag it is read once, at press.
        if (active.kind == Kind.RING) ringStep = ringStepFor();
        apply(active, amount > 0 ? notch : -notch);
        return true;
    }

    // ----------------------------------------------------------- render

    public static void renderWorld() {
        // Handles are drawn only while the editor screen is open.
        if (!(Minecraft.getInstance().gui.screen() instanceof EditorScreen)) return;
        Target t = target();
        if (t == null) return;
        // Fantôme : le volume tel qu'il sera à l'endroit visé, montré dès
        // qu'il y a un déplacement en attente.
        if (!Placement.isAnchored() && !drawTarget() && !displayTarget()
                && mode == Mode.MOVE && hasPreview()) {
            GhostSet ghosts = GhostRenderer.show(
                    "gizmo", GhostSet.selectionKey(transform, fine),
                    Selection.min().offset(offset),
                    () -> GhostSet.fromSelection(transform, fine));
            // Contour plus épais quand le fantôme est trop grand pour être affiché.
            Gizmos.cuboid(t.box, GizmoStyle.stroke(PREVIEW, ghosts.tooLarge() ? 3f : 2f)).setAlwaysOnTop();
        }
        double k = scale(t.box);
        Vec3 c = t.box.getCenter();
        for (Handle h : handles(t)) {
            // Active or dragged wins over hovered, which wins over the base color.
            int color = h.equals(dragging) || h.equals(active) ? ACTIVE
                    : h.equals(hovered) ? HOVER
                    : h.kind == Kind.CORNER ? CORNER
                    : AXIS_COLORS[h.dir.getAxis().ordinal()];
            switch (h.kind) {
                case ARROW -> {
                    Vec3 n = normal(h.dir);
                    double half = half(t.box, h.dir.getAxis());
                    // Keeps at most 0x80 of alpha, so the shaft of an opaque color is drawn half
                    // transparent.
                    Gizmos.line(c, c.add(n.scale(half)), color & 0x80FFFFFF, 1.5f).setAlwaysOnTop();
                    Gizmos.arrow(c.add(n.scale(half)), c.add(n.scale(half + 1.0 + 2.0 * k)), color, 4f).setAlwaysOnTop();
                }
                case FACE, CORNER -> {
                    AABB box = hitBox(h, t.box, k).deflate(0.05 * k);
                    Gizmos.cuboid(box,
                            GizmoStyle.strokeAndFill(color, 2f, color & 0x00FFFFFF | 0x90000000)).setAlwaysOnTop();
                }
                case RING -> {
                    Direction.Axis axis = h.dir.getAxis();
                    double r = ringRadius(t.box, axis, k);
                    Vec3 prev = null;
                    // Runs segments + 1 points so the last line closes the loop: 49 points give 48
                    // lines.
                    for (int i = 0; i <= RING_SEGMENTS; i++) {
                        Vec3 p = ringAt(c, axis, r, Math.TAU * i / RING_SEGMENTS);
                        if (prev != null) Gizmos.line(prev, p, color, 3f).setAlwaysOnTop();
                        prev = p;
                    }
                }
            }
        }
    }
}
