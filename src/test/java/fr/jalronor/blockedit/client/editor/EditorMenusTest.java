package fr.jalronor.blockedit.client.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** D3: the menu bar's items (a menu title is clicked at y 3, its item i at y 21 + 13 i). */
class EditorMenusTest {

    @Test
    void menuItemsEditExportTeleportAndToggle() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        String out = Game.play(run, List.of(), "tp 2 -60 2", "/be pos1", "tp 4 -58 4", "/be pos2", "key 229",
                "click 185 3", "click 190 21", "block 3 -59 3",            // Opérations > Remplir
                "click 62 3", "click 70 21", "block 3 -59 3",              // Édition > Annuler
                "click 62 3", "click 70 34", "block 3 -59 3",              // Édition > Rétablir
                "click 10 3", "click 20 60", "click 10 3", "click 20 73", "click 10 3", "click 20 86", // exports
                "click 118 3", "click 125 21",                             // Sélection > Agrandir de 1
                "click 62 3", "click 70 112", "block 3 -59 3",             // Édition > Vider la sélection
                "click 430 3", "click 440 21", "tp 30 -50 30", "click 430 3", "click 440 21", "/be pos1", // Vues
                "click 300 3", "click 310 34",                             // Capacités > placement rapide
                "click 365 3", "click 370 73",                             // Affichage > Biomes
                "click 118 3", "click 125 99",                             // Sélection > Désélectionner
                "key 224 down", "key 6", "key 25", "key 224 up", "key 229"); // Ctrl+C, Ctrl+V: nothing to use
        assertTrue(out.contains("[overlay] §cIncomplete selection (pos1 and pos2 required).")
                && out.contains("[overlay] §cClipboard empty (Ctrl+C to copy)."), out);
        // Filled, then undone (air), then redone (the redo line follows the air read-back).
        assertTrue(out.contains("Fill · Stone: 18 block(s)") && out.contains("undo: 18 block(s)")
                && out.contains("3, -59, 3 = minecraft:air\n> click 62 3\n> click 70 34\n[chat] §7[BlockEdit] redo: 18")
                && out.contains("> block 3 -59 3\n3, -59, 3 = minecraft:stone\n> click 10 3"), out);
        for (String ext : new String[] {"schem", "nbt", "csv"}) {
            assertTrue(Files.size(run.resolve("blockedit/schematics/selection." + ext)) > 0, ext);
        }
        assertTrue(out.contains("§aExpanded by 1 §f100 blocks") && out.contains("Clear: 43 block(s)"), out);
        assertTrue(out.contains("[chat] pos1: 4 -6") && out.contains("§aFast placing: ON"), out); // the view at 4, 4
        assertTrue(Files.readString(run.resolve("config/blockedit-client.properties")).contains("display-biomes=true"));
    }

    @Test
    void gizmoMenuMoveModeDragsTheSelectionUp() throws Exception {
        // Seen from the south-west of the box, the +Y arrow stands above the screen centre (320, 180).
        String out = Game.play("tp 2 -60 2", "/be pos1", "tp 4 -58 4", "/be pos2", "/be set minecraft:stone",
                "tp 3.5 -57 -4", "look 3 -59 3", "key 229", "click 255 3", "click 260 21", // Gizmo > Déplacer
                "drag 320 80 320 40", "release", "key 40", "block 3 -60 3", "block 3 -58 3");
        assertTrue(out.contains("offset 0 1 0") && out.contains("Move: 18 block(s)"), out);
        assertTrue(out.contains("3, -60, 3 = minecraft:air") && out.contains("3, -58, 3 = minecraft:stone"), out);
    }
}
