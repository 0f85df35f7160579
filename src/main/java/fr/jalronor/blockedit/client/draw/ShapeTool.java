package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.brush.Brush;
import fr.jalronor.blockedit.client.editor.EditorPalette;
import fr.jalronor.blockedit.client.editor.EditorTools;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Générateur de formes pleines et creuses. On place le centre, on choisit la forme,
 * on la redimensionne, on l'oriente, puis on confirme (Entrée) ou on annule (Échap).
 */
public final class ShapeTool {

    /**
     * Each label is the display name used in the status line and in the history entry created by
     * confirm.
     */
    public enum Kind {
        SPHERE("Sphère"),
        DOME("Dôme"),
        CUBOID("Cuboïde"),
        CYLINDER("Cylindre"),
        CONE("Cône"),
        PYRAMID("Pyramide"),
        TORUS("Tore"),
        OCTAHEDRON("Octaèdre"),
        PRISM("Prisme"),
        HELIX("Hélice");

        public final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    /** Dimension maximale d'une forme, prévention du volume. */
    public static final int SIZE_MAX = 384;

    /**
     * Shape settings are static and shared across sessions; Snapshot copies them when a shape is
     * applied, and load/save persist them.
     */
    public static Kind kind = Kind.SPHERE;
    public static int sizeX = 9;
    public static int sizeY = 9;
    public static int sizeZ = 9;
    /** Orientation : rotation sur le plan horizontal, en degrés. */
    public static int yaw;
    /** Inclinaison avant-arrière, en degrés. */
    public static int pitch;
    /** Roulis, en degrés. */
    public static int roll;
    /** Épaisseur de la coque ; 0 = forme pleine. */
    public static int hollow;
    /** Épaisseur du tube, pour le tore et l'hélice (en blocs). */
    public static int tube = 2;
    /** Nombre de côtés, pour le prisme. */
    public static int sides = 6;
    /** Côtés de la base de la pyramide (4 = carrée classique). */
    public static int pyramidSides = 4;
    /** Coque ouverte à la base (formes à base, cf. {@link #hasBase}). */
    public static boolean openBase;
    /** Nombre de tours de l'hélice. */
    public static int turns = 3;
    /** Teintes du groupe actif selon leur orientation face au soleil. */
    public static boolean autoshade;
    /** Groupe de teintes forcé, ou {@code null} pour le groupe actif du panneau. */
    public static @Nullable String shadeGroup;

    /** Portée (en blocs) du lancer de rayon pour les ombres de l'autoshade. */
    private static final int SHADOW_RANGE = 48;
    /** Fraction de lumière diffuse conservée par une face à l'ombre. */
    private static final double SHADOW = 0.35;

    private static final Direction[] DIRECTIONS = Direction.values();
    private static final int FRAME = 0xFF40FF80;

    /** Position du centre de la forme ; {@code null} si rien n'est en cours. */
    private static @Nullable BlockPos center;
    /**
     * The linked map keeps the X, then Y, then Z order of positions, because fill results are
     * added in that order.
     */
    private static final Long2ObjectLinkedOpenHashMap<BlockState> blocks = new Long2ObjectLinkedOpenHashMap<>();
    /** Empreinte des entrées décrivant {@code blocks}. */
    private static long blocksKey;
    /** Positions de la forme, mises en cache sur {@link #positionsKey}. */
    private static LongArrayList positions = new LongArrayList();
    /**
     * The value 0 means "not computed": cancel and reopen reset keys to 0 so the next update
     * rebuilds everything.
     */
    private static long positionsKey;
    /** Teinte de chaque position, mise en cache sur {@link #shadedKey}. */
    private static final Long2ObjectOpenHashMap<BlockState> shaded = new Long2ObjectOpenHashMap<>();
    private static long shadedKey;

    /** Forme en cours d'une session rouverte, pour l'effacer si elle est jetée sans avoir été modifiée. */
    private static @Nullable Snapshot reopened;

    /**
     * Réglages de la forme au moment de son application, pour rouvrir la session depuis l'historique.
     */
    private static final class Snapshot implements HistoryLog.Reopen {
        /**
         * Field initialisers read the statics when the Snapshot is constructed, so confirm must
         * create it after update and before cancel.
         */
        private final BlockPos center = ShapeTool.center;
        private final Kind kind = ShapeTool.kind;
        private final int sizeX = ShapeTool.sizeX;
        private final int sizeY = ShapeTool.sizeY;
        private final int sizeZ = ShapeTool.sizeZ;
        private final int yaw = ShapeTool.yaw;
        private final int pitch = ShapeTool.pitch;
        private final int roll = ShapeTool.roll;
        private final int hollow = ShapeTool.hollow;
        private final int tube = ShapeTool.tube;
        private final int sides = ShapeTool.sides;
        private final int turns = ShapeTool.turns;
        private final int pyramidSides = ShapeTool.pyramidSides;
        private final boolean openBase = ShapeTool.openBase;
        private final boolean autoshade = ShapeTool.autoshade;
        private final @Nullable String shadeGroup = ShapeTool.shadeGroup;
        private final DrawFill.State fill = DrawFill.State.capture();

        @Override
        public void reopen() {
            ShapeTool.center = center;
            ShapeTool.kind = kind;
            ShapeTool.sizeX = sizeX;
            ShapeTool.sizeY = sizeY;
            ShapeTool.sizeZ = sizeZ;
            ShapeTool.yaw = yaw;
            ShapeTool.pitch = pitch;
            ShapeTool.roll = roll;
            ShapeTool.hollow = hollow;
            ShapeTool.tube = tube;
            ShapeTool.sides = sides;
            ShapeTool.pyramidSides = pyramidSides;
            ShapeTool.openBase = openBase;
            ShapeTool.turns = turns;
            ShapeTool.autoshade = autoshade;
            ShapeTool.shadeGroup = shadeGroup;
            fill.restore();
            // Clearing the key forces update to rebuild the preview from the restored settings on
            // the next frame.
            blocksKey = 0;
            // This marks the session as unmodified; cancel clears it, so a later close only
            // discards a session that was never cancelled or applied.
            ShapeTool.reopened = this;
            EditorTools.tool = EditorTools.Tool.SHAPE;
        }

        @Override
        public void close() {
            // Fermée sans avoir été modifiée : la forme rouverte est abandonnée.
            if (ShapeTool.reopened == this) {
                ShapeTool.cancel();
            }
        }
    }

    private ShapeTool() {}

    /** Vrai tant qu'un centre a été posé et que la forme n'est pas validée. */
    public static boolean isPending() {
        return center != null;
    }

    /**
     * Centre la forme contre la face visée.
     */
    public static void click(@Nullable BlockHitResult hit) {
        if (hit == null) {
            return;
        }
        // The center is placed in the block just outside the face that was hit, not in the block
        // that was hit.
        center = hit.getBlockPos().relative(hit.getDirection());
    }

    /** Place le centre à une position précise. */
    public static void placeAt(BlockPos pos) {
        // The position is copied with immutable() so that a mutable position changed later by the
        // caller cannot move the shape.
        center = pos.immutable();
    }

    /** Déplace le centre de la forme en cours. */
    public static void move(int dx, int dy, int dz) {
        if (center != null) {
            center = center.offset(dx, dy, dz);
            reopened = null;
        }
    }

    /** Fait pivoter la forme sur l'horizontal, par pas de 15°. */
    public static void rotate(int steps) {
        // floorMod keeps yaw in 0..359 for negative steps too; for example, yaw 0 with steps = -1
        // gives 345.
        yaw = Math.floorMod(yaw + 15 * steps, 360);
        reopened = null;
    }

    /**
     * Fait tourner la forme d'un angle autour d'un axe monde, puis reconstitue
     * yaw, pitch et roll depuis la matrice d'orientation obtenue.
     */
    public static void rotate(Direction.Axis axis, double degrees) {
        double a = Math.toRadians(degrees);
        double c = Math.cos(a);
        double s = Math.sin(a);
        double[][] r = switch (axis) {
            case X -> new double[][] {{1, 0, 0}, {0, c, -s}, {0, s, c}};
            case Y -> new double[][] {{c, 0, -s}, {0, 1, 0}, {s, 0, c}};
            case Z -> new double[][] {{c, -s, 0}, {s, c, 0}, {0, 0, 1}};
        };
        // The world-axis rotation is applied on the left of the current orientation, so it turns
        // the shape around a fixed world axis.
        double[][] m = mul(r, rotation());
        // For R = Ry·Rx·Rz, m[1][2] equals -sin(pitch). The clamp stops rounding error from
        // pushing the value past ±1, where asin would return NaN.
        double p = Math.asin(Math.clamp(-m[1][2], -1, 1));
        double y, z;
        // Near ±90° of pitch, yaw and roll turn about the same axis. Roll is set to 0 and all of
        // the turn goes into yaw.
        if (Math.abs(m[1][2]) < 0.9999) {
            y = Math.atan2(m[0][2], m[2][2]);
            z = Math.atan2(m[1][0], m[1][1]);
        } else { // Blocage de cardan : le roulis est absorbé par le lacet.
            y = Math.atan2(-m[2][0], m[0][0]);
            z = 0;
        }
        // Angles are stored as whole degrees in 0..359, the same range that load accepts.
        yaw = Math.floorMod((int) Math.round(Math.toDegrees(y)), 360);
        pitch = Math.floorMod((int) Math.round(Math.toDegrees(p)), 360);
        roll = Math.floorMod((int) Math.round(Math.toDegrees(z)), 360);
        reopened = null;
    }

    /**
     * Modifie une dimension de la boîte, selon l'axe monde demandé.
     */
    public static void resize(Direction.Axis axis, int delta) {
        // La dimension la plus "alignée" avec l'axe demandé, dans le repère local.
        double[] row = rotation()[axis.ordinal()];
        // Row axis.ordinal() of R holds the world-axis component of each local axis. Ties keep the
        // lower local index because the comparison is strict. Example: at yaw 90 the world-X row
        // is [0, 0, 1], so sizeZ changes.
        int local = 0;
        for (int j = 1; j < 3; j++) {
            if (Math.abs(row[j]) > Math.abs(row[local])) {
                local = j;
            }
        }
        // Each size stays within 1..SIZE_MAX, the same bounds that load uses.
        switch (local) {
            case 0 -> sizeX = Math.clamp(sizeX + delta, 1, SIZE_MAX);
            case 1 -> sizeY = Math.clamp(sizeY + delta, 1, SIZE_MAX);
            default -> sizeZ = Math.clamp(sizeZ + delta, 1, SIZE_MAX);
        }
        reopened = null;
    }

    /** Dimensions et orientation à leurs valeurs par défaut (la forme, elle, est conservée). */
    public static void resetTransform() {
        yaw = pitch = roll = 0;
        sizeX = sizeY = sizeZ = 9;
        reopened = null;
    }

    /** Applique la forme en cours, puis la referme si l'application a réussi. */
    public static void confirm() {
        // Nothing is pending, so there is nothing to apply.
        if (center == null) {
            return;
        }
        if (autoshade && shadeGroup().blocks.size() < 2) {
            ToolSlot.overlay("§eAutoshade : au moins 2 teintes dans le groupe de Palette");
            return;
        }
        // The preview may be stale because update normally runs only from renderWorld, so it is
        // rebuilt here before applying.
        update(); // blocks contient la version finale.
        if (DrawFill.apply(blocks, "Forme " + kind.label, new Snapshot())) {
            // The session is closed only when apply reports success; on failure the shape stays
            // open.
            cancel();
        }
    }

    /** Annule la forme en cours et vide les caches. */
    public static void cancel() {
        center = null;
        reopened = null;
        blocks.clear();
        blocksKey = 0;
        positions = new LongArrayList();
        positionsKey = 0;
        shaded.clear();
        shadedKey = 0;
    }

    public static int count() {
        return blocks.size();
    }

    // --- Géométrie -------------------------------------------------------------

    /**
     * Centre de la boîte en coordonnées monde ; au coin d'un bloc pour les tailles paires.
     */
    private static double[] origin() {
        // The caller must have checked that center is not null. Integer and real halves combine
        // like this: size 9 gives c + 0.5 (the block centre) and size 8 gives c (the block
        // corner).
        BlockPos c = center;
        return new double[] {
                c.getX() - sizeX / 2 + sizeX / 2.0,
                c.getY() - sizeY / 2 + sizeY / 2.0,
                c.getZ() - sizeZ / 2 + sizeZ / 2.0 };
    }

    /**
     * Matrice R(yaw Y)·R(pitch X)·R(roll Z) : passe du repère local (la forme
     * axisymétrique à la verticale) au repère monde.
     */
    private static double[][] rotation() {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        double r = Math.toRadians(roll);
        double[][] ry = {{Math.cos(y), 0, Math.sin(y)}, {0, 1, 0}, {-Math.sin(y), 0, Math.cos(y)}};
        double[][] rx = {{1, 0, 0}, {0, Math.cos(p), -Math.sin(p)}, {0, Math.sin(p), Math.cos(p)}};
        double[][] rz = {{Math.cos(r), -Math.sin(r), 0}, {Math.sin(r), Math.cos(r), 0}, {0, 0, 1}};
        return mul(ry, mul(rx, rz));
    }

    private static double[][] mul(double[][] a, double[][] b) {
        double[][] m = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    m[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return m;
    }

    /**
     * Boîte englobante en coordonnées monde (intervalle semi-ouvert).
     */
    public static AABB box() {
        double[] o = origin();
        double[][] m = rotation();
        double hx = sizeX / 2.0;
        double hy = sizeY / 2.0;
        double hz = sizeZ / 2.0;
        // The half-extent along each world axis is the sum of |R| times the local half-sizes,
        // which is the projection of the rotated box. It is then widened to whole blocks.
        double ex = Math.abs(m[0][0]) * hx + Math.abs(m[0][1]) * hy + Math.abs(m[0][2]) * hz;
        double ey = Math.abs(m[1][0]) * hx + Math.abs(m[1][1]) * hy + Math.abs(m[1][2]) * hz;
        double ez = Math.abs(m[2][0]) * hx + Math.abs(m[2][1]) * hy + Math.abs(m[2][2]) * hz;
        return new AABB(
                Math.floor(o[0] - ex), Math.floor(o[1] - ey), Math.floor(o[2] - ez),
                Math.ceil(o[0] + ex), Math.ceil(o[1] + ey), Math.ceil(o[2] + ez));
    }

    /**
     * Appartenance d'un point au corps plein de la forme, en repère local
     * (origine = centre, axe vertical Y).
     */
    private static boolean inside(double x, double y, double z) {
        double a = sizeX / 2.0;
        double b = sizeY / 2.0;
        double c = sizeZ / 2.0;
        // Points outside the local box are rejected before any shape test, so every kind stays
        // inside sizeX, sizeY and sizeZ.
        if (Math.abs(x) > a || Math.abs(y) > b || Math.abs(z) > c) {
            return false;
        }
        double nx = x / a;
        double ny = y / b;
        double nz = z / c;
        return switch (kind) {
            case SPHERE -> nx * nx + ny * ny + nz * nz <= 1;
            case DOME -> {
                // Mapping y from [-b, b] onto [0, 1] gives a half-ellipsoid with its flat base at
                // y = -b and a full height of 2b.
                double dy = (ny + 1) / 2;
                yield nx * nx + dy * dy + nz * nz <= 1;
            }
            case CUBOID -> true;
            case CYLINDER -> nx * nx + nz * nz <= 1;
            case CONE -> {
                // The radius is 1 at the base (ny = -1) and 0 at the tip.
                double r = (1 - ny) / 2; // le cône se rétrécit jusqu'au sommet (y = +b)
                yield nx * nx + nz * nz <= r * r;
            }
            case PYRAMID -> {
                double r = (1 - ny) / 2;
                // Four sides use an axis-aligned square. polygon(..., 4) would place its vertices
                // on the axes and give a diamond.
                yield pyramidSides == 4
                        ? Math.max(Math.abs(nx), Math.abs(nz)) <= r
                        : polygon(nx, nz, pyramidSides) <= r;
            }
            case TORUS -> {
                // Tube d'épaisseur t autour d'un anneau horizontal, étiré selon y.
                double t = Math.min(tube, a);
                double ring = a - t; // écart entre le centre du tube et l'axe
                // z is scaled by a/c so the ring follows an ellipse when sizeZ differs from sizeX.
                double rho = Math.hypot(x, z * a / c);
                double u = (rho - ring) / t;
                double v = y / b;
                yield u * u + v * v <= 1;
            }
            case OCTAHEDRON -> Math.abs(nx) + Math.abs(ny) + Math.abs(nz) <= 1;
            case PRISM -> polygon(nx, nz, sides) <= 1;
            case HELIX -> {
                double t = Math.min(tube, a);
                double ring = a - t;
                double rho = Math.hypot(x, z * a / c);
                // Vertical rise per turn: the tube centre climbs from -b + t to b - t, and the 0.5
                // floor keeps the rise positive when b ≤ t. turns must be at least 1. Example: b =
                // 4.5, t = 2, 3 turns gives about 1.667 per turn.
                double pitchLen = 2 * Math.max(0.5, b - t) / turns;
                // turn is the fraction of a full revolution, in 0..1, at this angle around the
                // axis.
                double turn = (Math.atan2(z, x) + Math.PI) / (2 * Math.PI);
                // The estimated turn index is clamped to an existing turn. Its neighbours are
                // checked as well, because rounding near the seam at the start of a revolution can
                // pick the wrong turn.
                double k = Math.round((y + b - t) / pitchLen - turn);
                k = Math.clamp(k, 0, turns - 1);
                // On ne garde que le tronçon de spire le plus proche, dans son voisinage.
                double best = Double.MAX_VALUE;
                for (double kk = k - 1; kk <= k + 1; kk++) {
                    if (kk < 0 || kk >= turns) {
                        continue;
                    }
                    double yk = -b + t + pitchLen * (kk + turn);
                    best = Math.min(best, Math.abs(y - yk));
                }
                double d = rho - ring;
                yield d * d + best * best <= t * t;
            }
        };
    }

    /** Vrai si la forme a une base plane à y = -b, qui peut être laissée ouverte. */
    public static boolean hasBase(Kind k) {
        return switch (k) {
            // The kinds listed here are the ones whose body has a flat face at y = -b.
            case DOME, CUBOID, CYLINDER, CONE, PYRAMID, PRISM -> true;
            default -> false;
        };
    }

    /**
     * Distance au centre (normalisée par l'apothème) d'un prisme régulier.
     */
    private static double polygon(double nx, double nz, int n) {
        // The vertices lie on the unit circle at angles k·2π/n. Dividing by the apothem cos(π/n)
        // gives 1 on the edges and less than 1 inside.
        double sector = 2 * Math.PI / n;
        // Adding 2π keeps negative atan2 results positive before %. t = 0 points at the middle of
        // the sector, along the edge normal.
        double t = (Math.atan2(nz, nx) + 2 * Math.PI) % sector - sector / 2;
        return Math.hypot(nx, nz) * Math.cos(t) / Math.cos(Math.PI / n);
    }

    // --- Aperçu ----------------------------------------------------------------

    /** Recalcule la forme si ses données ont changé. */
    private static void update() {
        if (center == null) {
            return;
        }
        // Les teintes entrent dans le hachage : l'aperçu est régénéré si le groupe change.
        List<BlockState> shades = autoshade ? List.copyOf(shadeGroup().blocks) : List.of();
        // The sun angles are part of the hash only with autoshade, so moving the sun does not
        // rebuild unshaded shapes.
        long shapeKey = Objects.hash(
                center, kind, sizeX, sizeY, sizeZ, yaw, pitch, roll, hollow,
                tube, sides, turns, pyramidSides, openBase, shades,
                autoshade ? Brush.sunAzimuth : 0, autoshade ? Brush.sunElevation : 0);
        // This outer key adds the fill settings, the level and the current second. The fill is
        // redone at least once a second, while geometry is recomputed only when shapeKey changes.
        long key = Objects.hash(
                shapeKey, DrawFill.hash(), Minecraft.getInstance().level,
                System.currentTimeMillis() / 1000); // recalcul au moins une fois par seconde
        if (key == blocksKey) {
            return;
        }
        blocksKey = key;
        AABB box = box();
        if (shapeKey != positionsKey) {
            positionsKey = shapeKey;
            positions = positions(box);
        }
        // The fill is recomputed from the positions whenever the outer key changes, even when the
        // geometry is reused.
        blocks.clear();
        blocks.putAll(DrawFill.fill(positions));

        // Shading needs at least two shades; otherwise the plain fill is kept.
        if (shades.size() < 2) {
            return;
        }
        if (shapeKey != shadedKey) {
            shadedKey = shapeKey;
            shade(positions, shades, box);
        }
        // Shading replaces the filled state only for positions that have a shade; any other
        // position keeps its fill value.
        for (Long2ObjectMap.Entry<BlockState> e : blocks.long2ObjectEntrySet()) {
            BlockState s = shaded.get(e.getLongKey());
            if (s != null) {
                e.setValue(s);
            }
        }
    }

    /** Positions de la forme dans {@code box}, calculées en parallèle par tranches de X. */
    private static LongArrayList positions(AABB box) {
        double[] o = origin();
        double[][] m = rotation();
        // hollow is copied into a local so that every parallel slice uses one consistent value.
        int h = hollow;
        int x0 = (int) box.minX;
        // An open base applies only to kinds that have a base.
        boolean open = openBase && hasBase(kind);

        // Each X slice builds its own list, so no list is shared between threads. toList keeps the
        // order of i, so the result is the same on every run.
        List<LongArrayList> slices = IntStream.range(0, (int) (box.maxX - box.minX))
                                                .parallel()
                                                .mapToObj(i ->
                                                        {
                                                            LongArrayList slice = new LongArrayList();
                                                            int x = x0 + i;
                                                            for (int y = (int) box.minY; y < box.maxY; y++) {
                                                                for (int z = (int) box.minZ; z < box.maxZ; z++) {
                                                                    double wx = x + 0.5 - o[0];
                                                                    double wy = y + 0.5 - o[1];
                                                                    double wz = z + 0.5 - o[2];
                                                                    if (!localInside(m, wx, wy, wz)) {
                                                                        continue;
                                                                    }
                                                                    // A block is kept when the body is solid (h ≤ 0) or
                                                                    // when any point h blocks away along a world axis
                                                                    // falls outside the body. This leaves a shell h
                                                                    // blocks thick.
                                                                    if (h <= 0
                                                                            || !hollowInside(m, wx + h, wy, wz, open)
                                                                            || !hollowInside(m, wx - h, wy, wz, open)
                                                                            || !hollowInside(m, wx, wy + h, wz, open)
                                                                            || !hollowInside(m, wx, wy - h, wz, open)
                                                                            || !hollowInside(m, wx, wy, wz + h, open)
                                                                            || !hollowInside(m, wx, wy, wz - h, open)) {
                                                                        slice.add(BlockPos.asLong(x, y, z));
                                                                    }
                                                                }
                                                            }
                                                            return slice;
                                                        })
                                                .toList();

        // Concaténées dans l'ordre X, chaque tranche étant déjà en ordre Y-Z.
        LongArrayList all = new LongArrayList(slices.stream().mapToInt(LongArrayList::size).sum());
        for (LongArrayList slice : slices) {
            all.addAll(slice);
        }
        return all;
    }

    /**
     * Le groupe de palette dont les teintes servent à l'autoshade.
     */
    public static EditorPalette.Group shadeGroup() {
        if (shadeGroup != null) {
            for (EditorPalette.Group g : EditorPalette.groups()) {
                if (g.name.equals(shadeGroup)) {
                    return g;
                }
            }
        }
        return EditorPalette.current();
    }

    /** Choisit une teinte par bloc selon l'exposition au soleil de sa face découverte la plus éclairée,
     * ombres portées comprises. */
    private static void shade(LongArrayList positions, List<BlockState> shades, AABB box) {
        shaded.clear();
        // Only blocks of the shape count as cover or as shadow casters; the world is ignored.
        LongOpenHashSet solid = new LongOpenHashSet(positions);
        double az = Math.toRadians(Brush.sunAzimuth);
        double el = Math.toRadians(Brush.sunElevation);
        // The sun direction is a unit vector. Example: elevation 90° gives (0, 1, 0), straight up.
        double sx = -Math.sin(az) * Math.cos(el);
        double sy = Math.sin(el);
        double sz = Math.cos(az) * Math.cos(el);
        int last = shades.size() - 1;

        for (long p : positions) {
            int x = BlockPos.getX(p);
            int y = BlockPos.getY(p);
            int z = BlockPos.getZ(p);
            // Starting at -1 means the first uncovered face is taken even when its exposure is 0.
            double light = -1; // exposition de la plus éclairée des faces découvertes
            Direction lit = null;
            for (Direction d : DIRECTIONS) {
                if (solid.contains(BlockPos.asLong(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()))) {
                    continue; // face couverte par un bloc voisin
                }
                double dot = Math.max(
                        0, d.getStepX() * sx + d.getStepY() * sy + d.getStepZ() * sz);
                if (dot > light) {
                    light = dot;
                    lit = d;
                }
            }
            // Fully enclosed blocks get the last shade. Shades run from lightest (index 0) to
            // darkest.
            if (lit == null) { // bloc intérieur : toutes ses faces sont couvertes
                shaded.put(p, shades.get(last));
                continue;
            }
            // A ray is cast only for faces that the sun reaches.
            if (light > 0 && shadowed(solid, box, x, y, z, lit, sx, sy, sz)) {
                light *= SHADOW;
            }
            light = 0.15 + 0.85 * light; // lumière ambiante minimale
            // Example with 4 shades (last = 3): a shadowed face with dot 1 gives 0.35, then 0.4475
            // after ambient light, so index round(1.6575) = 2.
            shaded.put(p, shades.get(Math.clamp((int) Math.round((1 - light) * last), 0, last)));
        }
    }

    /** La face est-elle à l'ombre d'un autre bloc de la forme, le long du rayon vers le soleil ? */
    private static boolean shadowed(
            LongOpenHashSet solid, AABB box, int x, int y, int z, Direction face, double sx, double sy, double sz) {
        // The ray starts 0.51 outside the face so that its first samples leave the block itself.
        double ox = x + 0.5 + face.getStepX() * 0.51;
        double oy = y + 0.5 + face.getStepY() * 0.51;
        double oz = z + 0.5 + face.getStepZ() * 0.51;
        // The ray advances in half-block steps up to SHADOW_RANGE blocks.
        for (double t = 0.5; t < SHADOW_RANGE; t += 0.5) {
            int cx = (int) Math.floor(ox + sx * t);
            int cy = (int) Math.floor(oy + sy * t);
            int cz = (int) Math.floor(oz + sz * t);
            if (cx == x && cy == y && cz == z) {
                continue;
            }
            // Every solid block lies inside the box, so once the ray leaves the box nothing more
            // can block it.
            if (cx < box.minX || cy < box.minY || cz < box.minZ
                    || cx >= box.maxX || cy >= box.maxY || cz >= box.maxZ) {
                return false;
            }
            if (solid.contains(BlockPos.asLong(cx, cy, cz))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Intérieur de la coque : le corps plein contracté de l'épaisseur. Avec une base
     * ouverte, le vide se prolonge jusque sous la base : pas de plancher à la cavité.
     */
    private static boolean hollowInside(double[][] m, double x, double y, double z, boolean open) {
        // The transpose of R converts world coordinates to local ones, as in localInside.
        double lx = m[0][0] * x + m[1][0] * y + m[2][0] * z;
        double ly = m[0][1] * x + m[1][1] * y + m[2][1] * z;
        double lz = m[0][2] * x + m[1][2] * y + m[2][2] * z;
        double base = -sizeY / 2.0;
        // Points below the base are pulled back inside the body, so the bottom face never counts
        // as surface and the cavity has no floor.
        if (open && ly < base) {
            ly = base + 0.01; // ramené juste au-dessus de la base, dans le corps plein
        }
        return inside(lx, ly, lz);
    }

    private static boolean localInside(double[][] m, double x, double y, double z) {
        // Transposée (rotation orthogonale) : monde -> repère local.
        return inside(
                m[0][0] * x + m[1][0] * y + m[2][0] * z,
                m[0][1] * x + m[1][1] * y + m[2][1] * z,
                m[0][2] * x + m[1][2] * y + m[2][2] * z);
    }

    // --- Rendu -----------------------------------------------------------------

    /** Recalcule l'aperçu si besoin et l'affiche. */
    public static void renderWorld() {
        if (center == null) {
            return;
        }
        update();
        if (!blocks.isEmpty()) {
            // blocksKey identifies the ghost content, so the ghosts are rebuilt only when the
            // preview changes.
            GhostSet ghosts = GhostRenderer.show("shape", blocksKey, BlockPos.ZERO, () -> DrawFill.ghosts(blocks));
            // A preview that is too large is withdrawn; only the frame is drawn.
            if (ghosts.tooLarge()) {
                GhostRenderer.retractLast();
            }
        }
        Gizmos.cuboid(box(), GizmoStyle.stroke(FRAME, 1.5f)).setAlwaysOnTop();
    }

    /** La ligne de statut du panneau latéral. */
    public static String status() {
        return "Forme " + kind.label + " · " + count() + " blocs · Entrée = appliquer · Échap = annuler";
    }

    // --- Configuration persistée ------------------------------------------------

    static void load(Properties p) {
        try {
            // A missing key falls back to SPHERE.
            kind = Kind.valueOf(p.getProperty("shape-kind", "SPHERE"));
        } catch (IllegalArgumentException ignored) {
            // Valeur inconnue : la forme actuelle est conservée.
        }
        // Each value falls back to its default and is bounded to the same ranges used elsewhere in
        // this class.
        sizeX = DrawFill.intProp(p, "shape-size-x", 9, 1, SIZE_MAX);
        sizeY = DrawFill.intProp(p, "shape-size-y", 9, 1, SIZE_MAX);
        sizeZ = DrawFill.intProp(p, "shape-size-z", 9, 1, SIZE_MAX);
        yaw = DrawFill.intProp(p, "shape-yaw", 0, 0, 359);
        pitch = DrawFill.intProp(p, "shape-pitch", 0, 0, 359);
        roll = DrawFill.intProp(p, "shape-roll", 0, 0, 359);
        hollow = DrawFill.intProp(p, "shape-hollow", 0, 0, 16);
        tube = DrawFill.intProp(p, "shape-tube", 2, 1, 32);
        sides = DrawFill.intProp(p, "shape-sides", 6, 3, 16);
        pyramidSides = DrawFill.intProp(p, "shape-pyramid-sides", 4, 3, 16);
        openBase = Boolean.parseBoolean(p.getProperty("shape-open-base", "false"));
        turns = DrawFill.intProp(p, "shape-turns", 3, 1, 32);
        autoshade = Boolean.parseBoolean(p.getProperty("shape-autoshade", "false"));
        // A missing key gives null, which means the active palette group.
        shadeGroup = p.getProperty("shape-shade-group");
    }

    static void save(Properties p) {
        p.setProperty("shape-kind", kind.name());
        p.setProperty("shape-size-x", sizeX + "");
        p.setProperty("shape-size-y", sizeY + "");
        p.setProperty("shape-size-z", sizeZ + "");
        p.setProperty("shape-yaw", yaw + "");
        p.setProperty("shape-pitch", pitch + "");
        p.setProperty("shape-roll", roll + "");
        p.setProperty("shape-hollow", hollow + "");
        p.setProperty("shape-tube", tube + "");
        p.setProperty("shape-sides", sides + "");
        p.setProperty("shape-pyramid-sides", pyramidSides + "");
        p.setProperty("shape-open-base", openBase + "");
        p.setProperty("shape-turns", turns + "");
        p.setProperty("shape-autoshade", autoshade + "");
        if (shadeGroup != null) {
            p.setProperty("shape-shade-group", shadeGroup);
        } else {
            // The key is removed rather than stored empty, so that load reads null back.
            p.remove("shape-shade-group");
        }
    }
}
