// Stand-in for Minecraft's net.minecraft.util.Brightness: a block/sky light pair (0..15 each).
package net.minecraft.util;

public record Brightness(int block, int sky) {
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);

    public int pack() { return block << 4 | sky << 20; }
}
