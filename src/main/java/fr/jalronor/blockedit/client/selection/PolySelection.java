package fr.jalronor.blockedit.client.selection;

import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Une sélection {@link Kind#POLYGON polygonale} ou {@link Kind#CONVEX convexe}, éditée
 * coin par coin du côté client : les blocs de la forme sont posés comme forme de
 * {@link Selection}.
 *
 * {@value #MAX_CORNERS} coins au plus.
 */
public final class PolySelection {

    /** Nombre maximal de coins. */
    public static final int MAX_CORNERS = 32;

    private static final int CORNER = 0xFFFF9020;
    private static final int EDGE = 0xC0FF9020;
    private static final int GRABBED = 0xFFFFFFFF;
    private static final int HOVER_FILL = 0x60FFFFFF;
    private static final double EPS = 1e-6;
    /** Plafond de blocs commun aux deux calculs. */
    private static final int MAX_BLOCKS = 2000000;

    /** La forme éditée, ou {@code null} tant que rien ne l'a encore reçue. */
    private static @Nullable Kind kind;

    public enum Kind {
        POLYGON("Polygonale"),
        CONVEX("Convexe");

        public final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    /**
     * Coins tels qu'au dernier calcul de la forme : ils suivent un déplacement de la
     * sélection sans réédition, comme la forme qu'ils décrivent.
     */
    private static final List<BlockPos> corners = new ArrayList<>();

    /**
     * Version and min of the Selection shape when it was last set from these corners. corners()
     * compares both to spot a foreign shape or a move.
     */
    private static int shapeVersion = -1;
    private static BlockPos appliedMin = BlockPos.ZERO;

    /** Index du coin tenu par un curseur, ou −1. Partagé entre le rendu et l'édition. */
    public static int grabbed = -1;

    private PolySelection() {
    }

    /** Les coins de la sélection courante, en coordonnées monde (vide s'il n'y en a aucun). */
    public static List<BlockPos> corners() {
        // Another shape set since apply() changes the version, so these corners no longer describe
        // it and are hidden.
        if (kind == null || corners.isEmpty() || !Selection.isComplete() || Selection.shapeVersion() != shapeVersion) {
            return List.of();
        }
        BlockPos min = Selection.min();
        int dx = min.getX() - appliedMin.getX(), dy = min.getY() - appliedMin.getY(), dz = min.getZ() - appliedMin.getZ();
        // When unmoved, the stored list itself is returned, so callers that rebuild corners must
        // copy it first.
        if (dx == 0 && dy == 0 && dz == 0) return corners;
        // Example: min moved from (0,64,0) to (10,64,−5) shifts every corner by (10,0,−5).
        return corners.stream().map(p -> p.offset(dx, dy, dz)).toList();
    }

    /** La forme éditée, ou {@code null} s'il n'y a aucun coin. */
    public static @Nullable Kind kind() {
        return corners().isEmpty() ? null : kind;
    }

    // --- Édition locale ---

    /** Démarre une nouvelle forme du type donné, avec {@code pos} pour premier coin. */
    public static void first(Kind k, BlockPos pos) {
        kind = k;
        grabbed = -1;
        corners.clear();
        corners.add(pos.immutable());
        apply();
    }

    /**
     * Pose un coin ; le premier (ou un changement de mode) démarre une nouvelle forme.
     * {@code pos} est en coordonnées MONDE, comme ce que voit le joueur.
     */
    public static void add(Kind k, BlockPos pos) {
        // A different kind, or stale corners, starts a new shape from this corner.
        List<BlockPos> current = kind == k ? corners() : List.of();
        if (current.isEmpty()) {
            first(k, pos);
            return;
        }
        if (current.contains(pos)) return;
        if (current.size() >= MAX_CORNERS) {
            ToolSlot.overlay("§eSélection : " + MAX_CORNERS + " coins au plus.");
            return;
        }
        // Copy before clear, since current may be the corners list itself. This also rebases the
        // stored corners to the world positions the player sees.
        List<BlockPos> moved = new ArrayList<>(current);
        corners.clear();
        corners.addAll(moved);
        appliedMin = Selection.min();
        corners.add(pos.immutable());
        // apply() leaves the Selection untouched when it refuses, so only the new corner is
        // dropped.
        if (!apply()) corners.removeLast();
    }

    /** Le coin tenu par un curseur, ou {@code null}. */
    public static @Nullable BlockPos selectedCorner() {
        List<BlockPos> c = corners();
        return grabbed >= 0 && grabbed < c.size() ? c.get(grabbed) : null;
    }

    /** Déplace le coin tenu du décalage donné. */
    public static void moveSelected(int dx, int dy, int dz) {
        BlockPos p = selectedCorner();
        if (p != null) moveCorner(grabbed, p.offset(dx, dy, dz));
    }

    /** Index du coin placé sur {@code pos}, ou −1. */
    public static int indexOf(BlockPos pos) {
        return corners().indexOf(pos);
    }

    /**
     * Déplace le coin {@code index} sur {@code pos}. Refusé s'il tombe sur un autre coin ou
     * si la NOUVELLE forme serait impossible (trop grande) : la forme revient alors telle
     * qu'elle était, plutôt que sans le coin.
     */
    public static boolean moveCorner(int index, BlockPos pos) {
        List<BlockPos> current = corners();
        // contains(pos) also refuses moving a corner onto its own position.
        if (index < 0 || index >= current.size() || current.contains(pos)) return false;
        List<BlockPos> moved = new ArrayList<>(current);
        BlockPos old = moved.set(index, pos.immutable());
        corners.clear();
        corners.addAll(moved);
        if (apply()) return true;
        // The previous shape already fit, so this second apply() is expected to succeed.
        corners.set(index, old);
        apply();
        return false;
    }

    /** Retire le dernier coin ; un coin au moins reste toujours. */
    public static void removeLast() {
        List<BlockPos> current = corners();
        if (current.size() < 2) return;
        // Reset, because the grabbed index may point past the shortened list.
        grabbed = -1;
        List<BlockPos> moved = new ArrayList<>(current);
        corners.clear();
        corners.addAll(moved.subList(0, moved.size() - 1));
        apply();
    }

    /** Nombre de coins suivi de la description de la sélection. */
    public static String describe() {
        List<BlockPos> c = corners();
        return c.size() + " coin(s) · " + Selection.describe();
    }

    /**
     * Calcule les blocs de la forme et les pose comme forme de {@link Selection}.
     * Renvoie {@code false} si la forme est trop grande.
     */
    private static boolean apply() {
        LongOpenHashSet set = kind == Kind.POLYGON ? polygon(corners) : convex(corners);
        if (set == null) {
            ToolSlot.overlay("§cForme trop grande (max 2000000 blocs).");
            return false;
        }
        Selection.setShape(set);
        // Recorded after setShape so corners() recognises this shape and measures later moves from
        // its min.
        shapeVersion = Selection.shapeVersion();
        appliedMin = Selection.min();
        return true;
    }

    // --- Calcul de la forme ---

    /**
     * Prisme vertical sur le polygone horizontal : les murs sont JOINTIFS (chaque colonne
     * du périmètre y est) ; l'intérieur s'y ajoute par un test pair/impair, colonne par
     * colonne.
     */
    private static @Nullable LongOpenHashSet polygon(List<BlockPos> pts) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (BlockPos p : pts) {
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxZ = Math.max(maxZ, p.getZ());
        }

        LongOpenHashSet columns = new LongOpenHashSet();
        int n = pts.size();
        for (int i = 0; i < n; i++) {
            // The modulo closes the outline with the last-to-first edge. One corner gives a single
            // column; two trace the same segment twice.
            BlockPos a = pts.get(i), b = pts.get((i + 1) % n);
            // Stepping along the longer of |dx| and |dz| leaves no gaps. From (0,0) to (4,2):
            // steps = 4, t grows by 0.25, z rounds to 0,1,1,2,2. Y is ignored and stays 0 in the
            // packed long.
            int steps = Math.max(Math.abs(b.getX() - a.getX()), Math.abs(b.getZ() - a.getZ()));
            for (int s = 0; s <= steps; s++) {
                double t = steps == 0 ? 0 : (double) s / steps;
                columns.add(BlockPos.asLong(
                        (int) Math.round(a.getX() + (b.getX() - a.getX()) * t), 0,
                        (int) Math.round(a.getZ() + (b.getZ() - a.getZ()) * t)));
            }
        }
        // The interior needs three corners; with fewer the outline is the whole shape.
        if (n >= 3) for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (insidePolygon(pts, x, z)) columns.add(BlockPos.asLong(x, 0, z));
            }
        }

        long height = maxY - minY + 1;
        // The product is a long and is checked before allocating: 1000 columns × 2001 high =
        // 2,001,000 exceeds the cap.
        if (columns.size() * height > MAX_BLOCKS) return null;
        LongOpenHashSet set = new LongOpenHashSet((int) (columns.size() * height));
        Iterator<Long> iterator = columns.iterator();
        while (iterator.hasNext()) {
            long c = iterator.next();
            for (int y = minY; y <= maxY; y++) set.add(BlockPos.asLong(BlockPos.getX(c), y, BlockPos.getZ(c)));
        }
        return set;
    }

    /** Le point (x, z) est-il dans le polygone horizontal ? (pair/impair, rayon vers +X) */
    private static boolean insidePolygon(List<BlockPos> pts, double x, double z) {
        boolean inside = false;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            BlockPos a = pts.get(i), b = pts.get(j);
            // Half-open test: a vertex on the ray counts for one edge only. Edges with equal z
            // never pass, so the division never sees zero.
            if ((a.getZ() > z) != (b.getZ() > z)
                    && x < (b.getX() - a.getX()) * (z - a.getZ()) / (double) (b.getZ() - a.getZ()) + a.getX()) {
                inside = !inside;
            }
        }
        return inside;
    }

    private record Plane(double nx, double ny, double nz, double d) {}

    /**
     * Enveloppe convexe par intersection de demi-espaces : on essaie tous les plans
     * passant par trois coins et on retient ceux qui laissent tous les coins d'un côté,
     * puis on remplit, colonne par colonne, dans la boîte englobante.
     * Plate ou alignée : des plans supplémentaires bornent la forme dans son plan ou
     * autour de sa droite.
     */
    private static @Nullable LongOpenHashSet convex(List<BlockPos> pts) {
        List<Vec3> v = pts.stream().map(p -> new Vec3(p.getX(), p.getY(), p.getZ())).toList();
        List<Plane> planes = planes(v);

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : pts) {
            minX = Math.min(minX, p.getX());
            maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY());
            maxY = Math.max(maxY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxZ = Math.max(maxZ, p.getZ());
        }

        LongOpenHashSet set = new LongOpenHashSet();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            // Vu depuis la colonne (x, z), l'enveloppe est l'intervalle des y où tous les
            // plans tiennent, tolérance comprise.
            double lo = minY, hi = maxY;
            for (Plane p : planes) {
                // The constraint n·p ≤ d + tolerance, rearranged to ny·y ≤ c for this column.
                double c = p.d + tolerance(p) - p.nx * x - p.nz * z;
                // With no y term the whole column is in or out; c < 0 empties it by making lo >
                // hi.
                if (Math.abs(p.ny) < EPS) {
                    if (c < 0) {
                        lo = 1;
                        hi = 0;
                        break;
                    }
                } else if (p.ny > 0) {
                    hi = Math.min(hi, c / p.ny);
                } else {
                    // Dividing by a negative ny turns the bound into a lower one.
                    lo = Math.max(lo, c / p.ny);
                }
            }
            // EPS keeps a bound that lands exactly on an integer from being lost to rounding.
            for (int y = (int) Math.ceil(lo - EPS); y <= Math.floor(hi + EPS); y++) {
                set.add(BlockPos.asLong(x, y, z));
                // Checked per block so the set stops growing as soon as the cap is passed.
                if (set.size() > MAX_BLOCKS) return null;
            }
        }
        return set;
    }

    /**
     * Marge d'une contrainte, dans l'unité du plan : un demi-bloc le long de la plus
     * forte composante de la normale, plus {@link #EPS} pour les arrondis.
     */
    private static double tolerance(Plane p) {
        // Example: normal (1,0,0) with d = 5 accepts x ≤ 5.5, so block 5 is in and 6 is out.
        return 0.5 * Math.max(Math.abs(p.nx), Math.max(Math.abs(p.ny), Math.abs(p.nz))) + EPS;
    }

    private static List<Plane> planes(List<Vec3> v) {
        List<Plane> planes = new ArrayList<>();
        // The six bounding-box planes always come first; a single corner stops with them.
        for (Vec3 axis : new Vec3[] {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)}) {
            support(planes, v, axis);
            support(planes, v, axis.scale(-1));
        }
        int n = v.size();
        if (n < 2) return planes;
        Vec3 flat = null;
        // line stays true when no triple yields a normal, which includes exactly two corners.
        boolean solid = false, line = true;
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) for (int k = j + 1; k < n; k++) {
            Vec3 normal = v.get(j).subtract(v.get(i)).cross(v.get(k).subtract(v.get(i)));
            // Collinear triple. Corners are integers, so a non-zero cross product has squared
            // length at least 1.
            if (normal.lengthSqr() < EPS) continue;
            line = false;
            normal = normal.normalize();
            double d = normal.dot(v.get(i));
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (Vec3 p : v) {
                double s = normal.dot(p) - d;
                min = Math.min(min, s);
                max = Math.max(max, s);
            }
            // Every corner lies on this plane, so the shape is flat so far.
            if (max - min < EPS) {
                flat = normal;
            } else {
                solid = true;
            }
            // Kept only as a face with all corners on one side, oriented so the inside is n·p ≤ d.
            // A plane that cuts through the corners is skipped.
            if (max < EPS) addPlane(planes, normal, d);
            else if (min > -EPS) addPlane(planes, normal.scale(-1), -d);
        }
        // A non-flat triple means the faces already enclose the volume.
        if (solid) return planes;
        // Plate : le volume se réduit à sa surface dans le plan, il faut ses contours.
        if (flat != null) {
            // Both sides of the plane hold the fill to it, within the tolerance.
            support(planes, v, flat);
            support(planes, v, flat.scale(-1));
            for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) {
                // In-plane direction across the pair. It is kept when all corners fall on one
                // side, i.e. the pair is an outline edge.
                Vec3 side = v.get(j).subtract(v.get(i)).cross(flat);
                if (side.lengthSqr() < EPS) continue;
                side = side.normalize();
                double d = side.dot(v.get(i));
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                for (Vec3 p : v) {
                    double s = side.dot(p) - d;
                    min = Math.min(min, s);
                    max = Math.max(max, s);
                }
                if (max < EPS) addPlane(planes, side, d);
                else if (min > -EPS) addPlane(planes, side.scale(-1), -d);
            }
        } else if (line) {
            // Alignés : l'enveloppe est bornée autour de ce segment.
            Vec3 u = null;
            // Direction to the first corner distinct from the first one. It stays null only if all
            // corners coincide, leaving the box alone.
            for (int i = 1; i < n && u == null; i++) {
                if (v.get(i).distanceToSqr(v.get(0)) > EPS) u = v.get(i).subtract(v.get(0)).normalize();
            }
            if (u != null) {
                support(planes, v, u);
                support(planes, v, u.scale(-1));
                for (Vec3 axis : new Vec3[] {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)}) {
                    // Sides across the line. An axis parallel to u gives a zero cross product and
                    // is skipped.
                    Vec3 side = u.cross(axis);
                    if (side.lengthSqr() < EPS) continue;
                    side = side.normalize();
                    support(planes, v, side);
                    support(planes, v, side.scale(-1));
                }
            }
        }
        return planes;
    }

    private static void support(List<Plane> planes, List<Vec3> v, Vec3 n) {
        n = n.normalize();
        double max = -Double.MAX_VALUE;
        // The plane goes through the corner farthest along n, so every corner satisfies n·p ≤ max.
        for (Vec3 p : v) max = Math.max(max, n.dot(p));
        addPlane(planes, n, max);
    }

    private static void addPlane(List<Plane> planes, Vec3 n, double d) {
        // The same face comes from several triples; four coplanar corners give it four times.
        // Duplicates within EPS are dropped.
        for (Plane p : planes) if (Math.abs(p.nx - n.x) < EPS && Math.abs(p.ny - n.y) < EPS && Math.abs(p.nz - n.z) < EPS && Math.abs(p.d - d) < EPS) return;
        planes.add(new Plane(n.x, n.y, n.z, d));
    }

    // --- Rendu ---

    /** Coins et forme, rendus à travers les murs. */
    public static void render(int hovered) {
        List<BlockPos> c = corners();
        if (c.isEmpty()) return;
        for (int i = 0; i < c.size(); i++) {
            if (i == hovered) {
                // Inflated so the fill sits just outside the block and its outline.
                Gizmos.cuboid(new AABB(c.get(i)).inflate(0.05), GizmoStyle.fill(HOVER_FILL)).setAlwaysOnTop();
            }
            int color = i == grabbed || i == hovered ? GRABBED : CORNER;
            Gizmos.cuboid(c.get(i), 0.02F, GizmoStyle.stroke(color, i == hovered ? 4 : 3)).setAlwaysOnTop();
        }
        if (c.size() < 2) return;

        if (kind == Kind.POLYGON) {
            // Le contour, en bas et en haut, suffit à lire la forme.
            double lo = Selection.min().getY(), hi = Selection.max().getY() + 1;
            for (int i = 0; i < c.size(); i++) {
                BlockPos a = c.get(i), b = c.get((i + 1) % c.size());
                for (double y : new double[] {lo, hi}) {
                    Gizmos.line(new Vec3(a.getX() + 0.5, y, a.getZ() + 0.5), new Vec3(b.getX() + 0.5, y, b.getZ() + 0.5), EDGE, 2)
                            .setAlwaysOnTop();
                }
            }
        } else if (c.size() <= 12) {
            // Convexe : un trait entre chaque paire de coins, tant qu'ils restent peu nombreux.
            for (int i = 0; i < c.size(); i++) for (int j = i + 1; j < c.size(); j++) {
                // 12 corners give 66 lines; 32 would give 496.
                Gizmos.line(Vec3.atCenterOf(c.get(i)), Vec3.atCenterOf(c.get(j)), EDGE, 1.5F).setAlwaysOnTop();
            }
        }
    }
}
