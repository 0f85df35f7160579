// Stand-in for Minecraft's net.minecraft.core.BlockPos: integer block position with long packing (only the members BlockEdit calls).
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    // Packing layout: 26 bits x, 26 bits z, 12 bits y (x highest).
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS, X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_SHIFT | ((long) z & XZ_MASK) << Z_SHIFT | ((long) y & Y_MASK);
    }
    public static int getX(long p) { return (int) (p << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }
    public static int getY(long p) { return (int) (p << (64 - Y_BITS) >> (64 - Y_BITS)); }
    public static int getZ(long p) { return (int) (p << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }
    public static BlockPos of(long p) { return new BlockPos(getX(p), getY(p), getZ(p)); }
    public static long offset(long p, int dx, int dy, int dz) { return asLong(getX(p) + dx, getY(p) + dy, getZ(p) + dz); }
    public static long offset(long p, Direction d) { return offset(p, d.getStepX(), d.getStepY(), d.getStepZ()); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static BlockPos containing(net.minecraft.core.Position p) { return containing(p.x(), p.y(), p.z()); }
    public static BlockPos min(BlockPos a, BlockPos b) {
        return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
    }
    public static BlockPos max(BlockPos a, BlockPos b) {
        return new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    @Override public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }
    @Override public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    @Override public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    @Override public BlockPos multiply(int f) { return new BlockPos(getX() * f, getY() * f, getZ() * f); }
    @Override public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    @Override public BlockPos relative(Direction d) { return relative(d, 1); }
    public BlockPos relative(Direction.Axis a, int n) {
        return offset(a == Direction.Axis.X ? n : 0, a == Direction.Axis.Y ? n : 0, a == Direction.Axis.Z ? n : 0);
    }
    @Override public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    @Override public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos north() { return offset(0, 0, -1); }
    public BlockPos south() { return offset(0, 0, 1); }
    public BlockPos east() { return offset(1, 0, 0); }
    public BlockPos west() { return offset(-1, 0, 0); }
    @Override public BlockPos cross(Vec3i o) { return new BlockPos(super.cross(o)); }
    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }
    public Vec3 getCenter() { return Vec3.atCenterOf(this); }
    public Vec3 getBottomCenter() { return Vec3.atBottomCenterOf(this); }
    public BlockPos rotate(net.minecraft.world.level.block.Rotation r) {
        return switch (r) {
            case NONE -> this;
            case CLOCKWISE_90 -> new BlockPos(-getZ(), getY(), getX());
            case CLOCKWISE_180 -> new BlockPos(-getX(), getY(), -getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(getZ(), getY(), -getX());
        };
    }

    /** Every position of the box, x fastest; the same mutable instance is returned each step. */
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        int minX = Math.min(x0, x1), minY = Math.min(y0, y1), minZ = Math.min(z0, z1);
        int maxX = Math.max(x0, x1), maxY = Math.max(y0, y1), maxZ = Math.max(z0, z1);
        return () -> new Iterator<>() {
            final MutableBlockPos cur = new MutableBlockPos();
            int x = minX, y = minY, z = minZ;
            boolean done;
            public boolean hasNext() { return !done; }
            public BlockPos next() {
                if (done) throw new NoSuchElementException();
                cur.set(x, y, z);
                if (++x > maxX) { x = minX; if (++y > maxY) { y = minY; if (++z > maxZ) done = true; } }
                return cur;
            }
        };
    }
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    /**
     * There are no offset, relative or rotate overrides in this stub, so a zero offset or
     * Rotation.NONE on a mutable position returns that same mutable instance; Minecraft's
     * MutableBlockPos returns an immutable copy.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

        public MutableBlockPos set(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        public MutableBlockPos set(double x, double y, double z) { return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }
        public MutableBlockPos set(long p) { return set(getX(p), getY(p), getZ(p)); }
        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) { return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz); }
        public MutableBlockPos setWithOffset(Vec3i v, Direction d) { return setWithOffset(v, d.getStepX(), d.getStepY(), d.getStepZ()); }
        public MutableBlockPos setWithOffset(Vec3i v, Vec3i o) { return setWithOffset(v, o.getX(), o.getY(), o.getZ()); }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(x + dx, y + dy, z + dz); }
        public MutableBlockPos move(Direction d) { return move(d, 1); }
        public MutableBlockPos move(Direction d, int n) { return move(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
        public MutableBlockPos move(Vec3i v) { return move(v.getX(), v.getY(), v.getZ()); }
        public MutableBlockPos setY(int v) { y = v; return this; }
        public MutableBlockPos clamp(Direction.Axis a, int min, int max) {
            return switch (a) {
                case X -> set(Math.clamp(x, min, max), y, z);
                case Y -> set(x, Math.clamp(y, min, max), z);
                case Z -> set(x, y, Math.clamp(z, min, max));
            };
        }
        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
