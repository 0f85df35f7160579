package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.context.BlockColors;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Conversion d'image en grille de blocs (pixel art) ou en cartes (map art).
 * Sans état : appelable depuis n'importe quel thread.
 */
final class ImageConverter {

    /** Un bloc candidat : son état, sa couleur RVB, et sa couleur de carte. */
    record Candidate(BlockState state, int rgb, int mapCode) {}

    /** Paramètres d'une conversion. {@code candidates} non vide. */
    record Settings(
            ImageImport.Mode mode,
            int width, int height,
            boolean dither,
            List<Candidate> candidates) {}

    /**
     * Résultat : les blocs dans {@code states}, indexés
     * {@code (x * size.getY() + y) * size.getZ() + z}.
     */
    record Result(Vec3i size, BlockState[] states, int blocks) {}

    private ImageConverter() {}

    /** Candidats pixel art : les blocs de la palette. */
    static List<Candidate> pixelArt(List<BlockColors.Entry> palette) {
        return palette.stream()
                .map(e -> new Candidate(e.block().defaultBlockState(),
                        e.rgb(), 0))
                .toList();
    }

    /**
     * Candidats map art : toutes les couleurs de carte non vides, dans chaque
     * nuance.
     */
    static List<Candidate> mapColors() {
        List<Candidate> out = new ArrayList<>();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Id 0 and any id mapping to NONE are skipped. Each remaining colour gives one candidate
        // per brightness, all with air as state.
        for (int id = 1; id < 64; id++) {
            MapColor c = MapColor.byId(id);
            if (c == MapColor.NONE) {
                continue;
            }
            for (MapColor.Brightness b : MapColor.Brightness.values()) {
                // Alpha is masked off so the RGB compares like palette colours. The packed id is
                // masked to 0..255 and later cast to the byte stored in a tile.
                out.add(new Candidate(air,
                        c.calculateARGBColor(b) & 0x00FFFFFF,
                        c.getPackedId(b) & 0xFF));
            }
        }
        return out;
    }

    /**
     * Conversion en map art sur {@code mapsX × mapsY} cartes de 128².
     * Avec « conserver le ratio », l'image est centrée à ses proportions et le
     * reste des cartes reste transparent. Renvoie les cartes rangées ligne par
     * ligne (index {@code carteY * mapsX + carteX}).
     */
    static byte[][] mapTiles(BufferedImage image, int mapsX, int mapsY,
            boolean keepRatio, boolean dither, List<Candidate> colors) {
        int w = mapsX * ImageImport.MAP_SIZE;
        int h = mapsY * ImageImport.MAP_SIZE;
        int[] argb;
        if (keepRatio) {
            int iw = image.getWidth();
            int ih = image.getHeight();
            int fw = w;
            // Example: 2×1 maps (w = 256, h = 128) and a 100×100 image give fh = 256, which is too
            // tall, so fh = 128, fw = 128, ox = 64, oy = 0.
            int fh = Math.max(1, Math.round((float) w * ih / iw));
            if (fh > h) {
                fh = h;
                fw = Math.max(1, Math.round((float) h * iw / ih));
            }
            int[] fit = resample(image, fw, fh);
            argb = new int[w * h];
            int ox = (w - fw) / 2;
            int oy = (h - fh) / 2;
            // Only the fitted rectangle is copied. The margins keep ARGB 0, so quantize returns -1
            // there and those map pixels stay 0.
            for (int y = 0; y < fh; y++) {
                System.arraycopy(fit, y * fw, argb, (oy + y) * w + ox, fw);
            }
        } else {
            argb = resample(image, w, h);
        }
        int[] chosen = quantize(argb, w, h, colors, dither);

        byte[][] tiles = new byte[mapsX * mapsY][ImageImport.MAP_SIZE
                * ImageImport.MAP_SIZE];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = chosen[y * w + x];
                if (c >= 0) {
                    // The shifts and masks hard-code 128 pixels per map and must stay in step with
                    // MAP_SIZE. Pixels at -1 keep byte 0.
                    tiles[(y >> 7) * mapsX + (x >> 7)][(y & 127) * 128
                            + (x & 127)] = (byte) colors.get(c).mapCode;
                }
            }
        }
        return tiles;
    }

    static Result run(BufferedImage image, Settings s) {
        // Checked first because nearest() returns index 0 for an empty list, which would then fail
        // in candidates.get.
        if (s.candidates.isEmpty()) {
            throw new IllegalArgumentException(
                    "Palette vide : cochez au moins un bloc.");
        }
        int w = s.width;
        int h = s.height;

        // 1. Rééchantillonnage en ARGB : moyenne des pixels par prémultiplication
        //    (les contours transparents n'apportent pas de couleur fantôme) ;
        //    pour un agrandissement, plus proche voisin.
        int[] argb = resample(image, w, h);

        // 2. Quantification sur la palette, en espace Lab, pixel par pixel, avec
        //    tramage Floyd–Steinberg en option. Les résultats sont mis en cache,
        //    une case par bande de 4 valeurs par canal. L'alpha à moins de la
        //    moitié laisse de l'air.
        int[] chosen = quantize(argb, w, h, s.candidates, s.dither);

        return pixelArt(chosen, w, h, s);
    }

    /**
     * Rééchantillonnage aire (moyenne des pixels couverts par chaque case).
     * L'alpha est pondéré dans les couleurs : le fond transparent ne déteint pas.
     */
    private static int[] resample(BufferedImage image, int w, int h) {
        int iw = image.getWidth();
        int ih = image.getHeight();
        int[] src = image.getRGB(0, 0, iw, ih, null, 0, iw);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Long products avoid int overflow. The max with y0 + 1 keeps at least one source row
            // when upscaling: ih = 10, h = 20, y = 3 gives y0 = 1, y1 = 2, which is nearest
            // neighbour.
            int y0 = (int) ((long) y * ih / h);
            int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * ih / h));
            for (int x = 0; x < w; x++) {
                int x0 = (int) ((long) x * iw / w);
                int x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * iw / w));
                long sa = 0;
                long sr = 0;
                long sg = 0;
                long sb = 0;
                int n = 0;
                for (int yy = y0; yy < y1; yy++) {
                    for (int xx = x0; xx < x1; xx++) {
                        int p = src[yy * iw + xx];
                        // Colours are weighted by alpha. An opaque red pixel averaged with a
                        // transparent white one gives pure red, not pink, at alpha 127.
                        int a = p >>> 24;
                        sa += a;
                        sr += ((p >> 16) & 0xFF) * a;
                        sg += ((p >> 8) & 0xFF) * a;
                        sb += (p & 0xFF) * a;
                        n++;
                    }
                }
                // A fully transparent box stays 0, which also avoids dividing by zero.
                if (sa != 0) {
                    out[y * w + x] = ((int) (sa / n) << 24)
                            | ((int) (sr / sa) << 16) | ((int) (sg / sa) << 8)
                            | (int) (sb / sa);
                }
            }
        }
        return out;
    }

    /**
     * Quantification sur la palette en espace Lab. Renvoie l'indice du candidat
     * par pixel, ou -1 pour un pixel transparent.
     */
    private static int[] quantize(int[] argb, int w, int h,
            List<Candidate> cands, boolean dither) {
        double[][] labs = new double[cands.size()][];
        for (int i = 0; i < labs.length; i++) {
            labs[i] = BlockColors.lab(cands.get(i).rgb);
        }
        // 18 bits hold the top 6 bits of each channel, 64 values each, and -1 marks an empty slot.
        // Colours in the same band of 4 per channel share the first result found.
        int[] cache = new int[1 << 18]; // entrées : /4 par canal
        Arrays.fill(cache, -1);
        int[] out = new int[w * h];
        float[] err = dither ? new float[w * h * 3] : null;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int p = argb[i];
                // Alpha of 127 or less becomes air, and such pixels pass on no dithering error.
                if ((p >>> 24) < 128) {
                    out[i] = -1;
                    continue;
                }
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                if (err != null) {
                    r = clamp(r + err[i * 3]);
                    g = clamp(g + err[i * 3 + 1]);
                    b = clamp(b + err[i * 3 + 2]);
                }
                // Built from the dithered, clamped channels, so dithering still changes which
                // cache slot is used.
                int key = ((r >> 2) << 12) | ((g >> 2) << 6) | (b >> 2);
                int c = cache[key];
                if (c < 0) {
                    c = cache[key] = nearest(labs, BlockColors.lab(
                            (r << 16) | (g << 8) | b));
                }
                out[i] = c;
                if (err != null) {
                    // Diffusion Floyd–Steinberg : droite, puis les trois voisins
                    // de la ligne suivante.
                    int rgb = cands.get(c).rgb;
                    // The error is taken from the exact dithered colour, not from its cache band.
                    float er = r - ((rgb >> 16) & 0xFF);
                    float eg = g - ((rgb >> 8) & 0xFF);
                    float eb = b - (rgb & 0xFF);
                    spread(err, w, h, x + 1, y, er, eg, eb, 7f / 16f);
                    spread(err, w, h, x - 1, y + 1, er, eg, eb, 3f / 16f);
                    spread(err, w, h, x, y + 1, er, eg, eb, 5f / 16f);
                    spread(err, w, h, x + 1, y + 1, er, eg, eb, 1f / 16f);
                }
            }
        }
        return out;
    }

    /** Ajoute une part de l'erreur au pixel (x, y) ; hors limites, ignorée. */
    private static void spread(float[] err, int w, int h, int x, int y,
            float er, float eg, float eb, float k) {
        // y never goes negative here: only the current row and the next one receive error.
        if (x < 0 || x >= w || y >= h) {
            return;
        }
        int i = (y * w + x) * 3;
        err[i] += er * k;
        err[i + 1] += eg * k;
        err[i + 2] += eb * k;
    }

    private static int clamp(float v) {
        return Math.clamp(Math.round(v), 0, 255);
    }

    /** Candidat au Lab le plus proche (distance euclidienne). */
    private static int nearest(double[][] labs, double[] lab) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < labs.length; i++) {
            double dl = labs[i][0] - lab[0];
            double da = labs[i][1] - lab[1];
            double db = labs[i][2] - lab[2];
            double d = dl * dl + da * da + db * db;
            // Strict comparison, so on ties the lowest index wins.
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    private static Result pixelArt(int[] chosen, int w, int h, Settings s) {
        boolean wall = s.mode == ImageImport.Mode.WALL;
        Vec3i size = wall ? new Vec3i(w, h, 1) : new Vec3i(w, 1, h);
        BlockState[] states = new BlockState[w * h];
        int blocks = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = chosen[y * w + x];
                BlockState st = c < 0 ? Blocks.AIR.defaultBlockState()
                        : s.candidates.get(c).state;
                if (c >= 0) {
                    blocks++;
                }
                // Wall: image row 0 is the top, so it goes to the highest Y (h - 1 - y). Floor:
                // image rows become Z. With Z = 1 or Y = 1, both forms match the index documented
                // on Result.
                states[wall ? x * h + (h - 1 - y) : x * h + y] = st;
            }
        }
        return new Result(size, states, blocks);
    }
}
