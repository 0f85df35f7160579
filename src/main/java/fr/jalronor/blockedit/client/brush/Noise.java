package fr.jalronor.blockedit.client.brush;

import it.unimi.dsi.fastutil.HashCommon;

/**
 * Seeded 3D noise from hashed lattice corners: value noise ({@link #sample}) and gradient
 * noise ({@link #perlin}), stable for a given position and seed.
 */
final class Noise {
    private Noise() {
    }

    /** Fractal value noise in [0, 1): a two-octave blend plus a contrast stretch. */
    static double sample(double x, double y, double z, long seed) {
        // The second octave uses a non-integer 2.03 so its lattice never lines up with the first,
        // and a derived seed so the two don't match.
        double v = 0.65 * octave(x, y, z, seed) + 0.35 * octave(x * 2.03, y * 2.03, z * 2.03, seed * 31 + 7);
        // The stretch widens the middle: 0.7 → 0.94, 0.3 → 0.06, and 0.75 → 1.05 clamps just under
        // 1. Callers can then multiply by a count and floor it.
        return Math.clamp((v - 0.5) * 2.2 + 0.5, 0, 0.999999);
    }

    private static double octave(double x, double y, double z, long seed) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fy = smooth(y - y0);
        double fz = smooth(z - z0);
        // Trilinear blend of the eight corner values, eased along each axis.
        double v00 = lerp(fx, corner(x0, y0, z0, seed), corner(x0 + 1, y0, z0, seed));
        double v10 = lerp(fx, corner(x0, y0 + 1, z0, seed), corner(x0 + 1, y0 + 1, z0, seed));
        double v01 = lerp(fx, corner(x0, y0, z0 + 1, seed), corner(x0 + 1, y0, z0 + 1, seed));
        double v11 = lerp(fx, corner(x0, y0 + 1, z0 + 1, seed), corner(x0 + 1, y0 + 1, z0 + 1, seed));
        return lerp(fz, lerp(fy, v00, v10), lerp(fy, v01, v11));
    }

    /** Signed Perlin gradient noise over two octaves, remapped to [0, 1): bands instead of
     *  {@link #sample}'s blobby clumps. */
    static double perlin(double x, double y, double z, long seed) {
        double v = 0.65 * gradient(x, y, z, seed) + 0.35 * gradient(x * 2.03, y * 2.03, z * 2.03, seed * 31 + 7);
        // Gradient noise is centred on 0; ×1.8 + 0.5 moves it around 0.5, so 0.2 → 0.86, and the
        // clamp keeps it under 1.
        return Math.clamp(v * 1.8 + 0.5, 0, 0.999999);
    }

    /** Single gradient-noise octave: a hash-chosen gradient at each lattice corner, dotted
     *  with the offset and faded. */
    private static double gradient(double x, double y, double z, long seed) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double dx = x - x0;
        double dy = y - y0;
        double dz = z - z0;
        double u = fade(dx);
        double v = fade(dy);
        double w = fade(dz);
        double v00 = lerp(u, slope(x0, y0, z0, seed, dx, dy, dz), slope(x0 + 1, y0, z0, seed, dx - 1, dy, dz));
        double v10 = lerp(u, slope(x0, y0 + 1, z0, seed, dx, dy - 1, dz), slope(x0 + 1, y0 + 1, z0, seed, dx - 1, dy - 1, dz));
        double v01 = lerp(u, slope(x0, y0, z0 + 1, seed, dx, dy, dz - 1), slope(x0 + 1, y0, z0 + 1, seed, dx - 1, dy, dz - 1));
        double v11 = lerp(u, slope(x0, y0 + 1, z0 + 1, seed, dx, dy - 1, dz - 1), slope(x0 + 1, y0 + 1, z0 + 1, seed, dx - 1, dy - 1, dz - 1));
        return lerp(w, lerp(v, v00, v10), lerp(v, v01, v11));
    }

    /** Classic Perlin gradient: a cube-edge gradient chosen by the top four hash bits,
     *  written as a sign-flipped pair of offset components. */
    private static double slope(int x, int y, int z, long seed, double dx, double dy, double dz) {
        // The top four bits of the mixed hash give h in 0..15.
        int h = (int) (HashCommon.mix(seed ^ HashCommon.mix(x * -7046029254386353131L ^ HashCommon.mix(y * -4417276706812531889L ^ z * 1609587929392839161L))) >>> 60);
        // Cases 12–15 repeat earlier gradients to fill 16 slots from the 12 cube edges.
        double a = h < 8 ? dx : dy;
        double b = h < 4 ? dy : h == 12 || h == 14 ? dx : dz;
        return ((h & 1) == 0 ? a : -a) + ((h & 2) == 0 ? b : -b);
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0); // Perlin's quintic: zero second derivatives at the cells
    }

    /** One lattice corner as a value in [0, 1). */
    private static double corner(int x, int y, int z, long seed) {
        long h = HashCommon.mix(seed ^ HashCommon.mix(x * -7046029254386353131L ^ HashCommon.mix(y * -4417276706812531889L ^ z * 1609587929392839161L)));
        // The top 53 bits fill a double's mantissa exactly, giving an even spread over [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    private static double smooth(double t) {
        // Cubic smoothstep, flat at 0 and 1 so cell borders don't crease: 0.25 → 0.15625, 0.5 →
        // 0.5.
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }
}
