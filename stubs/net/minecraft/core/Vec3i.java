// Stand-in for Minecraft's net.minecraft.core.Vec3i: immutable integer vector (only the members BlockEdit calls).
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    protected int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public int get(Direction.Axis axis) { return axis.choose(x, y, z); }

    public Vec3i offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }
    public Vec3i offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public Vec3i subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    /**
     * Always builds a new vector in this stub, while Minecraft returns this for a factor of 1 and
     * ZERO for 0.
     */
    public Vec3i multiply(int f) { return new Vec3i(x * f, y * f, z * f); }
    public Vec3i relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public Vec3i relative(Direction d) { return relative(d, 1); }
    public Vec3i above() { return offset(0, 1, 0); }
    public Vec3i below() { return offset(0, -1, 0); }
    public Vec3i cross(Vec3i o) {
        return new Vec3i(y * o.getZ() - z * o.getY(), z * o.getX() - x * o.getZ(), x * o.getY() - y * o.getX());
    }
    public double distSqr(Vec3i o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
    public int distManhattan(Vec3i o) { return Math.abs(x - o.getX()) + Math.abs(y - o.getY()) + Math.abs(z - o.getZ()); }
    public boolean closerThan(Vec3i o, double d) { return distSqr(o) < d * d; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && x == v.getX() && y == v.getY() && z == v.getZ();
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public int compareTo(Vec3i o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }
    public String toShortString() { return x + ", " + y + ", " + z; }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
