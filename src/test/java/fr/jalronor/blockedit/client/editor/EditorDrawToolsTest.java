package fr.jalronor.blockedit.client.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** D4 draw tools (shape, path + profile editor, model, text, stamp, array, deform, tree) and the rules they rest on. */
class EditorDrawToolsTest {

    @Test
    void shapePathProfileModelAndTextBuildWhatTheirWindowsSay() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        // Looking straight down from y -45: the screen centre is block 0,0, 15.5 px per block (x to the left, z up).
        String out = Game.play(run, List.of(), "tp 0.5 -45 0.5 0 90", "key 229",
                // Shape: size 3 sphere, octahedron, cuboid (counts shown while pending), cuboid applied.
                "click 10 100", "click 155 53", "type 3", "key 40", "click 155 70", "type 3", "key 40",
                "click 155 87", "type 3", "key 40", "click 320 180", "frame",
                "click 120 36", "click 60 117", "frame", "click 120 36", "click 60 65", "frame", "key 40",
                // Path, Catmull-Rom stroke through three nodes on row z -3.
                "click 10 120", "click 289 226", "click 320 226", "click 351 226", "key 40",
                // Profile editor: unnamed save refused, then a 4-cell profile swept along row z 6.
                "click 120 53", "click 80 69", "click 120 84", "click 372 274", "click 420 274", "click 468 274",
                "click 420 226", "click 50 22", "key 42", "key 42", "key 42", "key 42", "key 42", "key 42",
                "click 87 303", "click 50 22", "type arc", "click 87 303", "click 84 337", "click 289 87", "click 351 87", "key 40",
                // Catenary with sag 2 on row z 3 (stroke mode again).
                "click 120 36", "click 60 65", "click 155 53", "type 2", "key 40", "click 120 70", "click 80 112",
                "click 289 134", "click 351 134", "key 40",
                // Model: convex hull of three points.
                "click 10 140", "click 289 273", "click 351 273", "click 320 304", "key 40",
                // Text in a system font (the game font has no resources here).
                "click 10 160", "click 212 53", "click 420 180", "key 40",
                "block -1 -61 -1", "block 1 -59 1", "block 0 -58 0",
                "block 2 -60 -3", "block 0 -60 -3", "block -2 -60 -3", "block 0 -60 -2",
                "block 0 -60 6", "block 0 -59 6", "block 0 -60 7", "block 0 -58 6",
                "block 0 -62 3", "block 2 -60 3", "block 0 -60 3", "block 0 -60 -8");
        assertTrue(out.contains("\"19 blocks\"") && out.contains("\"7 blocks\"") && out.contains("\"27 blocks\""), out);
        assertTrue(out.contains("-1, -61, -1 = minecraft:stone") && out.contains("1, -59, 1 = minecraft:stone")
                && out.contains("0, -58, 0 = minecraft:air"), out);
        assertTrue(out.contains("2, -60, -3 = minecraft:stone") && out.contains("0, -60, -3 = minecraft:stone")
                && out.contains("-2, -60, -3 = minecraft:stone") && out.contains("0, -60, -2 = minecraft:air"), out);
        assertTrue(out.contains("[overlay] §cGive the profile a name."), out);
        assertTrue(Files.readString(run.resolve("blockedit/profiles/arc.profile"))
                .startsWith("9 5 4 0\n3 0 minecraft:stone\n"), out);
        assertTrue(out.contains("0, -60, 6 = minecraft:stone") && out.contains("0, -59, 6 = minecraft:stone")
                && out.contains("0, -60, 7 = minecraft:stone") && out.contains("0, -58, 6 = minecraft:air"), out);
        // The catenary hangs 2 blocks below its end nodes in the middle.
        assertTrue(out.contains("0, -62, 3 = minecraft:stone") && out.contains("2, -60, 3 = minecraft:stone")
                && out.contains("0, -60, 3 = minecraft:air"), out);
        assertTrue(out.contains("Modelling Convex hull · ") && out.contains("0, -60, -8 = minecraft:stone"), out);
        assertTrue(out.matches("(?s).*\\[chat] §7\\[BlockEdit] Text .* · [1-9]\\d* blocks.*"), out);
    }

    @Test
    void aRenamedProfileThatFailsToSaveKeepsItsOldFile() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Path profiles = Files.createDirectories(run.resolve("blockedit/profiles/neu.profile")).getParent();
        Files.writeString(profiles.resolve("route.profile"), "1 1 0 0\n0 0 minecraft:gold_block\n");
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/blockedit-client.properties"), "path-mode=PROFILE\npath-profile=route\n");
        // Modify "route", rename it "neu" (a folder holds that file name, so the save fails) and save.
        String out = Game.play(run, List.of(), "key 229", "click 11 129", "click 100 103", "click 50 22",
                "key 42", "key 42", "key 42", "key 42", "key 42", "type neu", "click 87 303");
        assertTrue(out.contains("[overlay] §cProfile not saved."), out);
        assertTrue(Files.exists(profiles.resolve("route.profile")), out);
    }

    @Test
    void emptyTextInTheGameFontPlacesNothing() throws Exception {
        // "Texte" erased from the text field, then the text placed: an empty line in the game font.
        String out = Game.play("tp 0.5 -45 0.5 0 90", "key 229", "click 10 160", "click 100 33",
                "key 42", "key 42", "key 42", "key 42", "key 42", "click 320 180", "frame");
        assertTrue(out.contains("\"Text · 0 blocks · Enter = apply · Esc = cancel\""), out);
    }

    @Test
    void stampArrayDeformAndTreeUseTheClipboardSelectionAndTheirSettings() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        List<String> a = new java.util.ArrayList<>(List.of("tp 0.5 -45 0.5 0 90", "key 229",
                "click 10 260", "click 320 180", "click 10 180", "click 320 180", "key 41",
                "tp 0.5 -60 0.5", "/be pos1", "tp 0.5 -55 0.5", "/be pos2"));
        for (int y = -60; y <= -56; y++) a.add("setblock 0 " + y + " 0 minecraft:gold_block");
        a.addAll(List.of("/be copy", "tp 0.5 -45 0.5 0 90", "key 229",
                "click 10 180", "click 320 226", "block 0 -56 -3", "block 0 -55 -3", // stamp the pillar at 0,-3
                "click 10 280", "click 320 118", "key 40",            // array: 5 copies 8 apart in X from 0,4
                "click 10 260", "tick 8", "key 40", "block 0 -56 0", "block 3 -57 0", // deform: bend it 90° east
                "click 10 300", "wheel 320 273 0", "click 320 273")); // tree at 0,-6
        for (int i = 0; i < 20; i++) a.add("wheel 100 200 -1");
        a.addAll(List.of("click 100 317", "block 8 -56 4", "block 32 -60 4", "block 40 -60 4", "block 0 -60 -6"));
        String out = Game.play(run, List.of(), a.toArray(String[]::new));
        // Harmless mistakes: nothing selected, nothing to stamp.
        assertTrue(out.contains("[overlay] §eDeform: select some blocks first")
                && out.contains("[overlay] §cNo stamp: copy a selection (Ctrl+C) or check a file."), out);
        assertTrue(out.contains("0, -56, -3 = minecraft:gold_block") && out.contains("0, -55, -3 = minecraft:air"), out);
        assertTrue(out.contains("8, -56, 4 = minecraft:gold_block") && out.contains("32, -60, 4 = minecraft:gold_block")
                && out.contains("40, -60, 4 = minecraft:air"), out);
        assertTrue(out.contains("Deform Bend · ") && out.contains("0, -56, 0 = minecraft:air")
                && out.contains("3, -57, 0 = minecraft:gold_block"), out);
        assertTrue(out.contains("Tree Oak · ") && out.contains("0, -60, -6 = minecraft:oak_wood[axis=y]"), out);
        try (Stream<Path> files = Files.list(run.resolve("blockedit/schematics"))) {
            assertTrue(files.anyMatch(p -> p.toString().endsWith(".schem")), out);
        }
    }
}
