package fr.jalronor.blockedit.client.editor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.jalronor.blockedit.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** D1 (open/close, flight, mouse-look, orbit, no clip), A2 (drawn labels through Lang) and D2 (layout saved). */
class EditorShellTest {

    /** The x, z of each "/be pos1" answer, in order. */
    private static List<int[]> positions(String out) {
        Matcher m = Pattern.compile("\\[chat] pos1: (?:pos1 )?(-?\\d+) -?\\d+ (-?\\d+)").matcher(out);
        return m.results().map(r -> new int[] {Integer.parseInt(r.group(1)), Integer.parseInt(r.group(2))}).toList();
    }

    @Test
    void editorFliesTurnsOrbitsAndDrawsEnglishLabelsButRawTypedText() throws Exception {
        String out = Game.play("key 229", "frame", "click 9 24", "frame", "click 300 200",
                "click 480 58", "type Annuler", "key 40", "frame",
                "key 26 down", "tick 20", "key 26 up", "/be pos1",
                "drag 300 200 400 200 3", "release", "key 26 down", "tick 20", "key 26 up", "/be pos1",
                "drag 300 200 400 200 2", "release", "/be pos1", "click 10 240", "frame", "key 229", "screen");
        assertTrue(out.contains("[overlay] §aNo collision: ON") && out.contains("[overlay] §7No collision: OFF"), out);
        // Menu bar and tool bar (its selection sub-menu) drawn, in English; the typed search stays as typed.
        assertTrue(out.contains("TEXT 6,3 \"File\"") && out.contains("TEXT 462,3 \"Windows\"")
                && out.contains("\"Lasso\"") && out.contains("TEXT 477,55 \"Annuler\""), out);
        assertFalse(out.contains("\"Fichier\"") || out.contains("\"Undo\""), out);
        assertTrue(out.contains("\"Image converted to blocks:\""), out); // a tool-bar tip, translated before it is wrapped
        List<int[]> p = positions(out);
        assertTrue(p.get(0)[0] == 0 && p.get(0)[1] >= 5, out);   // W flies forward (south)
        assertTrue(p.get(1)[0] < 0, out);                          // right-drag turned the view: W goes west too
        assertNotEquals(p.get(1)[0] + "," + p.get(1)[1], p.get(2)[0] + "," + p.get(2)[1], out); // orbit moved
        assertTrue(out.contains("> screen\nno screen"), out);
    }

    @Test
    void windowLayoutIsSavedAndReadBack() throws Exception {
        Path run = Files.createTempDirectory("blockedit-run");
        Game.play(run, List.of(), "key 229", "drag 500 18 300 150", "release", "click 215 190", "key 229");
        String config = Files.readString(run.resolve("config/blockedit-client.properties"));
        assertTrue(config.contains("editor-window.blocks=true,NONE,215,144,")
                && config.contains("editor-collapsed=true,false"), config);
        String out = Game.play(run, List.of(), "key 229", "frame", "drag 300 148 520 18", "release", "frame",
                "drag 600 18 22 200", "release", "key 229");
        // Read back floating, left side collapsed; then tabbed onto Palette.
        assertTrue(out.contains("TEXT 219,146 \"Blocks\"") && out.contains("TEXT 43,183 \"◀\""), out);
        assertTrue(out.contains("TEXT 474,16 \"Block\"") && out.contains("TEXT 512,16 \"Palette\""), out);
        assertTrue(Files.readString(run.resolve("config/blockedit-client.properties"))
                .contains("editor-window.blocks=true,LEFT,"), out); // then docked left
    }
}
