/*
 * Exercises the world screens in a running game through Game.play scripts and checks their output
 * with Game.has. The tool menu is opened by holding key 226 and waiting one tick, and its entries
 * are clicked while that key stays down. One test checks that tool-menu settings both show in the
 * HUD and are saved to the client properties file. Another runs two sessions in the same run
 * directory, so the hotbar swap and toolbox stored by the first must be read back by the second.
 * The last checks that the colour picker and the gradient helper put the nearest blocks into the
 * hotbar, and that those blocks can be placed.
 */
package fr.jalronor.blockedit.client.gui;

import static fr.jalronor.blockedit.Game.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The screens of the world (JOBS.md C12-C15) in the started game: the tool menu held open by LAlt, the hotbar swap
 * and toolbox stored in config/blockedit-storage.dat, the colour picker and gradient helper, the HUD.
 */
class ScreensTest {
    @Test
    void toolMenuEntriesApplyAndSaveTheirSettingsAndTheHudShowsThem() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Path config = Files.createDirectories(run.resolve("config")).resolve("blockedit-client.properties");
        // Turning on key and biome display before start makes the HUD draw the held keys and the
        // biome name, which the assertions look for.
        Files.writeString(config, "display-keys=true\ndisplay-biomes=true\n");
        String out = Game.play(run, List.of(), "key 226 down", "tick", "click 340 154", "click 340 154 3",
                "wheel 244 154 1", "click 220 274", "click 244 274", "wheel 268 274 1", "wheel 268 274 1",
                "click 292 274", "click 316 274", "screen", "click 244 94", "key 226 up", "screen",
                "key 224 down", "frame");
        // Each toggle's overlay and the HUD's key names and biome must appear; "no screen" shows
        // the menu closed when key 226 was released.
        has(out, "Replace mode: ON", "Night Vision: ON", "Ghost blocks: OFF", "Flight without inertia: ON",
                "Flight follows camera: ON", "Tool: §fPolygonal selection", "> screen\nno screen",
                "ITEM 423,341 \"Golden Axe\"", "ITEM 445,341 \"Brush\"", "\"Left Alt\"", "\"Right click\"",
                "\"Left Control\"", "\"plains\"");
        // The file written at the end must carry every changed setting; reach=72 and fly-speed=3
        // come from the wheel and click steps, not from the pre-written file.
        String saved = Files.readString(config);
        has(saved, "type-replace=true", "reach=72", "night-vision=true", "ghost-enabled=false", "fly-speed=3",
                "fly-no-inertia=true", "fly-camera=true");
    }

    @Test
    void hotbarSwapAndToolboxAreStoredAndReadBack() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        // The first session swaps stone into the hotbar, places nothing (2,-60,2 stays air), then
        // opens the toolbox and stores oak planks.
        String first = Game.play(run, List.of(), "setblock 2 -60 0 minecraft:stone", "setblock 2 -60 -2 minecraft:oak_planks",
                "look 2 -60 0", "click 0 0 2", "key 226 down", "tick", "click 340 274", "key 226 up", "click 300 108",
                "screen", "key 41", "look 2 -61 2", "use", "block 2 -60 2",
                "look 2 -60 -2", "click 0 0 2", "key 226 down", "tick", "click 364 274", "key 226 up", "tick",
                "key 225 down", "click 244 270", "key 225 up", "screen", "key 41");
        has(first, "ITEM 248,100 \"Stone\"", "2, -60, 2 = minecraft:air", "screen ContainerScreen \"Toolbox\"",
                "ITEM 240,87 \"Oak Planks\"");
        // The storage file must exist between sessions, since the second run reads its state only
        // from disk.
        assertTrue(Files.exists(run.resolve("config/blockedit-storage.dat")));
        // Same run directory, no setup blocks: stone placed at 2,-60,2 proves the swapped hotbar
        // came back from the file.
        String second = Game.play(run, List.of(), "key 226 down", "tick", "click 340 274", "key 226 up", "screen",
                "key 30", "key 41", "look 2 -61 2", "use", "block 2 -60 2", "key 226 down", "tick", "click 364 274",
                "key 226 up", "tick", "screen");
        has(second, "ITEM 248,100 \"Stone\"", "2, -60, 2 = minecraft:stone", "ITEM 240,87 \"Oak Planks\"");
    }

    @Test
    void colourPickerAndGradientGiveTheClosestBlocksToTheHotbar() throws Exception {
        // No run directory is passed. The typed colour 1E1E1E feeds the picker; the gradient steps
        // then fill the hotbar, and "use" places its entries.
        String out = Game.play("key 226 down", "tick", "click 388 274", "key 226 up", "click 276 192", "key 42",
                "key 42", "key 42", "key 42", "key 42", "key 42", "type 1E1E1E", "screen", "click 351 71 2",
                "click 351 71", "click 387 107 3", "screen", "key 41", "look 2 -61 2", "use", "block 2 -60 2",
                "key 226 down", "tick", "click 412 274", "key 226 up", "click 325 33", "click 181 51 3",
                "click 168 311", "click 168 311", "click 168 311", "click 168 311", "screen", "click 380 311",
                "look 2 -61 0", "use", "key 34", "look 0 -61 3", "use", "block 2 -60 0", "block 0 -60 2");
        // The nearest blocks to the typed colour (Blackstone, Coal Block) and the gradient's ends
        // and wools must show as items, and the placed blocks must match them.
        has(out, "ITEM 347,67 \"Blackstone\"", "ITEM 437,67 \"Coal Block\"", "2, -60, 2 = minecraft:blackstone",
                "ITEM 187,267 \"Blackstone\"", "ITEM 331,267 \"Tuff\"", "TEXT 179,308 \"5 blocks\"",
                "ITEM 159,279 \"Black Wool\"", "ITEM 231,279 \"Gray Wool\"", "2, -60, 0 = minecraft:black_wool",
                "0, -60, 2 = minecraft:gray_wool");
    }
}
