/*
 * Runs one scripted game session in a fresh run directory: it places a few blocks, opens the
 * editor, uses each selection tool from the tool bar in turn and sends "/be" after each, then uses
 * the Selection window's analysis export and the pick tool. Each "/be" reply records the selection
 * made just before it, so the assertions below follow the script's order. The checks match those
 * replies against the SELECTION prefix, read the CSV written under blockedit/analyses, and look
 * for the pick overlays.
 */
package fr.jalronor.blockedit.client.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** D4: the selection tools with the Selection window (analysis export) and the pick tool, clicked on the world. */
class EditorToolsTest {

    /**
     * Shared prefix of every "/be" status reply; a change to the reported limits or history size
     * breaks all five selection checks at once.
     */
    private static final String SELECTION = "[chat] BlockEdit: solo (max 1000000 blocks, history 100) — selection: ";

    @Test
    void selectionToolsSelectWhatIsClickedAndTheAnalysisIsExported() throws Exception {
        // A new temporary directory for this run means the analyses folder listed below holds only
        // this run's export.
        Path run = Files.createTempDirectory("blockedit-run");
        // Looking straight down from y -55: the screen centre is block 0,0 (39 px per block on the floor, x left, z up).
        String out = Game.play(run, List.of(), "setblock 0 -60 0 minecraft:stone", "setblock 1 -60 0 minecraft:stone",
                "setblock 2 -60 0 minecraft:stone", "setblock 2 -60 1 minecraft:stone",
                "setblock 0 -60 3 minecraft:oak_planks", "tp 0.5 -55 0.5 0 90", "key 229",
                "drag 320 180 281 141", "release", "/be",
                "click 10 20", "click 40 38", "click 320 180", "click 242 102 3", "click 242 180 3", "/be",
                "click 10 20", "click 40 52", "click 359 219", "click 281 219 3", "click 359 141 3", "/be",
                "click 10 20", "click 40 66", "click 320 180", "/be",
                "click 10 20", "click 40 80", "click 281 258", "/be",
                "click 10 20", "click 40 94", "drag 300 160 360 160", "wheel 360 220 0", "wheel 300 220 0", "release",
                "/be", "wheel 320 180 0", "wheel 100 200 -1", "wheel 100 200 -1", "wheel 100 200 -1",
                "wheel 100 200 -1", "wheel 100 200 -1", "wheel 100 200 -1", "wheel 100 200 -1", "wheel 100 200 -1",
                "wheel 100 200 -1", "wheel 100 200 -1", "wheel 100 200 -1", "wheel 100 200 -1", "click 150 330",
                "wheel 100 200 -1", "wheel 100 200 -1", "wheel 100 200 -1", "click 160 310",
                "click 10 40", "click 320 43", "key 225 down", "click 242 180", "key 225 up");
        // Box: the drag from the centre (block 0,0) to 39 px left and 39 px up moves one block
        // along x and one along z, so the corners span x 0..1 and z 0..1.
        assertTrue(out.contains(SELECTION + "0 -61 0 → 1 -60 1 (2×2×2 = 8 blocks)"), out);                 // box
        assertTrue(out.contains(SELECTION + "0 -60 0 → 2 -60 1 (3×1×2, free shape: 4 blocks)"), out);      // polygon, wand
        assertTrue(out.contains(SELECTION + "-1 -61 -1 → 1 -61 1 (3×1×3, free shape: 6 blocks)"), out);    // convex
        // The brush tool at radius 2 gives a 5×5×5 bounds, yet only 81 blocks are in the free
        // shape, so the reply must report both figures.
        assertTrue(out.contains(SELECTION + "-1 -63 -4 → 3 -59 0 (5×5×5, free shape: 81 blocks)"), out);   // brush r 2
        assertTrue(out.contains(SELECTION + "-1 -61 -1 → 0 -60 0 (2×2×2, free shape: 4 blocks)"), out);    // lasso
        Path csv;
        // The listing is closed by try-with-resources; orElseThrow fails the test if no .csv was
        // written.
        try (Stream<Path> files = Files.list(run.resolve("blockedit/analyses"))) {
            csv = files.filter(p -> p.toString().endsWith(".csv")).findFirst().orElseThrow();
        }
        // Rows are ';'-separated; 3 of the 4 analysed blocks are grass (75.00) and 1 is stone
        // (25.00).
        assertTrue(Files.readString(csv).contains("Grass Block;minecraft:grass_block;3;75.00;3;3\n"
                + "Stone;minecraft:stone;1;25.00;1;1"), Files.readString(csv));
        // The pick clicks at the end of the script must report both the oak planks placed at
        // 0,-60,3 and the stone.
        assertTrue(out.contains("[overlay] §bActive block: §fOak Planks") && out.contains("[overlay] §bSource: §fStone"), out);
    }
}
