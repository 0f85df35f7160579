/*
 * Runs scripted play sessions against the started game and checks the text they print. Each test
 * builds a list of command strings and hands it to Game.play, which returns a transcript; Game.has
 * or the JUnit assertions then look for expected lines in it. The commands place blocks, press
 * keys by scancode, click, look, attack, use, scroll and query blocks or status. tool gives the
 * four steps that pick a tool from the LAlt menu. play joins the groups in argument order, so each
 * tool pick runs before the steps listed after it.
 */
package fr.jalronor.blockedit.client.tools;

import static fr.jalronor.blockedit.Game.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The hotbar tools and keys (JOBS.md C1-C10, A3) in the started game: the tool slot armed with B or picked in the
 * tool menu (held LAlt), clicks on blocks the test placed reaching the tools through the client mixins.
 */
class ToolsTest {
    /** Tool menu cell of the n-th tool (0 selection .. 8 symmetry), clicked while LAlt is held. */
    private static String[] tool(int n) {
        // Holds Left Alt (scancode 226), lets one tick pass, clicks cell n and releases the key.
        // Cells sit 24 pixels apart on row 94, so tool 3 is clicked at x 220 + 72 = 292 and tool 8
        // at x 412.
        return new String[] {"key 226 down", "tick", "click " + (220 + 24 * n) + " 94", "key 226 up"};
    }

    private static String play(String[]... groups) throws Exception {
        // Order is kept because each step acts on the state the earlier ones left.
        return Game.play(Arrays.stream(groups).flatMap(Arrays::stream).toArray(String[]::new));
    }

    @Test
    void selectionPolygonAndConvexToolsSetTheSelection() throws Exception {
        // Key 5 is B in the scancode names of the InputConstants stub. Attack and use then set the
        // two corners. The expected text shows scroll 1 shifting the 3×1×3 box one block along x,
        // from 3..5 to 4..6.
        String out = play(new String[] {"setblock 3 -60 0 minecraft:stone", "setblock 5 -60 2 minecraft:stone",
                "setblock 4 -60 4 minecraft:stone", "setblock 0 -60 4 minecraft:stone", "setblock 2 -58 2 minecraft:stone",
                "key 5", "look 3 -60 0", "attack", "look 5 -60 2", "use", "scroll 1", "/be"}, tool(1),
                new String[] {"look 3 -60 0", "attack", "look 4 -60 4", "use", "look 0 -60 4", "use",
                        "look 4 -60 4", "attack", "scroll 1", "attack", "/be"}, tool(2),
                new String[] {"look 5 -60 2", "use", "look 0 -60 4", "use", "look 2 -58 2", "use", "/be"});
        // The polygon corners 3 -60 0, 4 -60 4 and 0 -60 4 span 0..4 on x and z, which gives 5×1×5
        // with 15 blocks in the shape. After the corner at 4 -60 4 is picked and scrolled, the
        // bounds reach z 5 and 17 blocks. The convex corner at 2 -58 2 raises the box top to y
        // -58.
        has(out, "pos1 §fpos1 3 -60 0, pos2 —", "pos2 §f3 -60 0 → 5 -60 2 (3×1×3 = 9 blocks)",
                "selection: 4 -60 0 → 6 -60 2 (3×1×3 = 9 blocks)", "Tool: §fPolygonal selection",
                "3 corner(s) · 0 -60 0 → 4 -60 4 (5×1×5, free shape: 15 blocks)", "Corner picked",
                "selection: 0 -60 0 → 4 -60 5 (5×1×6, free shape: 17 blocks)", "Tool: §fConvex selection",
                "1 corner(s) · 5 -60 2 → 5 -60 2", "3 corner(s) · 0 -60 2 → 5 -58 4");
    }

    @Test
    void moveCloneStackSmearAndExtrudeChangeTheWorld() throws Exception {
        String out = play(new String[] {"tp 0.5 -60 0.5 -90 0", "setblock 3 -60 0 minecraft:stone",
                "setblock 3 -59 0 minecraft:oak_stairs[facing=east]", "setblock 2 -60 3 minecraft:gold_block",
                "setblock 2 -59 3 minecraft:oak_planks"}, tool(3),
                new String[] {"look 3 -60 0", "attack", "look 3 -59 0", "use", "scroll 1", "scroll 1", "key 21", "use"},
                tool(4), new String[] {"scroll 1", "use"}, tool(5), new String[] {"scroll 1", "scroll 1", "use",
                        "block 3 -60 0", "block 5 -60 0", "block 5 -59 0", "block 6 -59 0", "block 7 -59 0", "block 8 -59 0"},
                tool(6), new String[] {"look 2 -60 3", "attack", "look 2 -59 3", "use", "scroll 1", "scroll 1", "use",
                        "block 2 -60 4", "block 2 -59 5", "block 2 -59 6"},
                tool(7), new String[] {"look 2 -59 5", "use", "block 1 -59 5", "attack", "block 1 -59 3"});
        // The checks that 8 -59 0 and 2 -59 6 stay air bound how far stack and smear reach.
        has(out, "Move: 4 block(s)", "3, -60, 0 = minecraft:air", "5, -60, 0 = minecraft:stone",
                "5, -59, 0 = minecraft:oak_stairs[facing=south", "Clone: 2 block(s)",
                "6, -59, 0 = minecraft:oak_stairs[facing=south", "Stack ×2: 2 block(s)",
                "7, -59, 0 = minecraft:oak_stairs[facing=south", "8, -59, 0 = minecraft:air",
                "Smear §f0 0 2", "2, -60, 4 = minecraft:gold_block", "2, -59, 5 = minecraft:oak_planks",
                "2, -59, 6 = minecraft:air", "Extrude: 3 block(s)", "1, -59, 5 = minecraft:oak_planks",
                "Extrude (remove)", "1, -59, 3 = minecraft:air");
    }

    @Test
    void symmetryRotatesHandPlacementsAndBreaksAroundTheNode() throws Exception {
        // The hand-placed stairs must show up in four turns around column 2, 2: at 3,2 facing
        // east, 2,3 facing south, 1,2 facing west and 2,1 facing north. They are counted as 3
        // extra blocks, and breaking one copy clears the other three.
        String out = play(new String[] {"setblock 2 -60 0 minecraft:oak_stairs", "look 2 -60 0", "click 0 0 2"},
                tool(8), new String[] {"look 2 -61 2", "use", "key 21", "key 21", "key 20", "look 4 -61 2", "use",
                        "block 3 -60 2", "block 2 -60 3", "block 1 -60 2", "block 2 -60 1", "look 1 -60 2", "attack",
                        "block 3 -60 2", "block 2 -60 3", "block 2 -60 1", "setblock 5 -60 2 minecraft:stone",
                        "tp 8.5 -60 2.5", "look 5 -60 2", "use", "block 2 -60 -2"});
        // In the final check, using the east face of 5 -60 2 from x 8.5 places a block at 6 -60 2.
        // That is an offset of (4, 0) from the node column. One quarter turn maps it to (0, -4),
        // which is the expected 2 -60 -2.
        has(out, "rotation ×4 (block centre)", "Symmetry: 3 block(s) — undo 1",
                "3, -60, 2 = minecraft:oak_stairs[facing=east", "2, -60, 3 = minecraft:oak_stairs[facing=south",
                "1, -60, 2 = minecraft:oak_stairs[facing=west", "2, -60, 1 = minecraft:oak_stairs[facing=north",
                "Symmetry: 3 block(s) — undo 2", "3, -60, 2 = minecraft:air", "2, -60, 3 = minecraft:air",
                "2, -60, 1 = minecraft:air", "2, -60, -2 = minecraft:oak_stairs[facing=south");
    }

    @Test
    void keysEditTheSelectionAndDriveThePastePlacement() throws Exception {
        // The scancodes used here are 224 Left Control, 6 C, 76 Delete, 26 W, 28 Y, 27 X, 25 V, 41
        // Escape and 40 Enter. The expected text reads Ctrl+C as copy, Delete as clear, Ctrl+W as
        // undo, Ctrl+Y as redo and Ctrl+X as cut. Two Ctrl+V pastes are cancelled, one by Escape
        // and one by use, before the third is confirmed with Enter.
        String out = Game.play("tp 0.5 -60 0.5 -90 0", "setblock 3 -60 0 minecraft:stone",
                "setblock 3 -59 0 minecraft:oak_stairs[facing=east]", "key 5", "look 3 -60 0", "attack", "look 3 -59 0",
                "use", "key 224 down", "key 6", "key 224 up", "key 76", "block 3 -60 0",
                "key 224 down", "key 26", "key 224 up", "block 3 -60 0", "key 224 down", "key 28", "key 224 up",
                "block 3 -60 0", "key 224 down", "key 26", "key 27", "key 224 up", "block 3 -59 0",
                "key 224 down", "key 25", "key 224 up", "key 41", "screen",
                "key 224 down", "key 25", "key 224 up", "use",
                "look 5 -61 0", "key 224 down", "key 25", "key 224 up", "key 21", "key 10", "key 11", "scroll 1",
                "key 40", "block 5 -60 0", "block 5 -59 0", "key 20", "key 20", "/be", "scroll 1", "look 3 -61 3", "use");
        has(out, "Copied: §f1×2×1", "Clear: 2 block(s)", "3, -60, 0 = minecraft:air", "undo: 2 block(s)",
                "3, -60, 0 = minecraft:stone", "redo: 2 block(s)", "Cut: 2 block(s)", "3, -59, 0 = minecraft:air",
                "[overlay] §7Paste cancelled\n> screen\nno screen", "> use\n[overlay] §7Paste cancelled",
                "rot 270° mirror · air §aoverwrites", "Paste: 2 block(s)",
                "5, -60, 0 = minecraft:stone", "5, -59, 0 = minecraft:oak_stairs[facing=south",
                "Selection cleared", "Tool: OFF", "selection: pos1 —, pos2 —", "pos2 §fpos1 —, pos2 2 -61 2");
    }

    @Test
    void pauseScreenCancelsAMapArtPlacementAndCloses() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Fills all 256 pixels of the 16×16 image with one opaque colour; for example, i = 17 sets
        // pixel (1, 1).
        for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, 0xFFC81E1E);
        ImageIO.write(image, "png", Files.createDirectories(run.resolve("blockedit/images")).resolve("rouge.png").toFile());
        // Editor (RShift), Windows > Import an image, the file, mode map art, place; then aim at a wall outside it.
        String out = Game.play(run, List.of(), "setblock 3 -60 0 minecraft:stone", "key 229", "tick", "click 470 6",
                "click 480 177", "click 230 41", "click 388 142", "click 388 142", "click 290 278", "tick 5", "key 229",
                "tp 0.5 -60 0.5 -90 0", "look 3 -60 0", "attack", "key 41", "screen", "key 40");
        // Passing out as the message prints the whole transcript when the check fails.
        assertTrue(out.contains("Map art 1 × 1 maps") && out.contains("> key 41\n> screen\nno screen"), out);
        assertFalse(out.contains("Map art placed"), out);
    }
}
