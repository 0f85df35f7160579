package fr.jalronor.blockedit.client.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** D4 terrain tool with the Terrain window: every terrain, manipulation and fluid mode, gravity and biome of the selection. */
class EditorTerrainTest {

    /** Mode buttons of the Terrain window, in its order (Elevation ... Fluid ball). */
    private static final String[] MODES = {"60 60", "157 60", "72 76", "145 76", "70 92", "69 120", "154 120", "60 136",
        "154 136", "66 152", "160 152", "57 180", "150 180"};

    @Test
    void everyTerrainModeChangesTheGroundAsItsWindowSays() throws Exception {
        List<String> a = new ArrayList<>();
        // A 5x5 stone platform at y -60 around 0,0 with a 2-block pillar, and a floating block above 0,6.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) a.add("setblock " + x + " -60 " + z + " minecraft:stone");
        a.addAll(List.of("setblock 0 -59 0 minecraft:stone", "setblock 0 -58 0 minecraft:stone",
                "setblock 0 -57 6 minecraft:stone", "tp 0.5 -60 6.5", "/be pos1", "tp 0.5 -54 6.5", "/be pos2",
                "tp 0.5 -45 0.5 0 90", "key 229", "click 10 80"));
        // Selection rows (window scrolled down): gravity, then the biome two steps on, applied.
        for (int i = 0; i < 8; i++) a.add("wheel 100 200 -1");
        a.addAll(List.of("click 160 297", "click 208 328", "click 208 328", "click 165 345", "block 0 -60 6"));
        for (int i = 0; i < 8; i++) a.add("wheel 100 200 1");
        // Each mode stroked once over the pillar (elevation held a few frames), then undone.
        for (String mode : MODES) {
            a.addAll(List.of("click " + mode, "drag 320 180 300 170", "tick 3", "release", "tick 3",
                    "/be undo"));
        }
        // Modify in variant mode: exposed full blocks become their family's slab or stairs.
        a.addAll(List.of("click 160 152", "click 151 260", "drag 320 180 300 170", "release", "tick 3",
                "block 0 -58 0", "block 2 -60 0"));
        String out = Game.play(a.toArray(String[]::new));
        assertTrue(out.contains("Gravity · all: 2 block(s)") && out.contains("0, -60, 6 = minecraft:stone")
                && out.contains("Biome · savanna: 2 cell(s)"), out);
        for (String label : List.of("Elevation", "Slope", "Level", "Autoshade", "Smoothed snow", "Smooth", "Deform",
                "Roughness", "Cracks", "Extrude", "Flood fill", "Fluid ball")) {
            assertTrue(out.matches("(?s).*\\[chat] §7\\[BlockEdit] " + label + " · [1-9]\\d* blocks.*"), label + "\n" + out);
        }
        assertTrue(out.contains("0, -58, 0 = minecraft:stone_slab[type=bottom") && out.contains("2, -60, 0 = minecraft:stone_stairs["),
                out);
    }
}
