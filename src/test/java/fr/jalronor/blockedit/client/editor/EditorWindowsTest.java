/*
 * Opens the editor's secondary windows through the Fenêtres menu and drives each one with scripted
 * clicks, keys and typing via Game.play, each test in its own temporary run directory. The first
 * test chains Blocks, Palette, Clipboard, Files, Blueprints and History, so later steps act on
 * what earlier ones made: the fills and the paste are what History later undoes. The second test
 * writes an OBJ cube and a PNG into the run directory before play so the Model and Image windows
 * have input, then uses Reference, Views, World and Display. Both tests check the output text and
 * the files saved under the run directory.
 */
package fr.jalronor.blockedit.client.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** D5: the editor's other windows, each used once (Fenêtres menu item i at y 21 + 13 i). */
class EditorWindowsTest {

    @Test
    void blocksPaletteClipboardFilesBlueprintsAndHistoryWindows() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        // Menu items follow the rule in the class comment: y 34 is item 1 and y 151 is item (151 −
        // 21) / 13 = 10. The selection from 2,-60,2 to 4,-58,4 is set before the editor opens
        // because the fills and the copy act on it.
        String out = Game.play(run, List.of(), "tp 2 -60 2", "/be pos1", "tp 4 -58 4", "/be pos2", "key 229",
                "click 547 73", "click 185 3", "click 190 21", "block 3 -59 3",          // Blocs: granite, Remplir
                "click 480 58", "type oak_pl", "key 40", "click 477 73",                 // Blocs: search, pick
                "click 585 225", "click 525 242",                                        // Palette: + Actif, mélange
                "click 466 3", "click 475 34", "click 56 82", "click 183 48",             // Presse-papier: Copier
                "click 466 3", "click 475 151", "click 200 282", "key 224 down", "key 42", "key 224 up",
                "type maison", "key 40", "click 260 299", "click 252 316",               // Fichiers: export .nbt
                "click 205 231", "click 200 109", "click 228 214", "key 40", "click 351 75", // import, paste
                "click 466 3", "click 475 190", "click 240 237", "type tour", "key 40", "click 274 271", // Blueprints
                "click 449 22", "click 466 3", "click 475 60", "click 100 115", "block 3 -59 3"); // Historique
        assertTrue(out.contains("§bActive block: §fGranite") && out.contains("3, -59, 3 = minecraft:granite"), out);
        // The second fill uses the palette mix made just before it, hence "mix Stones" rather than
        // a single block.
        assertTrue(out.contains("§bActive block: §fOak Planks") && out.contains("Fill · mix Stones: 18 block(s)"), out);
        assertTrue(out.contains("§aCopied: §f3×2×3") && out.contains("§aImported: §fmaison")
                && out.contains("Paste: 18 block(s)") && out.contains("§aBlueprint saved: §ftour"), out);
        // Files export and blueprint save write under the run directory; a blueprint must leave
        // both a .schem and a .png.
        assertTrue(Files.exists(run.resolve("blockedit/schematics/maison.nbt"))
                && Files.exists(run.resolve("blockedit/blueprints/tour.schem"))
                && Files.exists(run.resolve("blockedit/blueprints/tour.png")), out);
        // The History click jumps back three steps: the granite fill, the mix fill and the paste,
        // each 18 blocks, so 3 × 18 = 54, and the probed block is air again.
        assertTrue(out.contains("undo ×3: 54 block(s)") && out.contains("3, -59, 3 = minecraft:air"), out); // jump back
    }

    @Test
    void modelImageReferenceViewsWorldAndDisplayWindows() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Files.createDirectories(run.resolve("blockedit/models"));
        // An eight-vertex unit cube with six quad faces, using 1-based vertex indices; scaled to
        // height 4 it must give 4×4×4 and 56 blocks, which is 64 cells less the 2×2×2 = 8 inside.
        Files.writeString(run.resolve("blockedit/models/cube.obj"), "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nv 1 0 1\n"
                + "v 1 1 1\nv 0 1 1\nf 1 2 3 4\nf 5 8 7 6\nf 1 5 6 2\nf 2 6 7 3\nf 3 7 8 4\nf 5 1 4 8\n");
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // Left two columns opaque red, right two opaque blue; at width 4 each pixel becomes one
        // block, giving 4×1×4 = 16.
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, x < 2 ? 0xFFFF0000 : 0xFF0000FF);
        Files.createDirectories(run.resolve("blockedit/images"));
        ImageIO.write(image, "png", run.resolve("blockedit/images/pic.png").toFile());
        // Item y values 164, 177, 320, 333, 346 and 359 are items 11, 12, 23, 24, 25 and 26 by the
        // 21 + 13 i rule.
        String out = Game.play(run, List.of(), "tp 0 -60 -20", "key 229",
                "click 466 3", "click 475 164", "click 210 34", "click 300 121", "key 42", "key 42", "key 42",
                "type 4", "key 40", "wheel 280 300 -1", "wheel 280 300 -1", "wheel 280 300 -1",
                "click 260 327", "tick 10", "key 40", "click 377 16",                    // Modèle 3D, height 4
                "click 466 3", "click 475 177", "click 230 40", "click 310 161", "key 42", "key 42", "key 42",
                "type 4", "key 40", "click 265 277", "tick 10", "key 40", "click 393 22", // Image, width 4
                "click 466 3", "click 475 320", "click 420 172",                         // Référence: en jeu
                "click 466 3", "click 475 333", "click 415 161", "type base", "key 40",   // Vues: save "base"
                "tp 30 -50 30", "click 420 181", "/be pos1", "click 595 142",             // go
                "click 466 3", "click 475 346", "click 580 113", "click 510 166", "frame", "click 611 62", // Monde
                "click 466 3", "click 475 359", "click 506 242", "key 229");              // Affichage: Biomes
        assertTrue(out.contains("cube.obj §7(4×4×4, 56 blocks") && out.contains("Paste: 56 block(s)")
                && out.contains("pic.png §7(4×1×4, 16 blocks)") && out.contains("Paste: 16 block(s)"), out);
        // The view saved as "base" at 0,-20 is restored after the teleport to 30,30, so pos1 is
        // reported near 0,-20.
        assertTrue(out.contains("[chat] pos1: pos1 0 -6") && out.contains(" -20, pos2 —"), out);  // the view at 0, -20
        assertTrue(out.contains("TEXT 424,94 \"Time (00:00)\"") && out.contains("\"● Rain\""), out);
        // Pinning the reference and enabling biomes must persist to the client properties file,
        // not just affect the session.
        String config = Files.readString(run.resolve("config/blockedit-client.properties"));
        assertTrue(config.contains("reference-pinned=true") && config.contains("display-biomes=true"), config);
        // Saved views are stored per world, in a JSON file named after the world.
        assertTrue(Files.readString(run.resolve("blockedit/views/solo-world.json")).contains("\"name\":\"base\""));
    }
}
