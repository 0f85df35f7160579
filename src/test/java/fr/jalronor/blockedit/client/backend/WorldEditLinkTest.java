/*
 * Checks the WorldEdit link both solo (--worldedit) and on a plugin server (--multiplayer
 * --worldedit). Selections made with /be and // must follow each other, and BlockEdit's undo and
 * redo must also cover edits made with //set.
 */
package fr.jalronor.blockedit.client.backend;

import static fr.jalronor.blockedit.Game.hasInOrder;

import fr.jalronor.blockedit.Game;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The WorldEdit link (JOBS.md F3): in single-player through SoloWorldEdit, on the plugin server by SELECTION(_SYNC). */
class WorldEditLinkTest {

    @Test
    void soloSelectionSyncsBothWaysAndWorldEditEditsAreUndoneByBlockEdit() throws Exception {
        // Stone over 0..2 is 9 blocks, and oak planks over the synced 5..6 selection is 4. Undoing
        // two entries gives 13 = 4 + 9, so the //set was recorded in BlockEdit's history, and redo
        // brings back the 9 stone blocks.
        String out = Game.play(Files.createTempDirectory("blockedit-run"), List.of("--worldedit"),
                "/be pos1", "tp 2 -60 2", "/be pos2", "tick 6", "//set minecraft:stone", "block 1 -60 1",
                "tp 5 -60 5", "//pos1", "tp 6 -60 6", "//pos2", "tick 6", "/be", "/be set minecraft:oak_planks",
                "/be undo 2", "block 5 -60 6", "block 1 -60 1", "/be redo", "block 1 -60 1");
        hasInOrder(out, "Operation completed (9 blocks affected).", "1, -60, 1 = minecraft:stone",
                "selection: 5 -60 5 → 6 -60 6", "Oak Planks: 4 block(s) — undo 2 / redo 0",
                "undo ×2: 13 block(s) — undo 0 / redo 2", "5, -60, 6 = minecraft:air", "1, -60, 1 = minecraft:air",
                "redo: 9 block(s) — undo 1 / redo 1", "1, -60, 1 = minecraft:stone");
    }

    @Test
    void pluginServerSyncsTheWorldEditSelectionBothWaysAndBlockEditUndoesItsEdits() throws Exception {
        String out = Game.play(Files.createTempDirectory("blockedit-run"), List.of("--multiplayer", "--worldedit"),
                "/be pos1", "tp 2 -60 3", "/be pos2", "//set minecraft:stone", "block 2 -60 3", "/be undo",
                "block 2 -60 3", "tp 7 -60 7", "//pos1", "tp 8 -60 9", "//pos2", "tick 6", "/be");
        // The selection 0,-60,0 to 2,-60,3 covers 3×1×4 = 12 blocks. A single /be undo reverts all
        // of them, which shows that the //set became one BlockEdit entry.
        hasInOrder(out, "[plugin] WorldEdit selection [0, -60, 0] [2, -60, 3]", "Operation completed (12 blocks affected).",
                "2, -60, 3 = minecraft:stone", "undo: 12 block(s) — undo 0 / redo 1", "2, -60, 3 = minecraft:air",
                "selection: 7 -60 7 → 8 -60 9");
    }
}
