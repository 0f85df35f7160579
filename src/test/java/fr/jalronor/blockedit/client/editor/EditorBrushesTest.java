package fr.jalronor.blockedit.client.editor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** D4 paint tool with the Brush and Mask windows: brush shapes, paint and drawing modes, a Lua script brush and mask. */
class EditorBrushesTest {

    @Test
    void paintModesShapesAndLuaScriptsChangeTheWorldAsTheWindowsSay() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Path scripts = Files.createDirectories(run.resolve("blockedit/scripts"));
        Files.writeString(scripts.resolve("dessus.lua"), "return y == -61\n");
        Files.writeString(scripts.resolve("rayures.lua"), "if block == \"minecraft:air\" then return nil end\n"
                + "if x % 2 == 0 then return \"minecraft:gold_block\" end\nreturn \"minecraft:oak_planks\"\n");
        // Looking down from y -45: block (x, z) of the floor is at screen (320 - 15.5 x, 180 - 15.5 z).
        String out = Game.play(run, List.of(), "setblock -6 -60 -6 minecraft:stone", "setblock -6 -59 -6 minecraft:stone",
                "tp 0.5 -45 0.5 0 90", "key 229", "click 10 60", "click 216 192", "click 190 185",
                // Painter, radius 2, non-air only: sphere (0, 6), cube (-6, 6), cylinder (5, 6); rock (5, -10).
                "click 320 87", "tick 2", "click 120 168", "click 413 87", "tick 2", "click 166 168", "click 243 87",
                "tick 2", "click 56 168", "click 163 136", "click 243 335", "tick 2", "click 190 185",
                // Radius 1: noise (0, 0), gradient along Y (-6, 0), biome brush with the next biome (5, 0).
                "click 160 60", "click 320 180", "tick 2", "click 148 76", "click 413 180", "tick 2",
                "click 72 76", "click 212 216", "click 243 180", "tick 2",
                // Drawing modes: freehand (0, -6), sculpt (5, -6), Shift weld = melt the pillar (-6, -6).
                "click 64 120", "click 320 273", "tick 2", "click 157 120", "click 243 273", "tick 2",
                "click 63 136", "key 225 down", "click 413 273", "key 225 up", "tick 2",
                // Lua script brush (rayures.lua) under a Lua script mask (dessus.lua: only y -61), at (0, -3).
                "click 69 92", "click 212 216", "click 10 60", "click 54 226", "click 190 226", "frame",
                "click 320 226", "tick 2", "click 54 247", "click 413 226", "tick 3",  // then inverted, at (-6, -3)
                "block -6 -62 0", "block -6 -61 0", "block -6 -59 -6", "block 0 -61 -3", "block 1 -61 -3",
                "block 0 -62 -3", "block 0 -60 -3", "block -6 -61 -3", "block -6 -62 -3");
        // Below the air: sphere d² <= r² + r gives 81 - 30 cells, cube 125 - 50, cylinder 5 x 21 - 42.
        assertTrue(out.contains("Painter · 51 blocks") && out.contains("Painter · 75 blocks")
                && out.contains("Painter · 63 blocks"), out);
        assertTrue(out.matches("(?s).*Noise · \\d+ blocks.*") && out.contains("Biome brush · river: "), out);
        // The gradient (with jitter) puts palette stones in place of the grass and dirt.
        assertTrue(out.contains("Gradient · 14 blocks") && !out.contains("-6, -62, 0 = minecraft:dirt")
                && !out.contains("-6, -61, 0 = minecraft:grass"), out);
        assertTrue(out.contains("Freehand · ") && out.contains("Sculpt · ") && out.contains("Rock · ")
                && out.contains("Weld / Melt (remove) · ") && out.contains("-6, -59, -6 = minecraft:air"), out);
        assertTrue(out.contains("TEXT 102,261 \"dessus.lua\"") && out.contains("Script · 9 blocks"), out);
        assertTrue(out.contains("0, -61, -3 = minecraft:gold_block") && out.contains("1, -61, -3 = minecraft:oak_planks")
                && out.contains("0, -62, -3 = minecraft:dirt") && out.contains("0, -60, -3 = minecraft:air"), out);
        assertTrue(out.contains("-6, -61, -3 = minecraft:grass_block") && out.contains("-6, -62, -3 = minecraft:gold_block"), out);
        assertFalse(out.contains("[error]"), out);
    }
}
