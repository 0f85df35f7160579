package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.FreeRotation;
import fr.jalronor.blockedit.client.ops.Transform;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongObjectBiConsumer;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Déformation des blocs sélectionnés : chaque bloc est échantillonné en sous-points, chaque sous-point est
 * déplacé par la déformation et le bloc (tourné si besoin par quart de tour) est posé dans la case atteinte.
 *
 * <p>Cinq modes : <b>Courber</b>, <b>Tordre</b>, <b>Effiler</b> (le long d'un axe de la sélection), une
 * <b>Cage (Lattice)</b> (2 à 5 points de contrôle par axe, glissés au gizmo) et <b>Édition proportionnelle</b>
 * (clic gauche = le bloc devient le centre, on glisse le point au gizmo, le volume autour suit selon le rayon).
 *
 * <p>« Entrée » applique, « Échap » réinitialise les paramètres.
 */
public final class DeformTool {

    public static final int SOURCE_MAX = 200_000;

    public enum Mode {
        BEND("Courber"),
        TWIST("Tordre"),
        TAPER("Effiler"),
        LATTICE("Cage (Lattice)"),
        PROPORTIONAL("Édition proportionnelle");

        public final String label;

        Mode(String t) {
            this.label = t;
        }
    }

    /** Forme de la zone d'influence autour d'un point de l'édition proportionnelle. */
    public enum Falloff {
        SMOOTH("Lisse"),
        LINEAR("Linéaire");

        public final String label;

        Falloff(String t) {
            this.label = t;
        }
    }

    public static Mode mode = Mode.BEND;
    /** Axe le long duquel agissent courber, tordre et effiler. */
    public static Direction.Axis axis = Direction.Axis.Y;
    /** Direction de la courbure. */
    public static Direction toward = Direction.EAST;
    public static int bendAngle = 90; // degrés
    /** Torsion : angle total en degrés. */
    public static int twistAngle = 90;
    public static int taperEnd = 50; // % de l'échelle en bout d'effilage
    /** Cage lattice : nombre de points de contrôle par axe (2..5). */
    public static int latticeN = 3;
    /** Édition proportionnelle : rayon d'influence du point. */
    public static int radius = 8;
    public static Falloff falloff = Falloff.SMOOTH;

    /** Blocs non vides de la sélection, recalculés quand elle change. */
    private static @Nullable Long2ObjectOpenHashMap<BlockState> source;
    private static long sourceKey;
    /** Cage : min/max de la sélection (en coins de blocs). */
    private static Vec3 lo = Vec3.ZERO;
    private static Vec3 hi = Vec3.ZERO;
    /** Points de contrôle (n³, ordre i puis j puis k). */
    private static Vec3 @Nullable [] lattice;
    private static int latticeSize;
    /** Point de cage sélectionné (-1 = aucun). */
    private static int selected = -1;
    /** Édition proportionnelle : bloc centre et déplacement du point. */
    private static @Nullable BlockPos point;
    private static Vec3 offset = Vec3.ZERO;

    /** Résultat calculé pour la clé {@link #resultKey}. */
    private static Long2ObjectLinkedOpenHashMap<BlockState> result = new Long2ObjectLinkedOpenHashMap<>();
    private static long resultKey;
    /**
     * Set on the client thread before the thread starts and cleared on it when the result is
     * installed.
     */
    private static volatile boolean computing;

    private DeformTool() {
    }

    /** Calcule ou met à jour la source depuis la sélection ; vrai s'il y a de quoi déformer. */
    private static boolean source() {
        if (!Selection.isComplete()) {
            source = null;
            return false;
        }
        // Any change to bounds or shape gives a new key and rereads the world.
        long key = Objects.hash(Selection.min(), Selection.max(), Selection.shapeVersion());
        if (source != null && key == sourceKey) {
            return true;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }
        sourceKey = key;
        // Asks for one position more than the cap, so an oversized selection shows up as size >
        // SOURCE_MAX. In that case the map stays empty, isPending is false, and status reports the
        // selection as empty or too large.
        LongOpenHashSet set = Selection.toSet(SOURCE_MAX + 1);
        Long2ObjectOpenHashMap<BlockState> map = new Long2ObjectOpenHashMap<>();
        if (set.size() <= SOURCE_MAX) {
            for (long p : set) {
                BlockPos pos = BlockPos.of(p);
                // Blocks in unloaded chunks are left out, so they are neither moved nor cleared.
                if (!level.isLoaded(pos)) {
                    continue;
                }
                BlockState s = level.getBlockState(pos);
                if (!s.isAir()) {
                    map.put(p, s);
                }
            }
        }
        source = map;
        BlockPos min = Selection.min();
        BlockPos max = Selection.max();
        // Repère de la source = coins de blocs (cases entières), lattice réinitialisé
        lo = Vec3.atLowerCornerOf(min);
        hi = Vec3.atLowerCornerOf(max).add(1, 1, 1);
        // lo and hi may have changed, so the cage, the point and the drag state all restart from
        // rest.
        lattice = null;
        point = null;
        offset = Vec3.ZERO;
        selected = -1;
        return true;
    }

    private static Vec3[] lattice() {
        // Rebuilds when latticeN changes or after a reset. The n - 1 division needs n >= 2, which
        // load keeps within 2..5. For n = 3 and size.x = 10, the X positions are lo, lo + 5 and lo
        // + 10.
        if (lattice == null || latticeSize != latticeN) {
            int n = latticeN;
            latticeSize = n;
            lattice = new Vec3[n * n * n];
            Vec3 size = hi.subtract(lo);
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    for (int k = 0; k < n; k++) {
                        // Index is (i·n + j)·n + k, with i along X, j along Y and k along Z. For n
                        // = 3, (1,2,0) is index 15.
                        lattice[(i * n + j) * n + k] = lo.add(
                                size.x * i / (n - 1), size.y * j / (n - 1), size.z * k / (n - 1));
                    }
                }
            }
            selected = -1;
        }
        return lattice;
    }

    /** Une déformation est en attente (appliquer/annuler utiles). */
    public static boolean isPending() {
        return source != null && !source.isEmpty() && Selection.isComplete() && !identity();
    }

    /** Paramètres à l'identité (rien à appliquer). */
    private static boolean identity() {
        return switch (mode) {
            case BEND -> bendAngle == 0 || toward.getAxis() == axis;
            case TWIST -> twistAngle == 0;
            case TAPER -> taperEnd == 100;
            case PROPORTIONAL -> point == null || offset.lengthSqr() < 1e-9;
            case LATTICE -> {
                Vec3[] l = lattice;
                if (l == null) {
                    yield true;
                }
                int n = latticeSize;
                Vec3 size = hi.subtract(lo);
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) {
                        for (int k = 0; k < n; k++) {
                            Vec3 rest = lo.add(size.x * i / (n - 1), size.y * j / (n - 1),
                                    size.z * k / (n - 1));
                            // Gizmo moves are whole blocks, so any moved point differs by at least
                            // 1 and the 1e-9 tolerance only absorbs rounding.
                            if (l[(i * n + j) * n + k].distanceToSqr(rest) > 1e-9) {
                                yield false;
                            }
                        }
                    }
                }
                yield true;
            }
        };
    }

    /** Clic gauche : saisit un point de la cage (lattice) ou fixe le centre (édition proportionnelle). */
    public static void click(@Nullable BlockHitResult hit, Vec3 eye, Vec3 dir) {
        if (!source()) {
            ToolSlot.overlay("§eDéformation : sélectionnez d'abord des blocs");
            return;
        }
        if (mode == Mode.LATTICE) {
            selected = pick(lattice(), eye, dir);
        } else if (mode == Mode.PROPORTIONAL) {
            // Testing the existing handle first lets a click on it start a drag instead of moving
            // the center.
            if (point != null && pick(new Vec3[] {handle()}, eye, dir) == 0) {
                selected = 0; // saisie du point existant pour le glisser
            } else {
                if (hit != null) {
                    point = hit.getBlockPos();
                    offset = Vec3.ZERO;
                    selected = 0;
                }
            }
        }
    }

    /** Position du point de l'édition proportionnelle (centre + déplacement). */
    private static Vec3 handle() {
        return Vec3.atCenterOf(point).add(offset);
    }

    /** Point (lattice ou handle) le plus proche sous le viseur ; -1 sinon. */
    private static int pick(Vec3[] pts, Vec3 eye, Vec3 dir) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        // Each point is hit by a 0.8-block cube within 512 blocks of the eye; the nearest hit
        // along the ray wins.
        Vec3 end = eye.add(dir.scale(512));
        for (int i = 0; i < pts.length; i++) {
            Optional<Vec3> h = new AABB(pts[i], pts[i]).inflate(0.4).clip(eye, end);
            if (h.isPresent() && h.get().distanceToSqr(eye) < bestD) {
                bestD = h.get().distanceToSqr(eye);
                best = i;
            }
        }
        return best;
    }

    /** Point à gizmoter : la cage sélectionnée ou le point de l'édition proportionnelle. */
    public static @Nullable AABB selectedBox() {
        if (selected < 0) {
            return null;
        }
        Vec3 p;
        // selected can be left over from another mode or from a larger lattice, so the bounds are
        // checked.
        if (mode == Mode.LATTICE && lattice != null && selected < lattice.length) {
            p = lattice[selected];
        } else if (mode == Mode.PROPORTIONAL && point != null) {
            p = handle();
        } else {
            return null;
        }
        return new AABB(p, p).inflate(0.5);
    }

    /** Gizmo : glisse le point de cage ou le point de l'édition proportionnelle. */
    public static void move(int dx, int dy, int dz) {
        if (mode == Mode.LATTICE && lattice != null && selected >= 0 && selected < lattice.length) {
            lattice[selected] = lattice[selected].add(dx, dy, dz);
        } else if (mode == Mode.PROPORTIONAL && point != null) {
            offset = offset.add(dx, dy, dz);
        }
    }

    /** Réinitialise la cage, le point et le résultat (« Échap »). */
    public static void cancel() {
        lattice = null;
        point = null;
        offset = Vec3.ZERO;
        selected = -1;
        result = new Long2ObjectLinkedOpenHashMap<>();
        // A resultKey of 0 means no result; renderWorld draws nothing until a computation
        // finishes.
        resultKey = 0;
    }

    /** Applique la déformation (« Entrée »). */
    public static void confirm() {
        if (!isPending() || computing) {
            return;
        }
        long key = paramsKey();
        // Applies only a result computed for the current parameters. A stale or missing result
        // makes the user wait instead.
        if (key != resultKey) {
            ToolSlot.overlay("§eDéformation : calcul en cours…");
            return;
        }
        Long2ObjectLinkedOpenHashMap<BlockState> changes = new Long2ObjectLinkedOpenHashMap<>();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Every source block that nothing lands on is cleared first, then putAll lets the result
        // overwrite those entries. A block that lands back on a source cell therefore wins over
        // the air, so this order must stay.
        for (long p : source.keySet()) {
            if (!result.containsKey(p)) {
                changes.put(p, air); // les originaux vidés s'effacent
            }
        }
        changes.putAll(result);
        // Only a successful apply resets; dropping source makes the next source() call read the
        // changed world.
        if (DrawFill.apply(changes, "Déformation " + mode.label, null)) {
            cancel();
            source = null; // les blocs ont changé, la source est périmée
        }
    }

    private static long paramsKey() {
        // lattice() may rebuild here, so the key follows the current size. Control points are
        // hashed by content.
        Vec3[] l = mode == Mode.LATTICE ? lattice() : null;
        return Objects.hash(sourceKey, mode, axis, toward, bendAngle, twistAngle, taperEnd,
                l == null ? 0 : Arrays.hashCode(l), point, offset, radius, falloff);
    }

    /** Recalcule le résultat (fil de fond) si les paramètres ont changé. */
    private static void compute() {
        if (computing || source == null) {
            return;
        }
        long key = paramsKey();
        if (key == resultKey) {
            return;
        }
        // The background thread gets a snapshot, so it never reads static fields that keep
        // changing. The lattice is cloned because move() replaces its elements in place. Angles
        // become radians and taper becomes a factor: taperEnd 50 gives 0.5.
        Params p = new Params(mode, axis, toward, Math.toRadians(bendAngle),
                Math.toRadians(twistAngle), taperEnd / 100.0, lo, hi,
                mode == Mode.LATTICE ? lattice().clone() : null, latticeSize,
                point == null ? null : Vec3.atCenterOf(point), offset, radius, falloff);
        Long2ObjectOpenHashMap<BlockState> src = source;
        // Set before the thread starts, so at most one computation runs at a time. The result and
        // its key are installed together on the client thread. If the parameters changed
        // meanwhile, the next renderWorld call sees a different key and starts another run.
        computing = true;
        Minecraft mc = Minecraft.getInstance();
        Thread t = new Thread(() -> {
            Long2ObjectLinkedOpenHashMap<BlockState> out = run(src, p);
            mc.execute(() -> {
                computing = false;
                result = out;
                resultKey = key;
            });
        }, "BlockEdit déformation");
        // Daemon, so the thread does not keep the game process alive.
        t.setDaemon(true);
        t.start();
    }

    /** Calcule le résultat (thread de fond). */
    private static Long2ObjectLinkedOpenHashMap<BlockState> run(
            Long2ObjectOpenHashMap<BlockState> src, Params p) {
        Long2ObjectLinkedOpenHashMap<BlockState> out = new Long2ObjectLinkedOpenHashMap<>();
        // Sous-échantillonnage : 3 points par axe pour courber, tordre et effiler, 2 pour la cage et
        // l'édition proportionnelle.
        boolean torsion = p.mode != Mode.LATTICE && p.mode != Mode.PROPORTIONAL;
        // With n samples per axis a block gets n³ samples: 27 at offsets 1/6, 1/2, 5/6, or 8 at
        // offsets 1/4, 3/4. This lets stretched parts fill cells without holes.
        int n = torsion ? 3 : 2;
        Transform[] rotCache = new Transform[64]; // quarts de tour -> rotation de bloc
        for (Long2ObjectMap.Entry<BlockState> e : src.long2ObjectEntrySet()) {
            BlockPos b = BlockPos.of(e.getLongKey());
            BlockState state = e.getValue();
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    for (int k = 0; k < n; k++) {
                        Vec3 x = new Vec3(b.getX() + (i + 0.5) / n, b.getY() + (j + 0.5) / n,
                                b.getZ() + (k + 0.5) / n);
                        // Single-element out parameter. Taper, lattice and proportional never
                        // write it, so their blocks keep their state.
                        double[] angle = new double[1];
                        Vec3 y = map(x, p, angle);
                        BlockState s = angle[0] == 0 ? state
                                : rotation(rotCache, p, angle[0]).apply(state);
                        // Several samples, possibly from different source blocks, can land in the
                        // same cell; the one put last wins.
                        out.put(BlockPos.containing(y).asLong(), s);
                    }
                }
            }
        }
        return out;
    }

    /** Image d'un point de matière. {@code angle} rend l'angle de la rotation locale éventuelle
     *  (courbure, torsion). Cage évaluée par polynômes de Bernstein. */
    private static Vec3 map(Vec3 x, Params p, double[] angle) {
        switch (p.mode) {
            case BEND, TWIST, TAPER -> {
                Direction.Axis a = p.axis;
                double len = p.hi.get(a) - p.lo.get(a);
                double t = x.get(a) - p.lo.get(a);
                // f runs from 0 to 1 across the box. len is at least 1 because hi is max + 1, so
                // the zero case only guards.
                double f = len > 0 ? t / len : 0;
                Vec3 c = p.lo.add(p.hi).scale(0.5);
                if (p.mode == Mode.TAPER) {
                    // Scale goes linearly from 1 at lo to taper at hi. With taper 0.5 and f = 0.5,
                    // k = 0.75, toward the box center on the two other axes.
                    double k = 1.0 + (p.taper - 1.0) * f;
                    double[] v = {x.x, x.y, x.z};
                    for (Direction.Axis o : Direction.Axis.values()) {
                        if (o != a) {
                            v[o.ordinal()] = c.get(o) + (x.get(o) - c.get(o)) * k;
                        }
                    }
                    return new Vec3(v[0], v[1], v[2]);
                }
                if (p.mode == Mode.TWIST) {
                    // rotation autour de l'axe, angle proportionnel à la position f
                    double phi = p.twist * f;
                    Direction.Axis[] pair = pair(a);
                    double u = x.get(pair[0]) - c.get(pair[0]);
                    double w = x.get(pair[1]) - c.get(pair[1]);
                    double[] v = {x.x, x.y, x.z};
                    v[pair[0].ordinal()] = c.get(pair[0]) + u * Math.cos(phi) - w * Math.sin(phi);
                    v[pair[1].ordinal()] = c.get(pair[1]) + u * Math.sin(phi) + w * Math.cos(phi);
                    angle[0] = phi;
                    return new Vec3(v[0], v[1], v[2]);
                }
                // BEND : courbe la boîte en arc vers la direction ; axe == direction => inchangé
                Direction.Axis da = p.toward.getAxis();
                // Bending along the direction's own axis has no defined arc, so the block stays in
                // place and the angle stays 0. That is also why rotation() only meets bends where
                // the direction axis differs from the bend axis.
                if (Math.abs(p.bend) < 1e-6 || da == a) {
                    return x;
                }
                int s = p.toward.getAxisDirection().getStep();
                // The box's length along the axis becomes an arc of radius r. For example, len 10
                // and a 90° bend give r ≈ 6.37. At f = 0, along = lo and across = d, so the start
                // face is unchanged. A negative bend gives a negative r and curves the other way.
                double r = len / p.bend;
                double phi = p.bend * f;
                // s is +1 or -1, so depth is always measured toward the chosen direction,
                // whichever sign that direction has.
                double d = s * (x.get(da) - c.get(da)); // profondeur vers la direction
                double along = p.lo.get(a) + (r - d) * Math.sin(phi);
                double across = r - (r - d) * Math.cos(phi);
                double[] v = {x.x, x.y, x.z};
                v[a.ordinal()] = along;
                v[da.ordinal()] = c.get(da) + s * across;
                angle[0] = phi;
                return new Vec3(v[0], v[1], v[2]);
            }
            case LATTICE -> {
                int n = p.n;
                Vec3 size = p.hi.subtract(p.lo);
                double[] bu = bernstein(n, (x.x - p.lo.x) / size.x);
                double[] bv = bernstein(n, (x.y - p.lo.y) / size.y);
                double[] bw = bernstein(n, (x.z - p.lo.z) / size.z);
                double rx = 0, ry = 0, rz = 0;
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) {
                        double wij = bu[i] * bv[j];
                        // At t = 0 or t = 1 most weights are zero, so whole rows are skipped.
                        if (wij == 0) {
                            continue;
                        }
                        for (int k = 0; k < n; k++) {
                            double wk = wij * bw[k];
                            Vec3 q = p.lattice[(i * n + j) * n + k];
                            rx += wk * q.x;
                            ry += wk * q.y;
                            rz += wk * q.z;
                        }
                    }
                }
                return new Vec3(rx, ry, rz);
            }
            case PROPORTIONAL -> {
                if (p.center == null) {
                    return x;
                }
                // radius is at least 1 once loaded; the max only guards against division by zero.
                double q = x.distanceTo(p.center) / Math.max(1e-6, p.radius);
                if (q >= 1) {
                    return x;
                }
                // Weight is 1 at the center and 0 at the radius edge. At q = 0.5 both falloffs
                // give 0.5; at q = 0.25, smooth gives 0.84 and linear gives 0.75. The distance is
                // measured from the block center, not from the dragged handle.
                double w = p.falloff == Falloff.LINEAR ? 1 - q : 1 - q * q * (3 - 2 * q);
                return x.add(p.offset.scale(w));
            }
        }
        return x;
    }

    /** Polynômes de Bernstein degré {@code n-1}. */
    private static double[] bernstein(int n, double t) {
        // Points outside the box get the weights of the nearest face.
        t = Math.clamp(t, 0, 1);
        int deg = n - 1;
        double[] b = new double[n];
        for (int i = 0; i < n; i++) {
            // With n = 3 and t = 0.5 the weights are 0.25, 0.5, 0.25. The weights sum to 1, and
            // evenly spaced control points reproduce x exactly, so the rest lattice is the
            // identity map.
            b[i] = binomial(deg, i) * Math.pow(t, i) * Math.pow(1 - t, deg - i);
        }
        return b;
    }

    private static double binomial(int n, int k) {
        double r = 1;
        for (int i = 1; i <= k; i++) {
            // Builds C(n,k) one factor at a time. For example, C(4,2) goes 3, then 3·4/2 = 6; each
            // step is a whole number.
            r = r * (n - k + i) / i;
        }
        return r;
    }

    /** Les deux axes perpendiculaires à {@code a}. */
    private static Direction.Axis[] pair(Direction.Axis a) {
        return switch (a) {
            case X -> new Direction.Axis[] {Direction.Axis.Y, Direction.Axis.Z};
            case Y -> new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z};
            case Z -> new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Y};
        };
    }

    /** Rotation locale d'un bloc pour l'angle {@code phi}, par quart de tour, avec cache. */
    private static Transform rotation(Transform[] cache, Params p, double phi) {
        // Rounds the local angle to a whole number of quarter turns; floorMod keeps the result in
        // 0..3. For example, 100° is about 1.11 quarter turns, so q = 1, and -90° gives -1, so q =
        // 3. Only indexes 1 to 3 of the cache are ever filled, and the cache needs only q as its
        // key because mode, axis and direction are fixed for one run.
        int q = Math.floorMod((int) Math.round(phi / (Math.PI / 2)), 4);
        if (q == 0) {
            return Transform.IDENTITY;
        }
        if (cache[q] != null) {
            return cache[q];
        }
        // twist : autour de l'axe ; bend : autour de l'axe perpendiculaire à l'axe et à la direction,
        // signe selon l'ordre des axes et le sens de la direction
        Direction.Axis around;
        double sign = 1;
        if (p.mode == Mode.TWIST) {
            around = p.axis;
        } else {
            Direction.Axis da = p.toward.getAxis();
            // Picks the one axis that is neither the bend axis nor the direction axis; the bend
            // rotates blocks around it.
            around = Direction.Axis.X != p.axis && Direction.Axis.X != da ? Direction.Axis.X
                    : Direction.Axis.Y != p.axis && Direction.Axis.Y != da ? Direction.Axis.Y : Direction.Axis.Z;
            Direction.Axis[] pair = pair(around);
            if (pair[0] != p.axis) {
                sign = -sign;
            }
            sign *= p.toward.getAxisDirection().getStep();
        }
        // Snaps the free rotation to the nearest discrete block transform.
        cache[q] = FreeRotation.NONE.rotated(around, sign * q * Math.PI / 2).nearest();
        return cache[q];
    }

    /** Aperçu fantôme du résultat, cage et point de l'édition proportionnelle. */
    public static void renderWorld() {
        if (!source()) {
            return;
        }
        if (mode == Mode.LATTICE) {
            Vec3[] l = lattice();
            int n = latticeSize;
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    for (int k = 0; k < n; k++) {
                        int idx = (i * n + j) * n + k;
                        Vec3 q = l[idx];
                        // Drawing only toward the next point on each axis draws every cage edge
                        // once.
                        if (i + 1 < n) {
                            Gizmos.line(q, l[((i + 1) * n + j) * n + k], CAGE, 1.5f).setAlwaysOnTop();
                        }
                        if (j + 1 < n) {
                            Gizmos.line(q, l[(i * n + (j + 1)) * n + k], CAGE, 1.5f).setAlwaysOnTop();
                        }
                        if (k + 1 < n) {
                            Gizmos.line(q, l[(i * n + j) * n + k + 1], CAGE, 1.5f).setAlwaysOnTop();
                        }
                        boolean sel = idx == selected;
                        Gizmos.cuboid(new AABB(q, q).inflate(sel ? 0.3 : 0.2),
                                GizmoStyle.stroke(sel ? POINT_SELECTED : POINT, sel ? 3f : 2f))
                                .setAlwaysOnTop();
                    }
                }
            }
        }
        if (mode == Mode.PROPORTIONAL && point != null) {
            Vec3 h = handle();
            Gizmos.cuboid(new AABB(point), GizmoStyle.stroke(POINT, 2f)).setAlwaysOnTop();
            Gizmos.cuboid(new AABB(Vec3.atCenterOf(point), Vec3.atCenterOf(point)).inflate(radius),
                    GizmoStyle.stroke(RANGE, 1f)).setAlwaysOnTop();
            if (offset.lengthSqr() > 0) {
                Gizmos.arrow(Vec3.atCenterOf(point), h, POINT_SELECTED, 3f).setAlwaysOnTop();
            }
        }
        // Nothing is computed while there is nothing to apply.
        if (!isPending()) {
            return;
        }
        compute();
        if (resultKey == 0 || result.isEmpty()) {
            return;
        }
        Long2ObjectLinkedOpenHashMap<BlockState> shown = result;
        // The ghost set is rebuilt only when resultKey changes; the supplier captures this result
        // map.
        GhostSet ghosts = GhostRenderer.show("deform", resultKey,
                BlockPos.ZERO, () -> {
                    GhostSet set = new GhostSet();
                    shown.forEach((LongObjectBiConsumer<BlockState>) (pos, s) -> set.add(BlockPos.of(pos), s));
                    return set;
                }, true);
        // A preview over the renderer's limit is withdrawn rather than drawn.
        if (ghosts.tooLarge()) {
            GhostRenderer.retractLast();
        }
    }

    /** Ligne d'état de l'outil. */
    public static String status() {
        if (!Selection.isComplete()) {
            return "Sélectionnez les blocs à déformer";
        }
        // An empty source also means the selection was over the cap.
        if (source != null && source.isEmpty()) {
            return "Sélection vide (ou trop grande : " + SOURCE_MAX + " blocs max)";
        }
        if (mode == Mode.LATTICE && selected < 0) {
            return "Clic G sur un point de la cage, puis gizmo";
        }
        if (mode == Mode.PROPORTIONAL && point == null) {
            return "Clic G sur un bloc = point, puis gizmo";
        }
        if (computing) {
            return "Calcul…";
        }
        return isPending() ? result.size() + " blocs · Entrée = appliquer · Échap = réinitialiser"
                : "Aucune déformation";
    }

    public static void load(Properties props) {
        // A bad stored name resets only the mode. Fields assigned before the failing one keep
        // their loaded value; the rest keep their current value.
        try {
            mode = Mode.valueOf(props.getProperty("deform-mode", "BEND"));
            axis = Direction.Axis.valueOf(props.getProperty("deform-axis", "Y"));
            toward = Direction.valueOf(props.getProperty("deform-toward", "EAST"));
            falloff = Falloff.valueOf(props.getProperty("deform-falloff", "SMOOTH"));
        } catch (IllegalArgumentException ignored) {
            mode = Mode.BEND;
        }
        // Ranges keep the maths valid: latticeN 2..5 for the n - 1 division, and radius at least
        // 1.
        bendAngle = DrawFill.intProp(props, "deform-bend", 90, -360, 360);
        twistAngle = DrawFill.intProp(props, "deform-twist", 90, -720, 720);
        taperEnd = DrawFill.intProp(props, "deform-taper", 50, 0, 400);
        latticeN = DrawFill.intProp(props, "deform-lattice", 3, 2, 5);
        radius = DrawFill.intProp(props, "deform-radius", 8, 1, 64);
    }

    public static void save(Properties props) {
        props.setProperty("deform-mode", mode.name());
        props.setProperty("deform-axis", axis.name());
        props.setProperty("deform-toward", toward.name());
        props.setProperty("deform-falloff", falloff.name());
        props.setProperty("deform-bend", Integer.toString(bendAngle));
        props.setProperty("deform-twist", Integer.toString(twistAngle));
        props.setProperty("deform-taper", Integer.toString(taperEnd));
        props.setProperty("deform-lattice", Integer.toString(latticeN));
        props.setProperty("deform-radius", Integer.toString(radius));
    }

    /** Instantané des paramètres pour le calcul de fond. */
    private record Params(Mode mode, Direction.Axis axis, Direction toward, double bend, double twist,
                          double taper, Vec3 lo, Vec3 hi, Vec3 @Nullable [] lattice, int n, @Nullable Vec3 center,
                          Vec3 offset, double radius, Falloff falloff) {
    }

    private static final int CAGE = 0x80FFD040;
    private static final int POINT = 0xFFFFD040;
    private static final int POINT_SELECTED = 0xFFFFA020;
    private static final int RANGE = 0x6040C0FF;
}
