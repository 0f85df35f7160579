// Stand-in for Minecraft's net.minecraft.gizmos.TextGizmo: only its style record.
package net.minecraft.gizmos;

public final class TextGizmo {
    private TextGizmo() {}

    public record Style(int color, boolean centered, float scale) {
        public static Style forColorAndCentered(int color) {
            return new Style(color, true, 1.0F);
        }

        public Style withScale(float scale) {
            return new Style(color, centered, scale);
        }
    }
}
