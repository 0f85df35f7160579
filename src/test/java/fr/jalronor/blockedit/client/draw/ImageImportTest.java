/*
 * Tests the image readers directly and through the game. WebpDecoder and SvgRasterizer are checked
 * for sizes, pixel colours, transparency and errors. Then PNG, JPG, WebP, SVG and a broken file
 * are each imported from the image window as pixel art on the floor at different x positions, and
 * a PNG is also placed as map art. Every case is verified by reading placed blocks and chat
 * messages from the returned log.
 */
package fr.jalronor.blockedit.client.draw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** E4: images (png, jpg, webp, svg) to pixel art and map art through the image window; the WebP and SVG readers. */
class ImageImportTest {
    /** 8×4, left half gold (250, 238, 77), right half lapis (74, 128, 255); lossy, made with cwebp -q 90. */
    static final String GOLD_LAPIS_WEBP = "UklGRlQAAABXRUJQVlA4IEgAAACQAgCdASoIAAQAAMASJagCdHIAq//cAAUV1u/nAAD+/5ie6PSh9xkEs///15k3/cZBLP/"
            + "+vMvnft5Skf/9O71T28pSP65wAAA=";
    /** The same picture, lossless (VP8L), made with cwebp -lossless. */
    static final String LOSSLESS_WEBP = "UklGRiIAAABXRUJQVlA4TBYAAAAvB8AAAA9wSfdD6b9Jdv5jCYWP6H8A";
    /**
     * The viewBox is 6×4: gold fills the left 3×4 and lapis fills only the top 3×2 of the right
     * half, so the bottom-right area stays transparent.
     */
    static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 6 4\">"
            + "<rect width=\"3\" height=\"4\" fill=\"#faee4d\"/><rect x=\"3\" width=\"3\" height=\"2\" fill=\"#4a80ff\"/></svg>";

    @Test
    void webpAndSvgReadersGiveTheImage() throws Exception {
        // decode fills this two-element array with width and height and returns the pixels as ARGB
        // ints in row order.
        int[] size = new int[2];
        int[] argb = WebpDecoder.decode(Base64.getDecoder().decode(GOLD_LAPIS_WEBP), size);
        assertArrayEquals(new int[] {8, 4}, size);
        // Row 0 as dwebp decodes it.
        assertArrayEquals(new int[] {0xFFF9EE50, 0xFFF9EE50, 0xFFF9EF4E, 0xFFE6EB93, 0xFF6084BF, 0xFF4D80FF, 0xFF4B81FF,
            0xFF4B82FF}, Arrays.copyOf(argb, 8));
        IOException lossless = assertThrows(IOException.class,
                () -> WebpDecoder.decode(Base64.getDecoder().decode(LOSSLESS_WEBP), size));
        assertTrue(lossless.getMessage().contains("VP8L"), lossless.getMessage());
        // A RIFF container whose form type is not WEBP must be rejected with an IOException.
        assertThrows(IOException.class, () -> WebpDecoder.decode("RIFF\0\0\0\0AVI LIST".getBytes(), size));
        Path svg = Files.createTempFile("vec", ".svg");
        Files.writeString(svg, SVG);
        BufferedImage img = SvgRasterizer.read(svg);
        assertEquals(6, img.getWidth());
        assertEquals(4, img.getHeight());
        assertEquals(0xFFFAEE4D, img.getRGB(1, 1));
        assertEquals(0xFF4A80FF, img.getRGB(4, 0));
        // Pixel (4,3) lies in the bottom-right area that no rect covers, so its alpha byte is 0.
        assertEquals(0, img.getRGB(4, 3) >>> 24);
        assertThrows(IOException.class, () -> SvgRasterizer.read(svg.resolveSibling("absent.svg")));
    }

    @Test
    void imagesBecomePixelArtAndMapArt() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Path dir = Files.createDirectories(run.resolve("blockedit/images"));
        Files.createDirectories(run.resolve("config"));
        // image-width=8 scales each import to 8 blocks wide. The 6×4 SVG becomes 8 × 4·8/6 ≈ 5.3,
        // which is shown as 8×1×5.
        Files.writeString(run.resolve("config/blockedit-client.properties"), "image-width=8\n");
        BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
        BufferedImage rgb = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) {
                // The PNG's right bottom quarter is fully transparent, so it places 32 − 8 = 24
                // blocks. The JPG has no alpha channel and places all 32.
                img.setRGB(x, y, x < 4 ? 0xFFFAEE4D : y < 2 ? 0xFF4A80FF : 0);
                rgb.setRGB(x, y, x < 4 ? 0xFAEE4D : 0x4A80FF);
            }
        }
        ImageIO.write(img, "png", dir.resolve("pix.png").toFile());
        ImageIO.write(rgb, "jpg", dir.resolve("pix.jpg").toFile());
        Files.write(dir.resolve("pix.webp"), Base64.getDecoder().decode(GOLD_LAPIS_WEBP));
        Files.writeString(dir.resolve("vec.svg"), SVG);
        Files.writeString(dir.resolve("broken.png"), "not an image");
        // Image window (tool bar), file rows at y 32 + 13 i: broken.png, pix.jpg, pix.png, pix.webp, vec.svg.
        String[] actions = {"setblock 80 -60 4 minecraft:stone", "key 229", "click 11 249"};
        // Each pair is {row y in the file list, player x}: pix.jpg at x 20, pix.png at 0, pix.webp
        // at 40, vec.svg at 60, broken.png at 100. This keeps the imports from overlapping.
        int[][] rows = {{45, 20}, {58, 0}, {71, 40}, {84, 60}, {32, 100}};
        for (int[] row : rows) {
            // For each file, the player stands at x and looks at the floor 3 blocks ahead, then
            // the file row is clicked, and key 40 (Enter) places it.
            actions = SchematicsTest.cat(actions, "tp " + row[1] + " -60 0", "look " + row[1] + " -61 3", "click 60 " + row[0],
                    "click 100 271", "tick 20", "key 40");
        }
        // Mode ▶ ▶ = map art of pix.png on the stone wall: Esc, aim, left click, Enter.
        String out = Game.play(run, List.of(), SchematicsTest.cat(actions, "click 218 136", "click 218 136", "click 60 58",
                "click 100 271", "tick 20", "key 41", "tp 80 -60 0", "look 80 -60 4", "attack", "tick 2", "key 40", "tick 2", "/be undo",
                "block -4 -60 0", "block 3 -60 0", "block 3 -60 3", "block 36 -60 0", "block 43 -60 0", "block 43 -60 3",
                "block 56 -60 0", "block 63 -60 0", "block 63 -60 4"));
        // An image placed from player x spans x−4 to x+3, with rows running along z from 0. For
        // pix.png at x 0, that puts gold at -4 and lapis at 3, with air at z 3 where the source
        // pixels are transparent.
        assertTrue(out.contains("Image: §fpix.png §7(8×1×4, 24 blocks)") && out.contains("-4, -60, 0 = minecraft:gold_block")
                && out.contains("3, -60, 0 = minecraft:lapis_block") && out.contains("3, -60, 3 = minecraft:air"), out);
        assertTrue(out.contains("Image: §fpix.jpg §7(8×1×4, 32 blocks)"), out);
        assertTrue(out.contains("Image: §fpix.webp §7(8×1×4, 32 blocks)") && out.contains("36, -60, 0 = minecraft:gold_block")
                && out.contains("43, -60, 3 = minecraft:lapis_block"), out);
        // The SVG image is 5 rows deep (z 0..4), and its bottom-right corner at 63,-60,4 is left
        // as air from the transparent area.
        assertTrue(out.contains("Image: §fvec.svg §7(8×1×5, 32 blocks)") && out.contains("56, -60, 0 = minecraft:gold_block")
                && out.contains("63, -60, 0 = minecraft:lapis_block") && out.contains("63, -60, 4 = minecraft:air"), out);
        // broken.png holds plain text, so the import reports an unrecognised format instead of
        // placing blocks.
        assertTrue(out.contains("Image import failed: unrecognised format"), out);
        // An 8×4 image fits on one map, and the undo that follows reports a single block(s) entry
        // for the map art.
        assertTrue(out.contains("Map art placed: 1 maps") && out.contains("undo: 1 block(s)"), out);
    }
}
