/*
 * Scripted game sessions against a plugin server check that BlockEdit's edits, history, world
 * controls, shared blueprints and views, and block-entity data all go through the server. Each
 * test starts Game.play in a fresh temporary run directory with command-line options such as
 * --multiplayer, feeds it an ordered list of chat commands, key codes, clicks and ticks, and
 * checks the returned log. The expected fragments are listed in the order they should appear. One
 * test also runs solo, and one runs with a server that refuses BlockEdit.
 */
package fr.jalronor.blockedit.client.backend;

import static fr.jalronor.blockedit.Game.hasInOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * PluginBackend in the multiplayer game against the plugin-server stand-in (JOBS.md F1, F2, and its history contract);
 * block-entity data in solo too.
 */
class PluginBackendTest {

    @Test
    void editsAndWorldOperationsGoThroughThePluginServer() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        // The image window lists files from blockedit/images under the run directory, so the
        // folder must exist before the game starts.
        Files.createDirectories(run.resolve("blockedit/images"));
        // A 4×4 black PNG is small enough for one map, which is why the end of this test expects
        // "1 framed map(s)".
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", run.resolve("blockedit/images/a.png").toFile());
        String out = Game.play(run, List.of("--multiplayer"),
                "/be pos1", "tp 2 -60 2", "/be pos2", "/be set minecraft:stone", "block 1 -60 1",
                "/be biome minecraft:desert", "/be undo 2", "block 1 -60 1", "/be redo", "block 1 -60 1",
                // Tool menu (LAlt held): weather twice, clock, frozen time, survival, creative, toolbox (Escape closes).
                "key 226 down", "tick", "click 288 218", "click 288 218", "wheel 312 218 1", "click 312 218",
                "click 376 218", "click 352 218", "click 368 278", "key 226 up", "key 41",
                // Settings: max blocks 5000.
                "/be config", "click 370 37", "click 440 67", "key 77", "key 42", "key 42", "key 42", "key 42",
                "key 42", "key 42", "key 42", "type 5000", "click 235 341", "key 41", "/be",
                // Editor, Display window: create a block display, nudge it, delete it, undo the deletion.
                "key 229", "click 470 6", "click 490 372", "click 470 36", "click 330 300", "tick 3",
                "click 628 88", "key 76", "/be undo",
                // Windows > Import an image: map art (1 map) on the floor, aimed with the mouse, placed with Enter.
                "click 634 19", "click 470 6", "click 490 177", "click 223 145", "click 391 196", "click 280 278",
                "tick 3", "wheel 440 300 0", "tick", "click 440 300", "key 40", "/be undo");
        // Tracing the history: pos1 at 0,-60,0 and pos2 at 2,-60,2 select 3×1×3 = 9 blocks, and
        // the biome change is the second entry, so undoing both gives 10 blocks, one for the
        // biome. Redo reapplies only the 9-block set. The tool menu and settings steps add no
        // entries, so the status still reads undo 1 / redo 1. The later lines read undo 3 / redo 1
        // after each of the two final undos, because new edits leave nothing to redo and each undo
        // moves one entry there.
        hasInOrder(out, "[plugin] hello from BlockEdit", "Enabled on this server.", "1, -60, 1 = minecraft:stone",
                "cell(s) 4×4×4 — undo 2 / redo 0", "undo ×2: 10 block(s) — undo 0 / redo 2",
                "1, -60, 1 = minecraft:air", "redo: 9 block(s) — undo 1 / redo 1", "1, -60, 1 = minecraft:stone",
                "[plugin] weather RAIN", "[plugin] weather THUNDER", "[plugin] time 1000",
                "[plugin] world state [FREEZE_TIME]", "[plugin] game mode survival", "[plugin] game mode creative",
                "[plugin] toolbox opened", "[plugin] toolbox closed",
                "[plugin] config max 5000, history 100", "BlockEdit: server (max 5000 blocks, undo 1, redo 1)",
                "[plugin] spawned minecraft:block_display at ", "[plugin] removed minecraft:block_display",
                "undo: 1 block(s) — undo 3 / redo 1", "[plugin] map art: 1 framed map(s)",
                "undo: 1 block(s) — undo 3 / redo 1");
    }

    @Test
    void sharedBlueprintsAndViewsRoundTrip() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        // The blueprint is saved from the same 3×1×3 stone selection, which shows up as "3×1×3 ·
        // Player" in the server's list.
        String out = Game.play(run, List.of("--multiplayer"),
                "/be pos1", "tp 2 -60 2", "/be pos2", "/be set minecraft:stone", "key 229",
                // File > Blueprints: save "tour", choose it, share it, list the server's, download, delete.
                "click 10 6", "click 30 112", "click 260 238", "type tour", "click 280 272", "click 250 100",
                "key 41", "click 365 202", "click 239 59", "frame", "click 432 76", "click 447 76", "frame",
                // Views: save one at 10 -60 20, share it, then join it from the server's list (teleport).
                "click 449 25", "tp 10 -60 20", "click 440 6", "click 460 21", "click 440 6", "click 460 60",
                "click 594 181", "tp 0 -60 0", "click 450 288");
        // The view is numbered #2 after blueprint #1 was deleted, and joining it is checked
        // through the plugin's teleport message to x 10.
        hasInOrder(out, "[plugin] shared blueprint #1 \"tour\"", "\"3×1×3 · Player\"", "[plugin] sending blueprint #1",
                "Blueprint downloaded: §fserver/tour", "[plugin] deleted blueprint #1", "\"No shared blueprints",
                "[plugin] shared view #2", "[plugin] teleport minecraft:overworld 10,");
        // The download is checked on disk as a non-empty .schem under blueprints/serveur, even
        // though the chat message shows server/tour.
        assertTrue(Files.size(run.resolve("blockedit/blueprints/serveur/tour.schem")) > 0);
    }

    @Test
    void aHeldGestureIsOneHistoryEntry() throws Exception {
        // Bulldozer on (tool menu), then attack held over the floor: every broken block joins one group.
        String out = Game.play(Files.createTempDirectory("blockedit-run"), List.of("--multiplayer"),
                "key 226 down", "tick", "click 320 158", "key 226 up", "look 0 -61 0", "drag 320 158 320 158 1",
                "tick 40", "release", "/be", "block 0 -62 0", "/be undo", "block 0 -61 0", "block 0 -62 0", "/be");
        // While the attack is held for 40 ticks, the bulldozer breaks four blocks, and the status
        // shows undo 1, so all four form a single entry. One undo restores grass at -61 and dirt
        // at -62 and leaves undo 0 / redo 1.
        hasInOrder(out, "Bulldozer: ON", "(max 1000000 blocks, undo 1, redo 0)", "0, -62, 0 = minecraft:air",
                "undo: 4 block(s) — undo 0 / redo 1", "0, -61, 0 = minecraft:grass_block",
                "0, -62, 0 = minecraft:dirt", "(max 1000000 blocks, undo 0, redo 1)");
    }

    @Test
    void aChestPickedWithItsDataIsReplacedInWithItsItemsSoloAndOnTheServer() throws Exception {
        // setblock with NBT, Ctrl+middle-click pick, Replace capability (tool menu), right click on a stone.
        for (List<String> options : List.of(List.<String>of(), List.of("--multiplayer"))) {
            // The same script runs once solo (no options) and once with --multiplayer, so both
            // paths must carry the chest's Items data through pick and Replace.
            String out = Game.play(Files.createTempDirectory("blockedit-run"), options,
                    "setblock 2 -60 0 minecraft:chest[facing=west]{Items:[{Slot:0b,id:\"minecraft:diamond\",count:3}]}",
                    "look 2 -60 0", "key 224 down", "click 0 0 2", "key 224 up", "setblock 2 -60 3 minecraft:stone",
                    "key 226 down", "tick", "click 340 154", "key 226 up", "look 2 -60 3", "use", "tick 3",
                    "block 2 -60 3");
            // The replaced block keeps the picked facing=west and gains the default type=single
            // and waterlogged=false, along with the three diamonds in slot 0.
            hasInOrder(out, "2, -60, 3 = minecraft:chest[facing=west,type=single,waterlogged=false] "
                    + "{Items:[{Slot:0b,id:\"minecraft:diamond\",count:3}]}");
        }
    }

    @Test
    void aRefusingServerLeavesBlockEditOff() throws Exception {
        // --refuse makes the server decline with the given message. The pos1 and set commands that
        // follow must then change nothing.
        String out = Game.play(Files.createTempDirectory("blockedit-run"),
                List.of("--multiplayer", "--refuse", "Pas de BlockEdit ici"),
                "/be pos1", "/be set minecraft:stone", "block 0 -60 0", "/be");
        // The block at 0,-60,0 stays air, which shows that /be set did nothing while BlockEdit was
        // inactive.
        hasInOrder(out, "[chat] §c[BlockEdit] Disabled: Pas de BlockEdit ici", "Inactive (neither a single-player world",
                "0, -60, 0 = minecraft:air", "BlockEdit: inactive");
        // A refused client must never reach the capabilities exchange. The full log is passed as
        // the failure message.
        assertFalse(out.contains("[plugin] capabilities"), out);
    }
}
