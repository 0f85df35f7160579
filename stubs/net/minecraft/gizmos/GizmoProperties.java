// Stand-in for Minecraft's gizmo properties: chained display options of a gizmo (nothing is drawn).
package net.minecraft.gizmos;

public final class GizmoProperties {
    public GizmoProperties setAlwaysOnTop() {
        return this;
    }
}
