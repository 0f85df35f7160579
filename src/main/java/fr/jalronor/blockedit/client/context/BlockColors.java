package fr.jalronor.blockedit.client.context;

import com.mojang.blaze3d.platform.NativeImage;
import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.mixin.SpriteContentsAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Swatch cache: the average texture colour of every solid, full block that has an item, with colour
 * helpers (CIELAB, HSV) and the hotbar give used by the colour picker and gradient screens. */
public final class BlockColors {
    /** One block and its average colour (0xRRGGBB) and CIELAB coordinates. */
    public record Entry(Block block, ItemStack stack, int rgb, double[] lab) {}

    /** The six faces, then null for the unculled quads. */
    private static final Direction[] FACES = Arrays.copyOf(Direction.values(), 7);
    private static volatile @Nullable List<Entry> all;

    private BlockColors() {}

    /** All entries, built once on first use (from any thread); the same list and Entry instances every time. */
    public static List<Entry> all() {
        List<Entry> list = all;
        if (list == null) {
            synchronized (BlockColors.class) {
                list = all;
                if (list == null) {
                    list = build();
                    // An empty list (textures not loaded yet) is not kept, so a later call tries again.
                    if (!list.isEmpty()) all = list;
                }
            }
        }
        return list;
    }

    private static List<Entry> build() {
        Minecraft mc = Minecraft.getInstance();
        List<Entry> out = new ArrayList<>();
        var models = mc.getModelManager().getBlockStateModelSet();
        List<BlockStateModelPart> parts = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK.stream().toList()) {
            BlockState state = block.defaultBlockState();
            if (state.isAir() || !state.isSolidRender() || block.asItem() == Items.AIR) continue;
            parts.clear();
            models.get(state).collectParts(RandomSource.create(42L), parts);
            // Mean of the faces' sprite averages, each multiplied by its tint (grass tops, ...).
            long r = 0, g = 0, b = 0, n = 0;
            for (BlockStateModelPart part : parts) {
                for (Direction face : FACES) {
                    for (BakedQuad q : part.getQuads(face)) {
                        NativeImage img = ((SpriteContentsAccessor) (Object) q.materialInfo().sprite().contents())
                                .blockedit$originalImage();
                        int c = average(img);
                        if (c < 0) continue;
                        if (q.materialInfo().isTinted()) {
                            BlockTintSource tint = mc.getBlockColors().getTintSource(state, q.materialInfo().tintIndex());
                            if (tint != null) c = multiply(c, tint.color(state));
                        }
                        r += c >> 16 & 255;
                        g += c >> 8 & 255;
                        b += c & 255;
                        n++;
                    }
                }
            }
            if (n == 0) continue;
            int rgb = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            out.add(new Entry(block, new ItemStack(block.asItem()), rgb, lab(rgb)));
        }
        // Greys (Lab chroma under 10) first, then 12 hue bands; dark to light within each.
        out.sort(Comparator.comparingInt((Entry e) -> Math.hypot(e.lab()[1], e.lab()[2]) < 10 ? -1
                : (int) (hsv(e.rgb())[0] * 12)).thenComparingDouble(e -> e.lab()[0]));
        return List.copyOf(out);
    }

    /** Alpha-weighted average of an ARGB image, or -1 if it is fully transparent. */
    private static int average(@Nullable NativeImage img) {
        if (img == null) return -1;
        long r = 0, g = 0, b = 0, a = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getPixel(x, y);
                int al = p >>> 24;
                r += (p >> 16 & 255) * al;
                g += (p >> 8 & 255) * al;
                b += (p & 255) * al;
                a += al;
            }
        }
        return a == 0 ? -1 : (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
    }

    private static int multiply(int c, int tint) {
        int r = (c >> 16 & 255) * (tint >> 16 & 255) / 255;
        int g = (c >> 8 & 255) * (tint >> 8 & 255) / 255;
        int b = (c & 255) * (tint & 255) / 255;
        return r << 16 | g << 8 | b;
    }

    /** The {@code n} entries nearest to {@code rgb} in Lab, nearest first. */
    public static List<Entry> closest(int rgb, int n) {
        double[] lab = lab(rgb);
        return all().stream().sorted(Comparator.comparingDouble(e -> distance(e.lab(), lab)))
                .limit(Math.max(0, n)).toList();
    }

    /** {@code steps} entries from {@code from} to {@code to}: the ends, and between them the entries
     * nearest to evenly spaced Lab points. */
    public static List<Entry> gradient(Entry from, Entry to, int steps) {
        steps = Math.max(2, steps);
        List<Entry> out = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            if (i == 0 || i == steps - 1) {
                out.add(i == 0 ? from : to);
                continue;
            }
            double t = i / (double) (steps - 1);
            double[] p = new double[3];
            for (int k = 0; k < 3; k++) p[k] = from.lab()[k] + (to.lab()[k] - from.lab()[k]) * t;
            Entry best = from;
            for (Entry e : all()) if (distance(e.lab(), p) < distance(best.lab(), p)) best = e;
            out.add(best);
        }
        return out;
    }

    private static double distance(double[] a, double[] b) {
        double dl = a[0] - b[0], da = a[1] - b[1], db = a[2] - b[2];
        return dl * dl + da * da + db * db;
    }

    /** CIELAB (D65) of an sRGB colour 0xRRGGBB: {L 0-100, a, b}. */
    public static double[] lab(int rgb) {
        double r = linear(rgb >> 16 & 255), g = linear(rgb >> 8 & 255), b = linear(rgb & 255);
        double x = f((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / 0.95047);
        double y = f(0.2126729 * r + 0.7151522 * g + 0.0721750 * b);
        double z = f((0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / 1.08883);
        return new double[] {116 * y - 16, 500 * (x - y), 200 * (y - z)};
    }

    private static double linear(int c) {
        double v = c / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static double f(double t) {
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }

    /** Hue, saturation and value of 0xRRGGBB, each 0-1 (hue 0 for greys). */
    public static float[] hsv(int rgb) {
        float r = (rgb >> 16 & 255) / 255f, g = (rgb >> 8 & 255) / 255f, b = (rgb & 255) / 255f;
        float max = Math.max(r, Math.max(g, b)), d = max - Math.min(r, Math.min(g, b));
        float h = 0;
        if (d > 0) {
            if (max == r) h = (g - b) / d;
            else if (max == g) h = 2 + (b - r) / d;
            else h = 4 + (r - g) / d;
            h /= 6;
            if (h < 0) h += 1;
        }
        return new float[] {h, max == 0 ? 0 : d / max, max};
    }

    /** 0xRRGGBB of a hue (wraps around 1), saturation and value, each 0-1. */
    public static int rgb(float h, float s, float v) {
        float hh = (h - (float) Math.floor(h)) * 6;
        int i = (int) hh % 6;
        float f = hh - (int) hh, p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            default -> { r = v; g = p; b = q; }
        }
        return channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float c) {
        return Math.clamp(Math.round(c * 255), 0, 255);
    }

    /** Puts a copy of {@code stack} in hotbar slot 0-8, and tells the server (creative slots 36-44).
     * Creative only; false if there is no player, the slot is out of range or the stack is empty. */
    public static boolean give(ItemStack stack, int hotbarSlot) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.gameMode == null || stack.isEmpty() || hotbarSlot < 0 || hotbarSlot > 8) return false;
        if (!player.isCreative()) {
            player.sendOverlayMessage(Lang.lit("§cCréatif uniquement."));
            return false;
        }
        player.getInventory().setItem(hotbarSlot, stack.copy());
        mc.gameMode.handleCreativeModeItemAdd(stack.copy(), 36 + hotbarSlot);
        return true;
    }
}
