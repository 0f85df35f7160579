package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.editor.EditorTools;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws free-form volumes and surfaces from reference points: a click picks an existing point or
 * adds a new one after the selected point, the selected point can be moved or removed (confirm :
 * Enter, clear : Esc). Four surface families, all rasterised with a sample step below one block :
 * <ul>
 *   <li>Convex hull : the volume enclosed by the points, built from the planes supported by each
 *       point triple (solid, or a shell of the given thickness).</li>
 *   <li>Triangles : the points tessellated in order into a strip or a fan.</li>
 *   <li>Smooth surface : a Catmull-Rom surface through every point of a grid with the given
 *       column count.</li>
 *   <li>Bezier surface : a Bezier surface using the grid points as control points.</li>
 * </ul>
 */
public final class ModelTool {

    /**
     * Upper bound for thickness when settings are loaded; the stamp radius is thickness - 1.
     */
    public static final int THICKNESS_MAX = 8;
    public static final int COLUMNS_MAX = 16;

    private static final int POINT = 0xff40e0ff;
    private static final int POINT_SELECTED = 0xffffa020;
    private static final int POINT_UNUSED = 0xff808080;
    private static final int POINT_HOVER = 0xffffffff;
    private static final int HOVER_FILL = 0x60ffffff;
    private static final int LINE = 0x8040e0ff;

    /** Sample step in blocks : below one block, every sample touches a block. */
    private static final double STEP = 0.4;
    /** Safety cap on the volume an enclosure may span. */
    private static final long HULL_VOLUME_MAX = 2_000_000;
    /** Safety cap on the samples of a surface. */
    private static final long SAMPLES_MAX = 2_000_000;
    /**
     * Tolerance shared by degenerate-normal checks, point-on-plane tests and plane de-duplication.
     */
    private static final double EPS = 1.0e-6;

    /** Surface families. */
    public enum Surface { HULL("Enveloppe convexe"), TRIANGLES("Triangles"),
        SMOOTH("Surface lisse"), BEZIER("Surface Bézier");

        public final String label;

        Surface(final String label) {
            this.label = label;
        }
    }

    public static Surface surface = Surface.HULL;
    public static boolean hollow = false;
    public static int thickness = 1;
    public static boolean fan = false;
    public static int columns = 3;

    /** Points in input order : the grid rows follow it for the surfaces. */
    private static final List<BlockPos> points = new ArrayList<>();
    private static int selected = -1;

    private static final Long2ObjectLinkedOpenHashMap<BlockState> blocks =
            new Long2ObjectLinkedOpenHashMap<>();
    private static long blocksKey;

    private static @Nullable Snapshot reopened;

    /** Restored point set on reopen, with everything that shapes the generated blocks. */
    private static final class Snapshot implements HistoryLog.Reopen {
        private final List<BlockPos> points;
        private final int selected;
        private final Surface surface;
        private final boolean hollow;
        private final boolean fan;
        private final int thickness;
        private final int columns;
        private final DrawFill.State fill;

        private Snapshot() {
            // Immutable copy, so later edits to the points do not alter the snapshot.
            this.points = List.copyOf(ModelTool.points);
            this.selected = ModelTool.selected;
            this.surface = ModelTool.surface;
            this.hollow = ModelTool.hollow;
            this.fan = ModelTool.fan;
            this.thickness = ModelTool.thickness;
            this.columns = ModelTool.columns;
            this.fill = DrawFill.State.capture();
        }

        @Override
        public void reopen() {
            ModelTool.points.clear();
            ModelTool.points.addAll(this.points);
            ModelTool.selected = this.selected;
            ModelTool.surface = this.surface;
            ModelTool.hollow = this.hollow;
            ModelTool.fan = this.fan;
            ModelTool.thickness = this.thickness;
            ModelTool.columns = this.columns;
            this.fill.restore();
            // Discards the cached key so the restored set is rebuilt on the next update.
            blocksKey = 0;
            reopened = this;
            EditorTools.tool = EditorTools.Tool.MODEL;
        }

        @Override
        public void close() {
            // Only the snapshot currently reopened may clear the tool. cancel resets reopened, so
            // an older snapshot closing later leaves a newer point set alone.
            if (reopened == this) {
                cancel();
            }
        }
    }

    private ModelTool() {
    }

    public static boolean isPending() {
        return !points.isEmpty();
    }

    public static int pointCount() {
        return points.size();
    }

    public static boolean hasSelectedPoint() {
        return selected >= 0 && selected < points.size();
    }

    /**
     * Ray-picks an existing point (closest to the eye, the whole set is pickable) or, when none is
     * hit, inserts a new point after the selected one at the clicked face's neighbour, which is
     * then the selected one. Without any clicked face, only existing points can be picked.
     */
    public static void click(final @Nullable BlockHitResult hit, final Vec3 eye, final Vec3 dir) {
        int best = -1;
        var bestDist = Double.MAX_VALUE;
        for (var i = 0; i < points.size(); i++) {
            // Boxes are slightly enlarged for easier picking. Rays reach 512 blocks and the
            // nearest hit wins, so hitting an existing point always takes precedence over adding
            // one.
            final var p = new AABB(points.get(i)).inflate(0.1)
                    .clip(eye, eye.add(dir.scale(512)));
            if (p.isPresent() && p.get().distanceTo(eye) < bestDist) {
                bestDist = p.get().distanceTo(eye);
                best = i;
            }
        }
        if (best >= 0) {
            selected = best;
            return;
        }
        if (hit == null) {
            return;
        }
        // A new point goes right after the selected one so points can be inserted mid-sequence;
        // without a selection it is appended.
        final var at = hasSelectedPoint() ? selected + 1 : points.size();
        // The neighbouring block on the clicked side of the hit face.
        points.add(at, hit.getBlockPos().relative(hit.getDirection()));
        selected = at;
    }

    /** Moves the selected point by the given offset. */
    public static void move(final int dx, final int dy, final int dz) {
        if (hasSelectedPoint()) {
            points.set(selected, points.get(selected).offset(dx, dy, dz));
        }
    }

    /** Removes the selected point. */
    public static void removeSelected() {
        if (!hasSelectedPoint()) {
            return;
        }
        points.remove(selected);
        // The following point takes the freed index. Removing the last point selects the new last
        // one, and an empty list gives -1.
        selected = Math.min(selected, points.size() - 1);
    }

    /** Fills with the current surface ; only an applied fill closes. */
    public static void confirm() {
        if (points.isEmpty()) {
            return;
        }
        // Rebuild first so the applied blocks match the current points and settings.
        update();
        // The snapshot is taken before cancel clears the points, so reopening restores this exact
        // set.
        if (DrawFill.apply(blocks, "Modelage " + surface.label, new Snapshot())) {
            cancel();
        }
    }

    /** Drops the point set (and any reopening). */
    public static void cancel() {
        points.clear();
        // Cleared so that closing the reopened history entry later does not wipe a new set.
        reopened = null;
        selected = -1;
        blocks.clear();
        blocksKey = 0;
    }

    public static int count() {
        return blocks.size();
    }

    /** Box of the selected point ; null without one. */
    public static @Nullable AABB selectedBox() {
        return hasSelectedPoint() ? new AABB(points.get(selected)) : null;
    }

    private static Vec3 point(final int i) {
        return Vec3.atCenterOf(points.get(i));
    }

    private static int rows() {
        // Integer division, so points past the last full row are ignored by the grid surfaces.
        // Example: 7 points with 3 columns give 2 rows and point 6 is unused.
        return points.size() / columns;
    }

    private record Plane(Vec3 n, double d) {

        /** Signed distance above the plane (unit normal). */
        double dist(final Vec3 p) {
            return n.dot(p) - d;
        }

        /** Containment tolerance for unit sample cubes : half of the largest normal component. */
        double tolerance() {
            // A block counts as inside a plane only when its centre lies below it by more than
            // this margin. For an axis-aligned normal the margin is 0.5; for a normal along a face
            // diagonal it is about 0.35.
            return 0.5 * Math.max(Math.abs(n.x), Math.max(Math.abs(n.y), Math.abs(n.z)));
        }
    }

    private static void addSupport(final List<Plane> planes, final Vec3 a, final Vec3 n) {
        final var len = n.length();
        if (len < EPS) {
            return;
        }
        final var normal = n.scale(1.0 / len);
        final var d = normal.dot(a);
        // A plane supports the hull only when every point lies on one side of it, within EPS. When
        // all points lie in the plane both flags stay true and both orientations are kept,
        // bounding a flat set from each side.
        var below = true;
        var above = true;
        for (var i = 0; i < points.size(); i++) {
            final var s = normal.dot(point(i)) - d;
            if (s > EPS) {
                below = false;
            }
            if (s < -EPS) {
                above = false;
            }
        }
        if (below) {
            addUnique(planes, normal, d);
        }
        if (above) {
            addUnique(planes, normal.scale(-1), -d);
        }
    }

    private static void addUnique(final List<Plane> planes, final Vec3 n, final double d) {
        for (final var pl : planes) {
            // Many triples span the same face; the same offset with nearly parallel unit normals
            // counts as one plane.
            if (Math.abs(pl.d - d) < EPS && pl.n.dot(n) > 0.999999) {
                return;
            }
        }
        planes.add(new Plane(n, d));
    }

    /** Supporting planes of the hull ; all points in one plane → also the planes bounding that flat set. */
    private static List<Plane> hullPlanes() {
        final var planes = new ArrayList<Plane>();
        final var n = points.size();
        Vec3 common = null;
        // Every non-collinear triple is tried and each plane then scans all points, so the cost
        // grows with the fourth power of the point count.
        for (var i = 0; i < n; i++) {
            for (var j = i + 1; j < n; j++) {
                for (var k = j + 1; k < n; k++) {
                    final var a = point(i);
                    final var normal = point(j).subtract(a).cross(point(k).subtract(a));
                    if (normal.length() < EPS) {
                        continue;
                    }
                    if (common == null) {
                        // Any valid normal serves as the reference, because for a flat set every
                        // triple normal is parallel to it.
                        common = normal;
                    }
                    addSupport(planes, a, normal);
                }
            }
        }
        if (common == null) {
            return planes;
        }
        var flat = true;
        final var cn = common.normalize();
        final var a0 = point(0);
        for (var i = 0; i < n; i++) {
            if (Math.abs(cn.dot(point(i).subtract(a0))) > EPS) {
                flat = false;
            }
        }
        if (flat) {
            // For a flat set the triple planes only give its two faces; the in-plane normals
            // perpendicular to each pair of points bound its outline, leaving a thin slab.
            for (var i = 0; i < n; i++) {
                for (var j = i + 1; j < n; j++) {
                    addSupport(planes, point(i), point(j).subtract(point(i)).cross(cn));
                }
            }
        }
        return planes;
    }

    private static void hull(final LongLinkedOpenHashSet out) {
        final var planes = hullPlanes();
        if (planes.isEmpty()) {
            // All points on one line : nothing encloses a volume, draw the segments instead.
            for (var i = 0; i < points.size(); i++) {
                // Fewer than three points also land here. The last iteration joins the final point
                // to itself, so a single point still yields one stamp.
                segment(out, point(i), point(Math.min(i + 1, points.size() - 1)));
            }
            return;
        }
        var min = points.getFirst();
        var max = points.getFirst();
        for (final var p : points) {
            min = BlockPos.min(min, p);
            max = BlockPos.max(max, p);
        }
        // Inclusive block counts per axis; casting the first factor makes the whole product a
        // long. Example: min (0,0,0) and max (9,4,1) give 10 × 5 × 2 = 100.
        final var volume = (long) (max.getX() - min.getX() + 1)
                * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        if (volume > HULL_VOLUME_MAX) {
            ToolSlot.overlay("§eModelage : enveloppe trop grande");
            return;
        }
        for (var x = min.getX(); x <= max.getX(); x++) {
            for (var y = min.getY(); y <= max.getY(); y++) {
                for (var z = min.getZ(); z <= max.getZ(); z++) {
                    final var c = new Vec3(x + 0.5, y + 0.5, z + 0.5);
                    var edge = -Double.MAX_VALUE;
                    var inside = true;
                    for (final var pl : planes) {
                        final var s = pl.dist(c) - pl.tolerance();
                        if (s >= 0) {
                            inside = false;
                            break;
                        }
                        edge = Math.max(edge, s);
                    }
                    // edge holds the largest margin-adjusted distance, that of the face nearest
                    // the centre; hollow keeps only centres within thickness of it. Example with
                    // an axis plane and thickness 1: a centre 0.3 below gives -0.8 and is kept,
                    // one 1.2 below gives -1.7 and is dropped.
                    if (inside && (!hollow || edge >= -thickness)) {
                        out.add(BlockPos.asLong(x, y, z));
                    }
                }
            }
        }
    }

    /** Rounded ball of radius thickness - 1 around the sample. */
    private static void stamp(final LongLinkedOpenHashSet out, final Vec3 p) {
        final var c = BlockPos.containing(p);
        final var r = thickness - 1;
        for (var dx = -r; dx <= r; dx++) {
            for (var dy = -r; dy <= r; dy++) {
                for (var dz = -r; dz <= r; dz++) {
                    // Comparing with r² + r instead of r² rounds the ball out. For r = 1 the
                    // centre, six faces and twelve edges are kept but not the eight corners, 19
                    // blocks; r = 0 stamps only the containing block.
                    if (dx * dx + dy * dy + dz * dz <= r * r + r) {
                        out.add(BlockPos.asLong(c.getX() + dx, c.getY() + dy, c.getZ() + dz));
                    }
                }
            }
        }
    }

    private static void segment(final LongLinkedOpenHashSet out, final Vec3 a, final Vec3 b) {
        // Never fewer than one step, so consecutive samples are at most STEP apart and a
        // zero-length segment still stamps its point. Example: length 1 gives 3 steps and 4
        // samples.
        final var steps = Math.max(1, (int) Math.ceil(a.distanceTo(b) / STEP));
        for (var s = 0; s <= steps; s++) {
            stamp(out, a.lerp(b, (double) s / steps));
        }
    }

    private static void triangle(final LongLinkedOpenHashSet out, final Vec3 a, final Vec3 b,
            final Vec3 c) {
        // The longest edge sets the step count, so samples stay within STEP along every edge; i +
        // j ≤ steps keeps (u, v) inside the triangle.
        final var steps = Math.max(1,
                (int) Math.ceil(Math.max(a.distanceTo(b), Math.max(b.distanceTo(c), c.distanceTo(a))) / STEP));
        for (var i = 0; i <= steps; i++) {
            for (var j = 0; j <= steps - i; j++) {
                final var u = (double) i / steps;
                final var v = (double) j / steps;
                stamp(out, a.add(b.subtract(a).scale(u)).add(c.subtract(a).scale(v)));
            }
        }
    }

    private static void triangles(final LongLinkedOpenHashSet out) {
        final var n = points.size();
        if (n < 3) {
            // One or two points give a segment, which for a single point stamps just that block.
            segment(out, point(0), point(n - 1));
            return;
        }
        for (var i = 2; i < n; i++) {
            // A strip takes each point with the two before it; a fan takes each consecutive pair
            // with the first point.
            triangle(out, point(fan ? 0 : i - 2), point(i - 1), point(i));
        }
    }

    private static Vec3 grid(final int r, final int c) {
        return point(Math.clamp(r, 0, rows() - 1) * columns + Math.clamp(c, 0, columns - 1));
    }

    private static Vec3 catmullRom(final Vec3 before, final Vec3 start, final Vec3 end,
            final Vec3 after, final double t) {
        final var t2 = t * t;
        final var t3 = t2 * t;
        // Uniform Catmull-Rom in polynomial form: t = 0 gives start and t = 1 gives end.
        return start.scale(2)
                .add(end.subtract(before).scale(t))
                .add(before.scale(2).subtract(start.scale(5)).add(end.scale(4)).subtract(after).scale(t2))
                .add(start.scale(3).subtract(before).subtract(end.scale(3)).add(after).scale(t3))
                .scale(0.5);
    }

    /** Uniform Catmull-Rom through every point of a span ; passes exactly through its endpoints. */
    private static Vec3 catmullRom(final List<Vec3> pts, final double t) {
        final var n = pts.size();
        if (n == 1) {
            return pts.getFirst();
        }
        // t runs from 0 to n - 1, one unit per span. Capping i at n - 2 lets t = n - 1 fall on the
        // last span with local t = 1; the outer neighbours are clamped at both ends.
        final var i = Math.min((int) Math.floor(t), n - 2);
        return catmullRom(pts.get(Math.max(i - 1, 0)), pts.get(i), pts.get(i + 1),
                pts.get(Math.min(i + 2, n - 1)), t - i);
    }

    /** Bezier of any size, de Casteljau ; interior points are pulled, not passed through. */
    private static Vec3 bezier(final List<Vec3> pts, final double t) {
        final var work = new ArrayList<>(pts);
        // Each level replaces the first entries with lerps of neighbours, so after the last level
        // the first entry is the curve point. Working on a copy leaves the caller's list
        // unchanged.
        for (var level = work.size() - 1; level > 0; level--) {
            for (var i = 0; i < level; i++) {
                work.set(i, work.get(i).lerp(work.get(i + 1), t));
            }
        }
        return work.getFirst();
    }

    private static void patch(final LongLinkedOpenHashSet out) {
        final var rows = rows();
        // Zero rows means there are fewer points than columns.
        if (rows == 0) {
            // Partial row : polyline (single point : one block).
            for (var i = 0; i + 1 < points.size(); i++) {
                segment(out, point(i), point(i + 1));
            }
            if (points.size() == 1) {
                stamp(out, point(0));
            }
            return;
        }
        // Each grid direction gets its own sample count, from its longest polyline, so the
        // sample step holds on either axis.
        var lenU = 0.0;
        var lenV = 0.0;
        for (var r = 0; r < rows; r++) {
            var l = 0.0;
            for (var c = 1; c < columns; c++) {
                l += grid(r, c).distanceTo(grid(r, c - 1));
            }
            lenU = Math.max(lenU, l);
        }
        for (var c = 0; c < columns; c++) {
            var l = 0.0;
            for (var r = 1; r < rows; r++) {
                l += grid(r, c).distanceTo(grid(r - 1, c));
            }
            lenV = Math.max(lenV, l);
        }
        final var su = Math.max(1, (int) Math.ceil(lenU / STEP));
        final var sv = Math.max(1, (int) Math.ceil(lenV / STEP));
        // Cast to long so the product cannot overflow int before the cap check.
        if ((long) (su + 1) * (sv + 1) > SAMPLES_MAX) {
            ToolSlot.overlay("§eModelage : surface trop grande");
            return;
        }
        final var smooth = surface == Surface.SMOOTH;
        for (var i = 0; i <= su; i++) {
            final var u = (double) i / su;
            // One row curve per grid row, then the column curve through those at u.
            final var across = new ArrayList<Vec3>(rows);
            for (var r = 0; r < rows; r++) {
                final var row = new ArrayList<Vec3>(columns);
                for (var c = 0; c < columns; c++) {
                    row.add(grid(r, c));
                }
                // The Catmull-Rom parameter spans columns - 1 units while Bezier takes u in 0..1.
                // With a single row the column curve is that row's point.
                across.add(smooth ? catmullRom(row, u * (columns - 1)) : bezier(row, u));
            }
            for (var j = 0; j <= sv; j++) {
                final var v = (double) j / sv;
                stamp(out, smooth ? catmullRom(across, v * (rows - 1)) : bezier(across, v));
            }
        }
    }

    private static void update() {
        if (points.isEmpty()) {
            return;
        }
        // Rebuilt when the points, the settings, the fill or the level change, and every second.
        final long key = Objects.hash(points, surface, hollow, thickness, fan, columns,
                DrawFill.hash(), Minecraft.getInstance().level, System.currentTimeMillis() / 1000);
        if (key == blocksKey) {
            return;
        }
        blocksKey = key;
        final var positions = new LongLinkedOpenHashSet();
        switch (surface) {
            case HULL -> hull(positions);
            case TRIANGLES -> triangles(positions);
            case SMOOTH, BEZIER -> patch(positions);
        }
        blocks.clear();
        blocks.putAll(DrawFill.fill(positions));
    }

    /** World rendering : fill preview, the points and the tessellation cage. */
    public static void renderWorld() {
        if (points.isEmpty()) {
            return;
        }
        update();
        if (!blocks.isEmpty()) {
            final var ghosts = GhostRenderer.show("model", blocksKey, BlockPos.ZERO,
                    () -> DrawFill.ghosts(blocks));
            if (ghosts.tooLarge()) {
                GhostRenderer.retractLast();
            }
        }
        // Only the points each surface kind actually consumes are shown as consumed.
        final var grid = surface == Surface.SMOOTH || surface == Surface.BEZIER;
        // Grid surfaces consume only full rows; the other kinds use every point.
        final var used = grid ? rows() * columns : points.size();
        final var hovered = EditorTools.hovered(points);
        for (var i = 0; i < points.size(); i++) {
            final var sel = i == selected;
            final var hover = i == hovered;
            // Hover outranks selection, which outranks the used or unused colouring.
            final var color = hover ? POINT_HOVER : sel ? POINT_SELECTED
                    : i < used ? POINT : POINT_UNUSED;
            if (hover) {
                Gizmos.cuboid(new AABB(points.get(i)).inflate(0.05), GizmoStyle.fill(HOVER_FILL))
                        .setAlwaysOnTop();
            }
            Gizmos.cuboid(new AABB(points.get(i)).inflate(0.05),
                    GizmoStyle.stroke(color, sel || hover ? 3 : 2)).setAlwaysOnTop();
        }
        if (surface == Surface.TRIANGLES) {
            for (var i = 1; i < points.size(); i++) {
                Gizmos.line(point(i - 1), point(i), LINE, 1).setAlwaysOnTop();
            }
            for (var i = 2; i < points.size(); i++) {
                Gizmos.line(point(fan ? 0 : i - 2), point(i), LINE, 1).setAlwaysOnTop();
            }
        } else if (grid) {
            for (var r = 0; r < rows(); r++) {
                for (var c = 0; c < columns; c++) {
                    if (c > 0) {
                        Gizmos.line(grid(r, c - 1), grid(r, c), LINE, 1).setAlwaysOnTop();
                    }
                    if (r > 0) {
                        Gizmos.line(grid(r - 1, c), grid(r, c), LINE, 1).setAlwaysOnTop();
                    }
                }
            }
        }
    }

    public static String status() {
        return "Modelage · " + points.size() + " point(s) · " + count()
                + " blocs · Entrée = appliquer · Retour = retirer le point · Échap = effacer";
    }

    static void load(final Properties p) {
        try {
            surface = Surface.valueOf(p.getProperty("model-surface", "HULL"));
        } catch (IllegalArgumentException ignored) {
            // Unknown enum name in the file : keep the current value.
        }
        hollow = Boolean.parseBoolean(p.getProperty("model-hollow", "false"));
        fan = Boolean.parseBoolean(p.getProperty("model-fan", "false"));
        thickness = DrawFill.intProp(p, "model-thickness", 1, 1, THICKNESS_MAX);
        columns = DrawFill.intProp(p, "model-columns", 3, 2, COLUMNS_MAX);
    }

    static void save(final Properties p) {
        p.setProperty("model-surface", surface.name());
        p.setProperty("model-hollow", String.valueOf(hollow));
        p.setProperty("model-fan", String.valueOf(fan));
        p.setProperty("model-thickness", String.valueOf(thickness));
        p.setProperty("model-columns", String.valueOf(columns));
    }
}
