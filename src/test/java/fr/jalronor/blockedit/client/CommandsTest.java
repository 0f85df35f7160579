/*
 * Plays scripted sessions of /be and // commands in a launched game through Game.play, then checks
 * chat lines and block x y z read-backs with Game.has, which finds each string anywhere in the
 * output, so their order is not checked. Each test places its own blocks and sets the selection by
 * teleporting and running pos1 and pos2, so every coordinate follows from those steps. Launcher
 * options add WorldEdit, multiplayer or a server refusing BlockEdit; directionWords calls
 * parseDirection without a game.
 */
package fr.jalronor.blockedit.client;

import static fr.jalronor.blockedit.Game.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Vec3i;

import org.junit.jupiter.api.Test;

/** The typed commands (JOBS.md B) in the started single-player game, on blocks the test places. */
class CommandsTest {

    @Test
    void selectionSetReplaceAndUndoRedoCounts() throws Exception {
        // The first /be set and /be shift run before any position is set, which is where the
        // selection errors in the check come from. Three one-block replaces fill the history and
        // the set of minecraft:nothing fails without adding to it, so undo 2 reverts the planks
        // and log replaces (2 blocks, undo 1 / redo 2) and redo brings back the gold block (undo 2
        // / redo 1).
        String out = Game.play("/be set minecraft:stone", "/be shift 1 nord",
                "setblock 1 -60 1 minecraft:oak_stairs[facing=east]", "setblock 2 -60 1 minecraft:oak_log",
                "setblock 3 -60 1 minecraft:oak_planks", "tp 1 -60 1", "/be pos1", "tp 3 -60 2", "/be pos2", "/be",
                "/be replace minecraft:oak_stairs[facing=east] minecraft:oak_stairs[facing=west]",
                "/be replace #minecraft:logs minecraft:gold_block", "/be replace minecraft:oak_planks minecraft:dirt",
                "/be set minecraft:nothing", "/be undo 2", "block 2 -60 1", "block 3 -60 1", "/be redo",
                "block 1 -60 1", "block 2 -60 1", "/be set minecraft:stone", "block 2 -60 2",
                "/be shift 2 nord", "/be shift 1 ne", "/be shift 1 haut", "/be shift 1 regard", "/be shift 1 zzz",
                "/be expand 2", "/be contract 1", "/be smoothsel", "/be invert", "/be nonair", "/be clear", "/be");
        // The selection 1 -60 1 → 3 -60 2 is 3×1×2 = 6 blocks; shift 2 nord moves z from 1..2 to
        // -1..0, ne adds one to x and takes one from z, haut raises y to -59. Expand 2 grows the
        // box by two on each side to 7×5×6 = 210 blocks and contract 1 takes that to 5×3×4 = 60.
        has(out, "[chat] §c[BlockEdit] Incomplete selection", "[chat] No selection.",
                "BlockEdit: solo (max 1000000 blocks, history 100) — selection: 1 -60 1 → 3 -60 2 (3×1×2 = 6 blocks)",
                "Unknown block type 'minecraft:nothing'", "undo ×2: 2 block(s) — undo 1 / redo 2",
                "2, -60, 1 = minecraft:oak_log[axis=y]", "3, -60, 1 = minecraft:oak_planks",
                "redo: 1 block(s) — undo 2 / redo 1", "1, -60, 1 = minecraft:oak_stairs[facing=west",
                "2, -60, 1 = minecraft:gold_block", "Fill · Stone: 6 block(s)", "2, -60, 2 = minecraft:stone",
                "Selection: 1 -60 -1 → 3 -60 0", "Selection: 2 -60 -2 → 4 -60 -1", "Selection: 2 -59 -2 → 4 -59 -1",
                "Selection: 2 -59 -1 → 4 -59 0", "Unknown direction: zzz", "Expanded by 2 §f210 blocks",
                "Shrunk by 1 §f60 blocks", "Smoothed §f28 blocks", "Inverted §f32 blocks", "Non-air only §f3 blocks",
                "Selection cleared.", "selection: pos1 —, pos2 —");
    }

    @Test
    void clipboardRotateFlipAndSchematics() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        // Rotate 45 is refused with the multiple-of-90 message, while the plain rotate turns the
        // east stair to south and the x log to z. The schematic was saved from the unrotated copy,
        // so the later load pastes the stair still facing east and the log along x.
        String out = Game.play(run, List.of(), "setblock 1 -60 1 minecraft:oak_stairs[facing=east]",
                "setblock 2 -60 1 minecraft:oak_log[axis=x]", "tp 1 -60 1", "/be pos1", "tp 2 -60 1", "/be pos2",
                "/be copy", "/be schem save maison", "tp 0.5 -60 -5.5", "look 0 -61 -8", "/be rotate 45",
                "/be rotate", "attack", "block 0 -60 -9", "block 0 -60 -8", "block 0 -61 -8",
                "look 4 -61 -8", "/be paste", "/be flip x", "key 40", "block 2 -60 -8", "block 3 -60 -8",
                "/be cut", "block 1 -60 1", "/be schem load absent.schem", "/be schem load maison.schem",
                "look -4 -61 -8", "/be paste", "use", "/be paste", "attack", "block -4 -60 -8", "block -3 -60 -8",
                "setblock 9 -60 1 minecraft:red_mushroom_block[down=false]", "tp 9 -60 1", "/be pos1", "/be pos2",
                "/be copy", "tp 9.5 -60 -5.5", "look 9 -61 -8", "/be paste", "/be flip y", "key 40", "block 9 -60 -8");
        // Flip x turns the stair from east to west and leaves the x log along x; flip y on the
        // mushroom block placed with down=false reads back up=false, down=true.
        has(out, "Angle: a multiple of 90", "0, -60, -9 = minecraft:oak_stairs[facing=south",
                "0, -60, -8 = minecraft:oak_log[axis=z]", "0, -61, -8 = minecraft:grass_block", // not broken
                "2, -60, -8 = minecraft:oak_log[axis=x]",
                "3, -60, -8 = minecraft:oak_stairs[facing=west", "Cut: 2 block(s)", "1, -60, 1 = minecraft:air",
                "Unreadable file: absent.schem", "Loaded into the clipboard", "Paste cancelled",
                "-4, -60, -8 = minecraft:oak_stairs[facing=east", "-3, -60, -8 = minecraft:oak_log[axis=x]",
                "9, -60, -8 = minecraft:red_mushroom_block[down=true,east=true,north=true,south=true,up=false");
        // The save lands under the run folder at blockedit/schematics with a .schem suffix, which
        // is why this test makes its own run folder.
        assertTrue(Files.size(run.resolve("blockedit/schematics/maison.schem")) > 0);
    }
    @Test
    void stackAndMoveInParsedDirections() throws Exception {
        // The selection is two blocks along x, so each stack copy is offset by that size: stack 2
        // est fills x 3..4 and 5..6, ne offsets two east and one north (3 -60 0), haut one up,
        // //stack 1 ouest puts the log at x 0, and regard resolves to south here.
        String out = Game.play("/be stack 1 nord", "setblock 1 -60 1 minecraft:stone",
                "setblock 2 -60 1 minecraft:oak_log[axis=x]", "tp 1 -60 1", "/be pos1", "tp 2 -60 1", "/be pos2",
                "/be stack 2 est", "block 5 -60 1", "block 6 -60 1", "/be stack 1 haut", "block 1 -59 1",
                "/be stack 1 ne", "block 3 -60 0", "/be stack 1 regard", "block 2 -60 2", "/be stack 1 zz",
                "//stack 1 ouest", "block 0 -60 1", "/be move 3 nord", "block 1 -60 1", "block 2 -60 -2",
                "//move 1 haut", "block 1 -59 -2", "/be", "/be move 1 xx");
        has(out, "[chat] §c[BlockEdit] Incomplete selection", "Stack: 2 copy(ies) east",
                "5, -60, 1 = minecraft:stone", "6, -60, 1 = minecraft:oak_log[axis=x]", "1, -59, 1 = minecraft:stone",
                "Stack: 1 copy(ies) north-east", "3, -60, 0 = minecraft:stone", "Stack: 1 copy(ies) south",
                "2, -60, 2 = minecraft:oak_log", "Unknown direction: zz", "0, -60, 1 = minecraft:oak_log",
                "Move: 3 block(s) north", "1, -60, 1 = minecraft:air", "2, -60, -2 = minecraft:oak_log",
                "Move: 1 block(s) up", "1, -59, -2 = minecraft:stone", "selection: 1 -59 -2 → 2 -59 -2",
                "Unknown direction: xx");
    }

    @Test
    void selectionAndTerrainOperations() throws Exception {
        // The box 1 -60 5 → 3 -58 7 holds 3×3×3 = 27 blocks; hollow 1 empties only the centre 2
        // -59 6 and fill puts it back. After the slab, water and fence replace three stones, the
        // distribution shows 24 of 27, i.e. 88.9 %.
        String out = Game.play("/be analyse", "tp 1 -60 5", "/be pos1", "setblock 3 -59 7 minecraft:stone",
                "tp 3 -58 7", "/be pos2", "/be set minecraft:stone", "/be hollow", "block 2 -59 6", "/be fill",
                "block 2 -59 6", "setblock 2 -58 6 minecraft:oak_slab", "setblock 1 -58 6 minecraft:water",
                "setblock 3 -58 6 minecraft:oak_fence", "//distr",
                "/be material minecraft:oak_planks minecraft:spruce_planks", "block 2 -58 6", "/be waterlog",
                "block 2 -58 6", "/be drain", "block 2 -58 6", "block 1 -58 6", "/be update", "block 3 -58 6",
                "/be smooth 2", "/be autoshade",
                "setblock 5 -58 0 minecraft:stone", "setblock 6 -58 0 minecraft:sand", "setblock 6 -59 1 minecraft:stone",
                "tp 5 -60 0", "/be pos1", "tp 6 -58 1", "/be pos2", "/be gravity sable", "block 6 -60 0",
                "block 5 -58 0", "/be gravity", "block 5 -60 0", "/be snow 2", "block 5 -59 0",
                "/be biome minecraft:desert", "/be biome minecraft:desert", "/be biome nowhere");
        // In the box 5 -60 0 → 6 -58 1, gravity sable drops only the sand to 6 -60 0 and leaves
        // the stone at 5 -58 0; the plain gravity then drops that stone to 5 -60 0, where snow 2
        // lays two layers on top. Setting desert twice changes 1 cell, then 0.
        has(out, "Analysis: no blocks", "Hollow · 1: 1 block(s)", "2, -59, 6 = minecraft:air", "Fill gaps: 1 block(s)",
                "2, -59, 6 = minecraft:stone", "Analysis: 27 block(s), 4 type(s)", "     24   88.9 %  Stone",
                "2, -58, 6 = minecraft:spruce_slab[type=bottom,waterlogged=false]",
                "2, -58, 6 = minecraft:spruce_slab[type=bottom,waterlogged=true]", "1, -58, 6 = minecraft:air",
                "3, -58, 6 = minecraft:spruce_fence[east=false,north=true,south=true", "Smooth · 2: 9 block(s)",
                "Autoshade · 6 shades: 7 block(s)", "6, -60, 0 = minecraft:sand", "5, -58, 0 = minecraft:stone",
                "5, -60, 0 = minecraft:stone", "5, -59, 0 = minecraft:snow[layers=2]",
                "Biome · desert: 1 cell(s)", "Biome · desert: 0 cell(s)", "Unknown biome: nowhere");
    }
    @Test
    void modelShapeConfigAndMaximumBlocks() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Files.createDirectories(run.resolve("blockedit/models"));
        // The OBJ is a unit cube of eight vertices and six quad faces; at size 4 it gives a 4×4×4
        // shell of 64 − 8 = 56 blocks, and at size 3 one of 27 − 1 = 26.
        Files.writeString(run.resolve("blockedit/models/cube.obj"), "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\n"
                + "v 1 0 1\nv 1 1 1\nv 0 1 1\nf 1 2 3 4\nf 5 8 7 6\nf 1 5 6 2\nf 2 6 7 3\nf 3 7 8 4\nf 5 1 4 8\n");
        String out = Game.play(run, List.of(), "/be obj 4 cube.obj", "/be shape sphere 5", "screen", "key 40",
                "block 0 -58 0", "key 41", "/be shape truc", "tick 10", "tp 0.5 -60 -8.5", "look 0 -61 -12",
                "/be paste", "attack", "block 0 -60 -12", "block 0 -59 -12", "/be model 3 cube.obj",
                // Limits tab, max blocks box emptied and set to 5, Apply, Esc.
                "/be config", "click 354 34", "click 477 70", "key 42", "key 42", "key 42", "key 42", "key 42",
                "key 42", "key 42", "type 5", "click 225 338", "key 41", "/be", "/be perf", "tick 10",
                "look 5 -61 -12", "/be paste", "attack", "/be obj 3 nothing.obj");
        has(out, "screen EditorScreen", "Shape Sphere · 81 blocks: 81 block(s)", "0, -58, 0 = minecraft:stone",
                "Unknown shape: truc", "cube.obj §7(4×4×4, 56 blocks", "Paste: 56 block(s)",
                "0, -60, -12 = minecraft:stone", "0, -59, -12 = minecraft:air", "cube.obj §7(3×3×3, 26 blocks",
                "BlockEdit: solo (max 5 blocks", "Timings (average / worst, ms)", "Too many blocks (26 > 5).",
                "File not found: nothing.obj");
    }

    @Test
    void aliasesWithoutWorldEdit() throws Exception {
        // //z and //y act as undo and redo: after //undo 2 and //redo one two-block fill is in the
        // history, so //z reports undo 0 / redo 2 and //y undo 1 / redo 1.
        String out = Game.play("setblock 1 -60 1 minecraft:oak_stairs[facing=east]", "tp 1 -60 1", "//1",
                "tp 2 -60 1", "//2", "//s minecraft:stone", "//r minecraft:stone minecraft:dirt", "//undo 2",
                "block 2 -60 1", "//redo", "block 2 -60 1", "//z", "//y", "//c", "//v", "//rr 90", "//f y", "//ff",
                "//m 1 haut", "block 1 -59 1", "//ss 1 est", "block 3 -59 1", "//distr", "//sel poly");
        has(out, "pos2: 1 -60 1 → 2 -60 1", "Fill · Stone: 2 block(s)", "Replace · Dirt: 2 block(s)",
                "undo ×2: 4 block(s) — undo 0 / redo 2", "2, -60, 1 = minecraft:air", "2, -60, 1 = minecraft:stone",
                "undo: 2 block(s) — undo 0 / redo 2", "redo: 2 block(s) — undo 1 / redo 1", "Copied: §f2×1×1",
                "rot 90° flipY", "//fill: WorldEdit is not on this server.", "Move: 1 block(s) up",
                "1, -59, 1 = minecraft:stone", "3, -59, 1 = minecraft:stone", "2  100.0 %  Stone",
                "Tool: §fPolygonal selection");
    }

    @Test
    void aliasesReachWorldEditAndUndoDoesNotCallItself() throws Exception {
        String[] actions = {"tp 1 -60 1", "//1", "tp 2 -60 1", "//2", "//s minecraft:stone", "//undo",
            "block 2 -60 1", "//redo", "block 2 -60 1"};
        String solo = Game.play(Files.createTempDirectory("blockedit-run"), List.of("--worldedit"), actions);
        // With WorldEdit in single player, //1 and //s print WorldEdit's messages, yet //undo
        // still prints BlockEdit's own undo line.
        has(solo, "First position set to (1, -60, 1).", "Operation completed (2 blocks affected).",
                "undo: 2 block(s) — undo 0 / redo 1", "2, -60, 1 = minecraft:air", "2, -60, 1 = minecraft:stone");
        // BlockEdit off (refused by the server), WorldEdit on: //undo and //redo reach WorldEdit's own.
        String off = Game.play(Files.createTempDirectory("blockedit-run"),
                List.of("--multiplayer", "--worldedit", "--refuse", "no"), actions);
        has(off, "BlockEdit] Disabled: no", "Undid 1 available edits.", "2, -60, 1 = minecraft:air",
                "Redid 1 available edits.", "2, -60, 1 = minecraft:stone");
    }

    @Test
    void directionWords() {
        // North is −z, east +x and up +y; joined, hyphenated or spaced words add up per axis.
        assertEquals(new Vec3i(0, 0, -1), BlockEditCommands.parseDirection("nord"));
        assertEquals(new Vec3i(1, 0, -1), BlockEditCommands.parseDirection("ne"));
        assertEquals(new Vec3i(1, 0, -1), BlockEditCommands.parseDirection("nordest"));
        assertEquals(new Vec3i(-1, -1, 1), BlockEditCommands.parseDirection("sud-ouest-bas"));
        assertEquals(new Vec3i(0, 1, -1), BlockEditCommands.parseDirection("-s haut north"));
        // A repeated word, an opposite pair and an unknown word each give null instead of a
        // vector.
        assertNull(BlockEditCommands.parseDirection("nord nord"));
        assertNull(BlockEditCommands.parseDirection("nord sud"));
        assertNull(BlockEditCommands.parseDirection("nowhere"));
    }
}
