/*
 * Launches the real game through Game.play and checks its console output: the mod and its mixins
 * load, the /be status line is English by default and French when options.txt sets lang:fr_fr, and
 * a block query reads back the full placed state.
 */
package fr.jalronor.blockedit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void launcherStartsTheModWithItsMixinsAndAnswersBe() throws Exception {
        String out = Game.play("/be", "setblock 2 -60 3 minecraft:oak_stairs[facing=east,half=top]", "block 2 -60 3");
        // The count is matched literally, so a change in mixin targets changes this expected text.
        assertTrue(out.contains("mixins applied to 15 target classes"), out);
        assertTrue(out.contains("BlockEdit chargé") && out.contains("BlockEdit client chargé"), out);
        assertTrue(out.contains("[chat] BlockEdit: solo (max 1000000 blocks, history 100)"), out);
        assertTrue(out.contains("2, -60, 3 = minecraft:oak_stairs[facing=east,half=top,shape=straight,waterlogged=false]"), out);
    }

    @Test
    void aFrenchClientKeepsTheFrenchText() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        // Written before launch so the client starts with a French language.
        Files.writeString(run.resolve("options.txt"), "lang:fr_fr\n");
        String out = Game.play(run, List.of(), "/be");
        assertTrue(out.contains("[chat] BlockEdit : solo (max 1000000 blocs, historique 100) — sélection"), out);
    }
}
