package fr.jalronor.blockedit.client.selection;

import fr.jalronor.blockedit.client.ops.Transform;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Sélection courante (coins {@link #pos1}/{@link #pos2}).
 *
 * <p>Deux modes cohabitent :
 * <ul>
 *   <li><b>Cuboïde</b> (par défaut) : les deux coins forment une boîte, {@code shape} est null.</li>
 *   <li><b>Forme</b> : {@code shape} contient l'ensemble exact des blocs sélectionnés et les
 *       coins deviennent la boîte englobante. Volume = nombre de blocs, pas celui de la boîte.</li>
 * </ul>
 *
 * <p>{@link #version} s'incrémente à chaque changement ; {@link #shapeVersion} à chaque changement
 * sauf un simple déplacement.
 */
public final class Selection {
    private static @Nullable BlockPos pos1;
    private static @Nullable BlockPos pos2;
    /** Ensemble exact en mode Forme ; null = cuboïde classique. */
    private static @Nullable LongOpenHashSet shape;
    private static int version;

    /** S'incrémente à chaque changement de coin ou de forme, mais pas lors d'un déplacement (contrairement à {@link #version}). */
    private static int shapeVersion;

    private Selection() {
    }

    /**
     * immutable() keeps a caller's MutableBlockPos from moving the corner later. Setting a corner
     * drops any shape, so the selection goes back to a plain box.
     */
    public static void setPos1(BlockPos pos) {
        pos1 = pos.immutable();
        shape = null;
        version++;
        shapeVersion++;
    }

    /**
     * Same rules as setPos1: the corner is copied, the shape is dropped and both counters change.
     */
    public static void setPos2(BlockPos pos) {
        pos2 = pos.immutable();
        shape = null;
        version++;
        shapeVersion++;
    }

    /** Pose les deux coins (ou leur absence) et repasse en mode cuboïde. */
    public static void setCorners(@Nullable BlockPos a, @Nullable BlockPos b) {
        pos1 = a == null ? null : a.immutable();
        pos2 = b == null ? null : b.immutable();
        shape = null;
        version++;
        shapeVersion++;
    }

    public static @Nullable BlockPos pos1() {
        return pos1;
    }

    public static @Nullable BlockPos pos2() {
        return pos2;
    }

    public static boolean isComplete() {
        return pos1 != null && pos2 != null;
    }

    /** true si une forme libre est active (sinon cuboïde). */
    public static boolean isShaped() {
        return shape != null;
    }

    /** Incrémenté à chaque changement de sélection (coins ou forme). */
    public static int version() {
        return version;
    }

    /** Incrémenté à chaque changement de coins ou de forme, sauf lors d'un déplacement. */
    public static int shapeVersion() {
        return shapeVersion;
    }

    /** Efface la sélection. */
    public static void clear() {
        pos1 = null;
        pos2 = null;
        shape = null;
        version++;
        shapeVersion++;
    }

    /**
     * Déplace la sélection de {@code distance} blocs dans la direction donnée. Coins et forme suivent.
     */
    public static void move(Direction direction, int distance) {
        if (pos1 != null) {
            pos1 = pos1.relative(direction, distance);
        }
        if (pos2 != null) {
            pos2 = pos2.relative(direction, distance);
        }
        if (shape != null) {
            int dx = direction.getStepX() * distance;
            int dy = direction.getStepY() * distance;
            int dz = direction.getStepZ() * distance;
            LongOpenHashSet moved = new LongOpenHashSet(shape.size());
            LongIterator it = shape.iterator();
            while (it.hasNext()) {
                moved.add(BlockPos.offset(it.nextLong(), dx, dy, dz));
            }
            shape = moved;
        }
        // Only version changes. The blocks keep their arrangement, so shapeVersion stays the same.
        version++;
    }

    /** Minimum des DEUX positions (en mode forme : coin min de la boîte englobante). */
    public static BlockPos min() {
        return BlockPos.min(pos1, pos2);
    }

    public static BlockPos max() {
        return BlockPos.max(pos1, pos2);
    }

    /** Dimensions de la boîte englobante, en blocs. */
    public static Vec3i size() {
        BlockPos a = min();
        BlockPos b = max();
        return new Vec3i(b.getX() - a.getX() + 1, b.getY() - a.getY() + 1, b.getZ() - a.getZ() + 1);
    }

    /**
     * Pose la sélection à partir d'un coin minimal et de dimensions — repasse en mode cuboïde
     * (forme libre abandonnée).
     */
    public static void set(BlockPos min, Vec3i size) {
        pos1 = min.immutable();
        pos2 = min.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
        shape = null;
        version++;
        shapeVersion++;
    }

    // ---- forme arbitraire -------------------------------------------------------------------

    /**
     * Active la forme exacte `blocks` : les coins deviennent l'englobant.
     * Un ensemble vide efface la sélection.
     */
    public static void setShape(LongSet blocks) {
        // Clearing also bumps both counters.
        if (blocks.isEmpty()) {
            clear();
            return;
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        LongIterator it = blocks.iterator();
        while (it.hasNext()) {
            long p = it.nextLong();
            int x = BlockPos.getX(p);
            int y = BlockPos.getY(p);
            int z = BlockPos.getZ(p);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        // The corners are the tight bounding box of the blocks, so in shape mode min()/max()
        // always come from this scan.
        pos1 = new BlockPos(minX, minY, minZ);
        pos2 = new BlockPos(maxX, maxY, maxZ);
        // Copied so later changes to the caller's set don't reach the selection.
        shape = new LongOpenHashSet(blocks);
        version++;
        shapeVersion++;
    }

    /**
     * Transforme la sélection : reste un cuboïde (dimensions transformées) si aucune forme n'est
     * active, sinon chaque bloc de la forme est transformé. `newMin` = coin min voulu après transformation.
     */
    public static void transform(BlockPos newMin, Transform transform) {
        // The size is taken before any change. Shape blocks are made local to the old min,
        // transformed within this size, then placed from newMin.
        Vec3i size = size();
        if (shape == null) {
            set(newMin, transform.size(size));
            return;
        }
        BlockPos min = min();
        LongOpenHashSet moved = new LongOpenHashSet(shape.size());
        LongIterator it = shape.iterator();
        while (it.hasNext()) {
            long p = it.nextLong();
            BlockPos local = transform.apply(
                    BlockPos.getX(p) - min.getX(),
                    BlockPos.getY(p) - min.getY(),
                    BlockPos.getZ(p) - min.getZ(),
                    size);
            moved.add(BlockPos.asLong(
                    newMin.getX() + local.getX(), newMin.getY() + local.getY(), newMin.getZ() + local.getZ()));
        }
        // setShape recomputes the corners from the transformed blocks.
        setShape(moved);
    }

    /** Appartenance à la sélection (forme exacte si présente, sinon boîte). */
    public static boolean contains(BlockPos pos) {
        return contains(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Variante sans allocation. */
    public static boolean contains(int x, int y, int z) {
        // An incomplete selection contains nothing, even if one corner is set.
        if (!isComplete()) {
            return false;
        }
        if (shape != null) {
            return shape.contains(BlockPos.asLong(x, y, z));
        }
        BlockPos a = min();
        BlockPos b = max();
        return x >= a.getX() && x <= b.getX()
                && y >= a.getY() && y <= b.getY()
                && z >= a.getZ() && z <= b.getZ();
    }

    /**
     * Ensemble des positions sélectionnées. Rend une copie : la forme exacte si elle existe ;
     * sinon la boîte matérialisée si elle tient sous {@code limit}, null au-dessus.
     */
    public static @Nullable LongOpenHashSet toSet(long limit) {
        // Empty set rather than null here: null only means "box larger than limit".
        if (!isComplete()) {
            return new LongOpenHashSet();
        }
        if (shape != null) {
            // Always a copy, so callers may modify the result freely.
            return new LongOpenHashSet(shape);
        }
        if (volume() > limit) {
            return null;
        }
        // Safe cast: the volume is at most limit at this point.
        LongOpenHashSet set = new LongOpenHashSet((int) volume());
        for (BlockPos p : BlockPos.betweenClosed(min(), max())) {
            set.add(p.asLong());
        }
        return set;
    }

    /** Ensemble exact ; null en mode cuboïde. */
    public static @Nullable LongSet shape() {
        return shape;
    }

    /** Volume réel : nombre de blocs en forme libre, volume de la boîte sinon. */
    public static long volume() {
        if (!isComplete()) {
            return 0L;
        }
        if (shape != null) {
            return shape.size();
        }
        BlockPos a = min();
        BlockPos b = max();
        // Cast to long before multiplying. A 4096×384×4096 box is about 6.4 billion blocks, which
        // would overflow int.
        return (long) (b.getX() - a.getX() + 1) * (b.getY() - a.getY() + 1) * (b.getZ() - a.getZ() + 1);
    }

    /** Description courte pour l'overlay. */
    public static String describe() {
        if (!isComplete()) {
            // A missing corner is shown as a dash.
            return "pos1 " + fmt(pos1) + ", pos2 " + fmt(pos2);
        }
        BlockPos a = min();
        BlockPos b = max();
        String box = fmt(a) + " → " + fmt(b)
                + " (" + (b.getX() - a.getX() + 1)
                + "×" + (b.getY() - a.getY() + 1)
                + "×" + (b.getZ() - a.getZ() + 1);
        return box + (shape != null ? ", forme libre : " : " = ") + volume() + " blocs)";
    }

    public static AABB box() {
        BlockPos a = min();
        BlockPos b = max();
        // The max edge is +1 because the AABB covers the whole last block. A single block gives a
        // 1×1×1 box.
        return new AABB(a.getX(), a.getY(), a.getZ(), b.getX() + 1, b.getY() + 1, b.getZ() + 1);
    }

    private static String fmt(@Nullable BlockPos p) {
        return p == null ? "—" : p.getX() + " " + p.getY() + " " + p.getZ();
    }
}
