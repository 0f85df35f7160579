// Stand-in for Minecraft's net.minecraft.util.RandomSource: seeded pseudo-random source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime()); }
    static RandomSource create(long seed) { return new Simple(seed); }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    void setSeed(long seed);
    RandomSource fork();
    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }
    /**
     * When min is not below max this stub returns min, where the game's RandomSource throws
     * IllegalArgumentException.
     */
    default int nextInt(int min, int max) { return min >= max ? min : min + nextInt(max - min); }
    default float triangle(float mid, float dev) { return mid + dev * (nextFloat() - nextFloat()); }
    default double triangle(double mid, double dev) { return mid + dev * (nextDouble() - nextDouble()); }

    final class Simple implements RandomSource {
        private final Random r;
        Simple(long seed) { r = new Random(seed); }
        public int nextInt() { return r.nextInt(); }
        public int nextInt(int bound) { return r.nextInt(bound); }
        public long nextLong() { return r.nextLong(); }
        public boolean nextBoolean() { return r.nextBoolean(); }
        public float nextFloat() { return r.nextFloat(); }
        public double nextDouble() { return r.nextDouble(); }
        public double nextGaussian() { return r.nextGaussian(); }
        public void setSeed(long seed) { r.setSeed(seed); }
        public RandomSource fork() { return new Simple(r.nextLong()); }
    }
}
