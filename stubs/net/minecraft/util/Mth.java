// Stand-in for Minecraft's net.minecraft.util.Mth: math helpers.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI, DEG_TO_RAD = PI / 180f, RAD_TO_DEG = 180f / PI;

    private Mth() {}

    /**
     * sin and cos here call Math.sin and Math.cos directly, unlike the game's Mth, which reads
     * them from a precomputed lookup table, so results can differ slightly from in-game values.
     */
    public static float sin(double a) { return (float) Math.sin(a); }
    public static float cos(double a) { return (float) Math.cos(a); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static float wrapDegrees(float d) {
        float r = d % 360f;
        if (r >= 180f) r -= 360f;
        if (r < -180f) r += 360f;
        return r;
    }
    public static double wrapDegrees(double d) {
        double r = d % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }
    public static int color(int r, int g, int b) { return r << 16 | g << 8 | b; }

    /** RGB (0xRRGGBB) of a hue/saturation/value triple, each in [0,1]. */
    public static int hsvToRgb(float hue, float saturation, float value) {
        int h = (int) (hue * 6.0f) % 6;
        float f = hue * 6.0f - (float) Math.floor(hue * 6.0f);
        float p = value * (1 - saturation), q = value * (1 - f * saturation), t = value * (1 - (1 - f) * saturation);
        float r, g, b;
        switch (h < 0 ? h + 6 : h) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return clamp((int) (r * 255), 0, 255) << 16 | clamp((int) (g * 255), 0, 255) << 8 | clamp((int) (b * 255), 0, 255);
    }
}
