// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: result of a ray pick.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }
    /**
     * Returns true distance; Minecraft's returns it squared.
     */
    public double distanceTo(net.minecraft.world.entity.Entity e) { return location.distanceTo(e.position()); }
    public abstract Type getType();

    public enum Type { MISS, BLOCK, ENTITY }
}
