package fr.jalronor.blockedit.client.ops;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.jspecify.annotations.Nullable;

/**
 * Rotation arbitraire du presse-papiers.
 *
 * <p>La rotation est une matrice 3×3 orthonormée, composée de rotations autour
 * des axes du monde. Les rotations exactement multiples de 90° sont exposées par
 * {@link #exact()}. Sinon, chaque cellule de destination est ramenée dans la
 * source par projection de son centre, et le bloc prend l'orientation à angle
 * droit la plus proche.
 */
public final class FreeRotation {

    /**
     * isNone compares references. A product that returns to identity, such as four 90° turns, is
     * not NONE and goes through resampling.
     */
    public static final FreeRotation NONE = new FreeRotation(new Matrix3f());

    private static final float EPS = 1e-3f;

    private final Matrix3f m;
    /** L'orientation à angle droit la plus proche de la rotation. */
    private final Transform nearest;

    private FreeRotation(Matrix3f m) {
        this.m = m;
        this.nearest = nearestTransform(m);
    }

    public boolean isNone() {
        return this == NONE;
    }

    /** Cumule une rotation de {@code radians} autour d'un axe du monde. */
    public FreeRotation rotated(Direction.Axis axis, double radians) {
        final float c = (float) Math.cos(radians), s = (float) Math.sin(radians);
        final Matrix3f rot = switch (axis) {
            // JOML's nine-argument constructor takes values column by column.
            case X -> new Matrix3f(1, 0, 0, 0, c, s, 0, -s, c);
            case Y -> new Matrix3f(c, 0, s, 0, 1, 0, -s, 0, c);
            case Z -> new Matrix3f(c, s, 0, -s, c, 0, 0, 0, 1);
        };
        // La nouvelle rotation s'applique après celle déjà cumulée.
        return new FreeRotation(new Matrix3f(rot).mul(m));
    }

    /** Ramène un vecteur du repère tourné dans celui de la source. */
    public Vec3 toSource(Vec3 v) {
        final double[] in = {v.x, v.y, v.z};
        final double[] out = new double[3];
        // La transposée tient lieu d'inverse (matrice orthonormée).
        for (int i = 0; i < 3; i++) {
            // get takes (column, row), so this sums down column i, which gives the transposed
            // product.
            for (int j = 0; j < 3; j++) out[i] += m.get(i, j) * in[j];
        }
        return new Vec3(out[0], out[1], out[2]);
    }

    /** L'orientation exacte, si la rotation est un multiple de 90° pur. */
    public @Nullable Transform exact() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                final float v = m.get(j, i);
                // Every entry must be within EPS of 0 or ±1. For an orthonormal matrix that means
                // a signed permutation, which then equals nearest.
                if (Math.abs(v) > EPS && Math.abs(Math.abs(v) - 1f) > EPS) return null;
            }
        }
        return nearest;
    }

    public Transform nearest() {
        return nearest;
    }

    /** Composante (ligne, colonne) de la matrice ; JOML indexe par (colonne, ligne). */
    private float at(int row, int col) {
        return m.get(col, row);
    }

    private static Transform nearestTransform(Matrix3f m) {
        // Permutation gloutonne : chaque colonne reçoit la ligne encore libre
        // de plus grande valeur absolue, avec son signe.
        final int[][] q = new int[3][3];
        boolean[] used = new boolean[3];
        for (int col = 0; col < 3; col++) {
            int best = -1;
            float bestValue = -1f;
            for (int row = 0; row < 3; row++) {
                final float v = Math.abs(m.get(col, row));
                // The 1e-4 margin makes near-ties keep the earlier row. At 45° about Y, 0.707
                // against 0.707 picks the first. A bestValue starting at -1 guarantees some free
                // row is always found.
                if (!used[row] && v > bestValue + 1e-4f) { bestValue = v; best = row; }
            }
            used[best] = true;
            // Zero counts as positive.
            q[best][col] = m.get(col, best) >= 0 ? 1 : -1;
        }
        return new Transform(
                q[0][0], q[0][1], q[0][2],
                q[1][0], q[1][1], q[1][2],
                q[2][0], q[2][1], q[2][2]);
    }

    /** Boîte englobante de la source une fois tournée (au moins 1 par axe). */
    public Vec3i size(Vec3i src) {
        if (isNone()) return src;
        final int[] dims = new int[3];
        for (int i = 0; i < 3; i++) {
            final float extent = Math.abs(at(i, 0)) * src.getX()
                    + Math.abs(at(i, 1)) * src.getY()
                    + Math.abs(at(i, 2)) * src.getZ();
            // Subtracting 0.01 stops float error such as 3.0000002 from rounding up to 4. A 4×1×4
            // source turned 45° about Y gives a 6×1×6 box, since 4·0.707 + 4·0.707 ≈ 5.66.
            dims[i] = Math.max(1, (int) Math.ceil(extent - 0.01f));
        }
        return new Vec3i(dims[0], dims[1], dims[2]);
    }

    /**
     * Écrit {@code src} tournée vers sa destination à l'échelle 1 : chaque
     * cellule de destination remonte à sa source par projection de son centre.
     */
    public void resample(Vec3i src, SourceGrid grid, BiConsumer<BlockPos, BlockState> out) {
        final Vec3i dst = size(src);
        final float scx = src.getX() / 2f, scy = src.getY() / 2f, scz = src.getZ() / 2f;
        final float dcx = dst.getX() / 2f, dcy = dst.getY() / 2f, dcz = dst.getZ() / 2f;
        // Orientation commune à toute la zone : l'orientation à angle droit la
        // plus proche de la rotation.
        final Transform orient = nearest;
        for (int x = 0; x < dst.getX(); x++) {
            for (int y = 0; y < dst.getY(); y++) {
                for (int z = 0; z < dst.getZ(); z++) {
                    // Le centre de la cellule est ramené dans la source par la
                    // transposée, c'est-à-dire la rotation inverse.
                    final float px = x + 0.5f - dcx, py = y + 0.5f - dcy, pz = z + 0.5f - dcz;
                    // floor, not an int cast, is needed so that -0.5 falls to -1 and fails the
                    // bounds check instead of landing on 0. Each destination cell samples one
                    // source cell, so some source cells can be repeated or skipped.
                    final int sx = (int) Math.floor(at(0, 0) * px + at(1, 0) * py + at(2, 0) * pz + scx);
                    final int sy = (int) Math.floor(at(0, 1) * px + at(1, 1) * py + at(2, 1) * pz + scy);
                    final int sz = (int) Math.floor(at(0, 2) * px + at(1, 2) * py + at(2, 2) * pz +scz);
                    if (sx < 0 || sy < 0 || sz < 0
                            || sx >= src.getX() || sy >= src.getY() || sz >= src.getZ()) continue;
                    final BlockState state = grid.get(sx, sy, sz);
                    // Cells with no source block are left unwritten.
                    if (state != null) out.accept(new BlockPos(x, y, z),
                            orient.apply(state));
                }
            }
        }
    }

    /** Accès indexé au bloc source, en coordonnées de copie. */
    @FunctionalInterface
    public interface SourceGrid {
        @Nullable BlockState get(int x, int y, int z);
    }

    // --- Pipeline orientation de base puis rotation libre ------------------

    /** Boîte englobante de {@code src} après rotation de base et rotation libre. */
    public Vec3i size(Vec3i src, Transform base) {
        return size(base.size(src));
    }

    /**
     * Pipeline complet orientation-de-base puis rotation libre. Copie directe
     * cellule par cellule quand aucune rotation libre n'est active.
     */
    public void apply(Vec3i src, Transform base, SourceGrid source,
                      BiConsumer<BlockPos, BlockState> out) {
        if (isNone()) {
            for (int x = 0; x < src.getX(); x++) {
                for (int y = 0; y < src.getY(); y++) {
                    for (int z = 0; z < src.getZ(); z++) {
                        final BlockState state = source.get(x, y, z);
                        if (state != null) out.accept(base.apply(x, y, z, src), base.apply(state));
                    }
                }
            }
        } else {
            final Vec3i mid = base.size(src);
            // Every position base.apply writes must fall inside mid, or Grid indexes outside its
            // cell.
            final Grid grid = new Grid(mid);
            NONE.apply(src, base, source, grid::set);
            resample(mid, grid, out);
        }
    }

    /** Tampon de blocs adressable, rempli avant le rééchantillonnage. */
    public static final class Grid implements SourceGrid {
        private final Vec3i size;
        private final BlockState[] states;

        public Grid(Vec3i size) {
            this.size = size;
            this.states = new BlockState[size.getX() * size.getY() * size.getZ()];
        }

        public void set(BlockPos local, BlockState state) {
            // Cells are laid out x-major: in a 2×3×4 grid, (1,2,3) maps to (1·3+2)·4+3 = 23, the
            // last slot.
            states[(local.getX() * size.getY() + local.getY()) * size.getZ() + local.getZ()] = state;
        }

        @Override
        public @Nullable BlockState get(int x, int y, int z) {
            return states[(x * size.getY() + y) * size.getZ() + z];
        }
    }

    /** Empreinte de la matrice, composantes arrondies au millième. */
    public int key() {
        int h = 1;
        for (int i = 0; i < 3; i++) {
            // Entries are rounded to thousandths, so matrices that differ by less than that share
            // a key. Equal keys do not prove equal matrices.
            for (int j = 0; j < 3; j++) h = 31 * h + Math.round(m.get(i, j) * 1000f);
        }
        return h;
    }

    public String describe() {
        if (isNone()) return "";
        // For a rotation the trace is 1 + 2cos θ. The clamp keeps float drift from pushing acos to
        // NaN. A 90° turn has trace 1 and gives 90°. Only the angle from 0 to 180 is shown, not
        // the axis.
        final double angle = Math.toDegrees(Math.acos(Math.clamp((m.m00 + m.m11 + m.m22 - 1f) / 2f, -1f, 1f)));
        return " +" + Math.round(angle) + "°" + " libre";
    }
}
