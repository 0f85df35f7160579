// Stand-in for Minecraft's net.minecraft.gizmos.Gizmos: world debug shapes. World rendering is not rebuilt, so each
// call only returns properties to chain on.
package net.minecraft.gizmos;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private Gizmos() {}

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        return new GizmoProperties();
    }

    public static GizmoProperties cuboid(BlockPos pos, float inflate, GizmoStyle style) {
        return new GizmoProperties();
    }

    public static GizmoProperties line(Vec3 from, Vec3 to, int color, float width) {
        return new GizmoProperties();
    }

    public static GizmoProperties arrow(Vec3 from, Vec3 to, int color, float width) {
        return new GizmoProperties();
    }

    public static GizmoProperties rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) {
        return new GizmoProperties();
    }

    public static GizmoProperties billboardText(String text, Vec3 pos, TextGizmo.Style style) {
        return new GizmoProperties();
    }
}
