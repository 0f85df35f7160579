package fr.jalronor.blockedit.client.draw;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.Reader;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/**
 * Rasterizes the drawing tool's text fonts, keeping only filled pixels.
 *
 * <p>A {@code null} font is the vanilla bitmap font, read from the game's own providers;
 * unknown codepoints only advance the pen, and every glyph is scaled up to the requested cap
 * height with nearest-neighbour so the blocky pixel art survives intact. Any other font name is
 * treated as a host font family and rasterized outline-to-mask by {@link java.awt.Font}. Both
 * paths return a filled-pixel mask that the drawing layer turns into a block stamp.
 */
final class TextBitmap {

    /** A text mask with one flag per pixel; {@code pixels} is row-major, {@code width}-wide. */
    record Bitmap(int width, int height, int baseline, BitSet pixels) {
        boolean get(int x, int y) {
            return pixels.get(y * width + x);
        }
    }

    /** A resolved game-font glyph: a filled-pixel mask placed on the shared text line. */
    private record Glyph(int width, int height, int ascent, int advance, BitSet pixels) {}

    private static final int GAME_CAP = 7;
    private static final int SPACE_ADVANCE = 4;
    private static final Int2ObjectOpenHashMap<Glyph> GLYPHS = new Int2ObjectOpenHashMap<>();
    private static boolean glyphsLoaded;
    private static String @Nullable [] systemFonts;

    private TextBitmap() {}

    /** Installed font families, for the font picker. */
    static String[] systemFonts() {
        if (systemFonts == null) {
            try {
                systemFonts = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getAvailableFontFamilyNames();
            } catch (Throwable ignored) {
                systemFonts = new String[0]; // headless / exotic environments
            }
        }
        return systemFonts;
    }

    /**
     * Renders {@code text} in {@code font} ({@code null} = the vanilla bitmap font, anything
     * else a host font family) with a cap height near {@code capHeight}, optionally
     * {@code bold} and/or {@code italic}.
     */
    static Bitmap render(String text, @Nullable String font, int capHeight, boolean bold, boolean italic) {
        return font == null
                ? game(text, capHeight, bold) // vanilla has no italic face; italic is ignored
                : system(text, font, capHeight, bold, italic);
    }

    /** Renders {@code text} with one centred letter per row (top to bottom) — Y-text. */
    static Bitmap renderVertical(String text, @Nullable String font, int capHeight, boolean bold, boolean italic) {
        // capHeight 12 gives a 3-pixel gap.
        int gap = Math.max(1, capHeight / 4); // between rows — proportional to the glyph size, not a fixed pixel count
        List<Bitmap> letters = text.codePoints()
                .mapToObj(cp -> trim(render(Character.toString(cp), font, capHeight, bold, italic), capHeight))
                .toList();
        int width = 1;
        int height = 0;
        for (Bitmap b : letters) {
            width = Math.max(width, b.width());
            height += b.height();
        }
        // Gaps go only between letters, so n letters add n - 1 gaps. The floor of 1 covers empty
        // text.
        height = Math.max(1, height + gap * (letters.size() - 1));
        BitSet pixels = new BitSet(width * height);
        int top = 0;
        for (Bitmap b : letters) {
            // Integer division puts the odd leftover pixel on the right.
            int left = (width - b.width()) / 2; // centre each letter; glyphs vary in width
            for (int y = 0; y < b.height(); y++) {
                for (int x = 0; x < b.width(); x++) {
                    if (b.get(x, y)) {
                        pixels.set((top + y) * width + left + x);
                    }
                }
            }
            top += b.height() + gap;
        }
        return new Bitmap(width, height, height, pixels); // baseline at the bottom
    }

    /** Crops a mask to its filled pixels, so each vertical letter packs tightly. */
    private static Bitmap trim(Bitmap b, int capHeight) {
        int minX = b.width();
        int minY = b.height();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < b.height(); y++) {
            for (int x = 0; x < b.width(); x++) {
                if (b.get(x, y)) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0) {
            // A blank letter, such as a space, becomes a zero-width spacer half the cap height
            // tall, so it still separates rows in vertical text.
            return new Bitmap(0, Math.max(1, capHeight / 2), 0, new BitSet());
        }
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        BitSet pixels = new BitSet(w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (b.get(minX + x, minY + y)) {
                    pixels.set(y * w + x);
                }
            }
        }
        return new Bitmap(w, h, h, pixels); // baseline at the bottom — each letter is a stack unit
    }

    private static Bitmap game(String text, int capHeight, boolean bold) {
        loadGlyphs();
        // The floors of GAME_CAP ascent and one pixel of descent keep the line at least eight
        // source rows tall, even when no glyph is known.
        int ascent = GAME_CAP;
        int descent = 1;
        int width = 0;
        int[] cps = text.codePoints().toArray();
        for (int cp : cps) {
            Glyph g = GLYPHS.get(cp);
            if (g == null) {
                width += SPACE_ADVANCE; // unknown glyph and spaces both advance
            } else {
                ascent = Math.max(ascent, g.ascent);
                descent = Math.max(descent, g.height - g.ascent);
                width += g.advance + (bold ? 1 : 0);
            }
        }
        int height = ascent + descent;
        // Layout mask with each glyph placed by its ascent, then scale the whole mask.
        BitSet src = new BitSet();
        int x = 0;
        for (int cp : cps) {
            Glyph g = GLYPHS.get(cp);
            if (g == null) {
                x += SPACE_ADVANCE;
                continue;
            }
            int top = ascent - g.ascent;
            for (int gy = 0; gy < g.height; gy++) {
                for (int gx = 0; gx < g.width; gx++) {
                    if (g.pixels.get(gy * g.width + gx)) {
                        // Rows are indexed by the full line width, which already counts the bold
                        // extra column per glyph, so the smear below stays inside this glyph's
                        // advance.
                        src.set((top + gy) * width + x + gx);
                        if (bold) {
                            // Fake bold: a one-pixel smear to the right.
                            src.set((top + gy) * width + x + gx + 1);
                        }
                    }
                }
            }
            x += g.advance + (bold ? 1 : 0);
        }
        // Nearest-neighbour up to the target cap height.
        double scale = capHeight / (double) GAME_CAP;
        int w = Math.max(1, (int) Math.round(width * scale));
        int h = Math.max(1, (int) Math.round(height * scale));
        BitSet out = new BitSet();
        for (int oy = 0; oy < h; oy++) {
            // Samples each output pixel at its centre; the clamp keeps rounding in w and h from
            // reading past the last source row or column. At capHeight 14 the scale is 2, so
            // output row 3 reads (3.5)/2 = source row 1.
            int sy = Math.min(height - 1, (int) ((oy + 0.5) / scale));
            for (int ox = 0; ox < w; ox++) {
                int sx = Math.max(0, Math.min(width - 1, (int) ((ox + 0.5) / scale)));
                if (src.get(sy * width + sx)) {
                    out.set(oy * w + ox);
                }
            }
        }
        // The baseline scales with the mask. An ascent of 7 at scale 2 gives 14.
        return new Bitmap(w, h, (int) Math.round(ascent * scale), out);
    }

    /**
     * Loads every {@code bitmap} provider listed in the vanilla default font include, mapping
     * its glyph cells to codepoints via the provider's own {@code chars} grid and ascent.
     */
    private static void loadGlyphs() {
        if (glyphsLoaded) {
            return;
        }
        // Set before loading, so a failed or partial load is never retried.
        glyphsLoaded = true; // load once; missing providers just leave gaps
        Optional<Resource> json = Minecraft.getInstance().getResourceManager()
                .getResource(Identifier.withDefaultNamespace("font/include/default.json"));
        if (json.isEmpty()) {
            return;
        }
        try (Reader reader = json.get().openAsReader()) {
            JsonArray providers = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("providers");
            for (JsonElement e : providers) {
                JsonObject provider = e.getAsJsonObject();
                if ("bitmap".equals(provider.get("type").getAsString())) {
                    loadBitmap(provider);
                }
            }
        } catch (Exception ignored) {
            // a broken resource pack file just means fewer glyphs
        }
    }

    private static void loadBitmap(JsonObject provider) throws Exception {
        Identifier file = Identifier.parse(provider.get("file").getAsString());
        Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                .getResource(Identifier.fromNamespaceAndPath(file.getNamespace(), "textures/" + file.getPath()));
        if (res.isEmpty()) {
            return;
        }
        List<String> rows = provider.getAsJsonArray("chars").asList().stream()
                .map(JsonElement::getAsString).toList();
        int ascent = provider.get("ascent").getAsInt();
        try (InputStream in = res.get().open(); NativeImage image = NativeImage.read(in)) {
            // The column count comes from the first chars row, and cell size is the texture size
            // divided evenly by columns and rows.
            int cols = rows.getFirst().codePointCount(0, rows.getFirst().length());
            int cellW = image.getWidth() / cols;
            int cellH = image.getHeight() / rows.size();
            for (int row = 0; row < rows.size(); row++) {
                int[] cps = rows.get(row).codePoints().toArray();
                for (int col = 0; col < cps.length; col++) {
                    int cp = cps[col];
                    // Codepoint 0 and space mark unused cells. The first provider to define a
                    // codepoint wins; later ones never overwrite it.
                    if (cp == 0 || cp == ' ' || GLYPHS.containsKey(cp)) {
                        continue;
                    }
                    BitSet bits = new BitSet();
                    int width = 0; // advance from the last filled column
                    for (int y = 0; y < cellH; y++) {
                        for (int x = 0; x < cellW; x++) {
                            // A texel counts as filled at alpha 128 or above; the top byte holds
                            // alpha.
                            if ((image.getPixel(col * cellW + x, row * cellH + y) >>> 24) >= 128) {
                                bits.set(y * cellW + x);
                                width = Math.max(width, x + 1);
                            }
                        }
                    }
                    if (width != 0) {
                        // The mask keeps the whole cell width; only the advance is trimmed, to the
                        // last filled column plus one pixel of spacing. Fully empty cells are
                        // never stored, so they fall back to SPACE_ADVANCE.
                        GLYPHS.put(cp, new Glyph(cellW, cellH, ascent, width + 1, bits));
                    }
                }
            }
        }
    }

    private static Bitmap system(String text, String family, int capHeight, boolean bold, boolean italic) {
        int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        FontRenderContext frc = new FontRenderContext(null, false, false);
        Font ref = new Font(family, style, 100);
        // Measures the cap height of "H" at 100pt, then scales linearly. If H is 72px tall and
        // capHeight is 36, the derived size is 50pt. Math.max guards a font with no visible H.
        double cap = ref.createGlyphVector(frc, "H").getVisualBounds().getHeight();
        Font font = ref.deriveFont((float) (100 * capHeight / Math.max(1, cap)));
        GlyphVector gv = font.createGlyphVector(frc, text);
        // Bounds are relative to the baseline origin, so b.y is negative above the baseline and
        // -b.y is the ascent in pixels.
        Rectangle b = gv.getPixelBounds(frc, 0, 0);
        // Text with no ink, such as only spaces, yields a blank 1×1 mask.
        if (b.width <= 0 || b.height <= 0) {
            return new Bitmap(1, 1, 1, new BitSet());
        }
        // Outline fill with antialiasing off for a hard mask.
        BufferedImage image = new BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Shifting by -b.x, -b.y puts the top-left of the pixel bounds at image (0, 0).
        g.fill(gv.getOutline(-b.x, -b.y));
        g.dispose();
        BitSet out = new BitSet();
        for (int y = 0; y < b.height; y++) {
            for (int x = 0; x < b.width; x++) {
                if ((image.getRGB(x, y) >>> 24) >= 128) {
                    out.set(y * b.width + x);
                }
            }
        }
        // The clamp keeps the baseline inside the mask when all ink sits below or above the
        // baseline.
        return new Bitmap(b.width, b.height, Math.clamp(-b.y, 0, b.height), out);
    }
}
