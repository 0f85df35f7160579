package fr.jalronor.blockedit.client.capabilities;

import static fr.jalronor.blockedit.Game.has;

import fr.jalronor.blockedit.Game;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Capabilities and world rules in the started game (JOBS.md C11, C16, C17): each toggled in the tool menu (held LAlt)
 * or by its key, then the click it changes; the server mixins (pick-block with data, no trample) and the rules.
 */
class CapabilitiesTest {
    /** Actions, where "menu x y ..." clicks those tool-menu cells while LAlt is held. */
    private static String play(String... actions) throws Exception {
        List<String> all = new ArrayList<>();
        for (String a : actions) {
            if (!a.startsWith("menu ")) {
                all.add(a);
                continue;
            }
            String[] w = a.split(" ");
            all.addAll(List.of("key 226 down", "tick"));
            for (int i = 1; i < w.length; i += 2) all.add("click " + w[i] + " " + w[i + 1]);
            all.add("key 226 up");
        }
        return Game.play(all.toArray(String[]::new));
    }

    @Test
    void eachCapabilityChangesWhatAClickDoes() throws Exception {
        String out = play("tp 0.5 -60 0.5 -90 0", "setblock 2 -60 0 minecraft:oak_stairs[facing=east]",
                "setblock 2 -60 2 minecraft:stone", "setblock 2 -60 -2 minecraft:oak_planks",
                // tinker and replace both on: an empty hand tinkers, a block in hand replaces
                "menu 364 154 340 154", "look 2 -60 0", "use", "look 2 -60 2", "click 0 0 2", "look 2 -60 -2", "use",
                "block 2 -60 0", "block 2 -60 -2",
                "menu 364 154 340 154 292 154", "tp 0.5 -60 0.5 -90 -60", "use", "block 2 -56 0",
                // bulldozer: the armed tool takes the click first, then the bare hand breaks
                "menu 292 154 316 154", "tp 0.5 -60 0.5 -90 0", "key 5", "look 2 -60 0", "attack", "block 2 -60 0",
                "key 5", "attack", "block 2 -60 0",
                // no updates: a hand break leaves the fence next to it connected
                "setblock 5 -60 4 minecraft:oak_fence", "setblock 6 -60 4 minecraft:stone",
                "setblock 5 -60 6 minecraft:oak_fence", "setblock 6 -60 6 minecraft:stone", "menu 316 154",
                "tp 7.5 -60 4.5 90 0", "look 6 -60 4", "attack", "menu 236 214", "tp 7.5 -60 6.5 90 0", "look 6 -60 6",
                "attack", "block 5 -60 4", "block 5 -60 6",
                // infinite reach, then fast place while the button is held
                "tp 0.5 -60 0.5 -90 0", "setblock 12 -60 0 minecraft:oak_planks", "look 12 -60 0", "use",
                "block 11 -60 0", "menu 236 214 244 154 268 154", "look 12 -60 0", "use", "block 11 -60 0",
                "setblock 4 -59 0 minecraft:stone", "look 4 -59 0", "drag 268 154 268 154 3", "look 3 -59 0", "tick",
                "look 2 -59 0", "tick", "release", "block 2 -59 0", "block 1 -59 0", "frame");
        has(out, "Tinkering: §ffacing §7= §fnorth", "2, -60, 0 = minecraft:oak_stairs[facing=north",
                "2, -60, -2 = minecraft:stone", "Place in mid-air: ON", "2, -56, 0 = minecraft:stone",
                "Bulldozer: ON", "pos1 §fpos1 2 -60 0", "2, -60, 0 = minecraft:oak_stairs",
                "Selection tool: OFF\n> attack\n> block 2 -60 0\n2, -60, 0 = minecraft:air",
                "5, -60, 4 = minecraft:oak_fence[east=false", "No block updates: ON",
                "5, -60, 6 = minecraft:oak_fence[east=true", "looking at nothing in reach\n> use\n> block 11 -60 0\n"
                        + "11, -60, 0 = minecraft:air", "Infinite reach: ON", "11, -60, 0 = minecraft:stone",
                "Fast placing: ON", "2, -59, 0 = minecraft:stone", "1, -59, 0 = minecraft:stone",
                "ITEM 445,341 \"Spyglass\"", "ITEM 463,341 \"Sugar\"");
    }

    @Test
    void pickWithDataKeepsTheStateAndWorldRulesHold() throws Exception {
        String out = play("setblock 2 -60 0 minecraft:oak_stairs[facing=east,half=top]", "look 2 -60 0",
                "key 224 down", "click 0 0 2", "key 224 up", "look 2 -61 2", "use", "block 2 -60 2",
                "look 2 -60 0", "click 0 0 2", "look 0 -61 3", "use", "block 0 -60 2",
                // trampling, then the editor's world window: no trampling and frozen time
                "setblock 5 -61 5 minecraft:farmland", "setblock 7 -61 5 minecraft:farmland", "tp 5.5 -57 5.5",
                "tick 20", "block 5 -61 5", "key 229", "tick", "click 470 6", "click 480 346", "click 500 324",
                "click 500 131", "key 229", "tp 7.5 -57 5.5", "tick 20", "block 7 -61 5",
                // the tool menu's clock, weather and game modes
                "tp 0.5 -60 0.5 0 0", "key 226 down", "tick", "wheel 308 214 1", "tick 40", "screen", "click 308 214",
                "tick 40", "screen", "click 284 214", "click 284 214 3", "click 372 214", "key 226 up",
                "look 2 -60 0", "attack", "block 2 -60 0");
        has(out, "2, -60, 2 = minecraft:oak_stairs[facing=east,half=top",
                "0, -60, 2 = minecraft:oak_stairs[facing=south,half=bottom", "5, -61, 5 = minecraft:dirt",
                "7, -61, 5 = minecraft:farmland", "Time: 07:00", "Clock 07:00 (frozen)", "Time running",
                "Clock 07:02", "Weather: Rain", "Weather: Clear",
                "2, -60, 0 = minecraft:oak_stairs[facing=east,half=top");
    }

    @Test
    void inSurvivalFallsHurtAndSprintingTiresUnlessTheWorldRulesSayNo() throws Exception {
        // Survival (tool menu), a 10-block fall; invulnerable on (editor World window), the same fall; a long sprint
        // (W + LCtrl), then no hunger on (it refills food).
        String out = play("menu 372 214", "tp 0.5 -50 0.5", "tick 30", "key 229", "tick", "click 470 6",
                "click 480 346", "click 500 220", "key 229", "tp 0.5 -50 0.5 180 0", "tick 30", "key 26 down",
                "key 224 down", "tick 900", "key 224 up", "key 26 up", "frame", "key 229", "click 500 237", "key 229",
                "tick", "frame");
        has(out, "\"health 13/20\"\n  TEXT 351,321 \"food 19/20\"",
                "\"health 13/20\"\n  TEXT 351,321 \"food 20/20\"\n> quit");
    }

    @Test
    void forcePlaceOnAPluginServerPlacesWhatCannotSurvive() throws Exception {
        String out = Game.play(Files.createTempDirectory("blockedit-run"), List.of("--multiplayer"),
                "setblock 1 -61 0 minecraft:stone", "setblock 2 -60 2 minecraft:poppy", "look 2 -60 2", "click 0 0 2",
                "look 1 -61 0", "use", "block 1 -60 0", "key 226 down", "tick", "click 212 214", "key 226 up",
                "look 1 -61 0", "use", "tick 3", "block 1 -60 0");
        has(out, "1, -60, 0 = minecraft:air", "Forced placing: ON", "1, -60, 0 = minecraft:poppy");
    }
}
