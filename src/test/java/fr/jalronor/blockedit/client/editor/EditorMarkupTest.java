package fr.jalronor.blockedit.client.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** D4 ruler, annotations (saved per world) and display entities (created, set from the window, read back, deleted). */
class EditorMarkupTest {

    @Test
    void rulerMeasuresAnnotationsAreSavedAndDisplaysFollowTheirWindow() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        String out = Game.play(run, List.of(), "tp 0.5 -45 0.5 0 90", "key 229",
                "click 10 320", "click 289 180", "click 351 149", "frame",                  // ruler 2,0 → -2,2
                "click 10 340", "click 65 70", "drag 289 211 351 211", "release",          // red line
                "click 65 36", "click 120 157", "type Bonjour", "key 40", "click 320 149", // text annotation
                "click 30 20", "click 320 180", "click 251 207", "click 251 207", "key 41", // block display, scale X +0.2
                "click 320 180", "frame", "key 76", "frame");                              // picked again, deleted
        assertTrue(out.contains("\"Total: 4.47\"") && out.contains("\"Blocks: 5 × 1 × 3\""), out);
        String notes = Files.readString(run.resolve("blockedit/annotations/solo-world.json"));
        assertTrue(notes.startsWith("[{\"type\":\"LINE\",\"dimension\":\"minecraft:overworld\",\"color\":-49088,")
                && notes.contains("{\"type\":\"TEXT\",\"dimension\":\"minecraft:overworld\",\"color\":-49088,\"size\":3.0,"
                + "\"text\":\"Bonjour\""), notes);
        // The picked display reads its scale back from the entity; after Delete the window has no entity.
        assertTrue(out.contains("TEXT 46,69 \"Entity: Block\"") && out.contains("TEXT 187,102 \"-59.5\"")
                && out.contains("TEXT 193,204 \"1.2\""), out);
        assertTrue(out.lastIndexOf("\"Entity: Block\"") < out.lastIndexOf("> key 76"), out);
    }
}
