/*
 * Draws the Files dock panel each frame as one top-to-bottom column. It shows a scrollable list of
 * schematic names, the chosen file's size and block count, an import button, refresh and folder
 * buttons, a link to the 3D-model import window, then the export name field, a row of format
 * buttons and the export button. The list state lives in chosen and scrollRow, which content
 * re-validates on every call, so scrolled can move scrollRow without bounds checks. Key and
 * character input edits SchematicExport.name directly, and only while the inherited text focus is
 * set.
 */
package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.Blaze3D;

import fr.jalronor.blockedit.client.draw.SchematicExport;
import fr.jalronor.blockedit.client.draw.Schematics;
import fr.jalronor.blockedit.client.draw.Stamp;
import fr.jalronor.blockedit.client.selection.Selection;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Files dock panel — everything that comes from outside the world: schematic files loaded
 * into the clipboard, schematics written from the selection, and the 3D-model import.
 */
final class FilesWindow extends EditorWindow {

    private static final int LIST_ROWS = 7;
    private static final int LINE = 13;
    private static final int NAME_MAX = 64;

    /**
     * First list index drawn; it may leave its range between frames and is clamped again at the
     * start of content.
     */
    private int scrollRow;

    private String chosen = "";

    /** The last stamp whose defined blocks were counted — the count only changes with the file. */
    private Stamp counted;
    private int countedBlocks;

    FilesWindow() {
        super("files", "Fichiers", 180, 287, false);
    }

    @Override
    protected void content(
            final GuiGraphicsExtractor g, final Font font, final int x, final int y,
            final int w, final int h, final int mouseX, final int mouseY) {
        // header draws the title and a rule and returns y + 15, the top of the next row.
        int by = header(g, font, "Importer", x, y, w);

        final List<String> names = Schematics.list(false);
        // Keeps the choice valid when the listing changes: a name that is no longer listed, or the
        // initial empty string, falls back to the first listed name, or to "" when the folder is
        // empty.
        if (!names.contains(chosen)) chosen = names.isEmpty() ? "" : names.getFirst();
        // The largest start row still fills the view, e.g. 10 names with 7 rows gives a range of
        // 0..3, and 4 names gives 0 only.
        scrollRow = Math.clamp(scrollRow, 0, Math.max(0, names.size() - LIST_ROWS));

        if (names.isEmpty()) {
            g.text(font, font.plainSubstrByWidth("Aucun fichier .schem / .nbt", w), x, by + 2, 0xFF8A8E98);
        }
        for (int i = scrollRow; i < Math.min(names.size(), scrollRow + LIST_ROWS); i++) {
            final String name = names.get(i);
            // Row y is counted from the first visible row, and the highlight band is LINE - 1 = 12
            // px tall, leaving a 1 px gap between rows.
            final int ly = by + (i - scrollRow) * LINE;
            final boolean on = name.equals(chosen);
            final boolean hover = mouseX >= x && mouseX < x + w && mouseY >= ly && mouseY < ly + LINE - 1;
            if (on || hover) g.fill(x, ly, x + w, ly + LINE - 1, on ? 0xFF3A5F8A : 0xFF4E6C96);
            g.text(font, font.plainSubstrByWidth(name, w - 4), x + 2, ly + 2, on ? 0xFFE8E8E8 : 0xFF8A8E98);
            // The lambda captures this row's name, so a click chooses the row that was drawn
            // there.
            clickArea(x, ly, w, LINE - 1, () -> chosen = name);
        }
        by += LINE * LIST_ROWS + 2;

        // stamp is null both when nothing is chosen and when Schematics.load returns null; the
        // second case shows "Illisible" and disables the import button.
        final Stamp stamp = chosen.isEmpty() ? null : Schematics.load(chosen);
        final String info = chosen.isEmpty() ? "" : stamp == null
                ? "Illisible" : dims(stamp.size()) + " · " + count(stamp) + " blocs";
        g.text(font, font.plainSubstrByWidth(info, w), x, by + 2, stamp == null ? 0xFF8A8E98 : 0xFF7FB8FF);
        by += 12;
        button(g, font, "Importer (coller)", x, by, w, stamp != null, mouseX, mouseY,
                () -> { if (SchematicExport.importToClipboard(chosen)) EditorScreen.paste(); });
        by += 17;

        // Two half-width buttons with a 4 px gap, e.g. w = 180 gives bw = 88, with the second
        // button at x + 92.
        final int bw = (w - 4) / 2;
        button(g, font, "Actualiser", x, by, bw, true, mouseX, mouseY, () -> Schematics.list(true));
        button(g, font, "Ouvrir le dossier", x + bw + 4, by, bw, true, mouseX, mouseY, FilesWindow::openFolder);
        by += 17;
        button(g, font, "Modèle 3D…", x, by, w, true, mouseX, mouseY,
                () -> EditorWindows.show(ObjImportWindow.class));
        by += 19;

        // ---- Exporter la sélection ----
        by = header(g, font, "Exporter la sélection", x, by, w);
        textField(g, font, SchematicExport.name, "Nom du fichier", x, by, w);
        by += 17;
        final SchematicExport.Format[] formats = SchematicExport.Format.values();
        // Splits the width evenly with 2 px gaps, e.g. w = 180 and two formats give fw = (180 - 2)
        // / 2 = 89, at x and x + 91.
        final int fw = (w - 2 * (formats.length - 1)) / formats.length;
        for (int i = 0; i < formats.length; i++) {
            final SchematicExport.Format f = formats[i];
            final int fx = x + i * (fw + 2);
            button(g, font, f.extension, fx, by, fw, true, mouseX, mouseY,
                    () -> SchematicExport.format = f);
            if (SchematicExport.format == f) g.outline(fx, by, fw, 14, 0xFF7FB8FF);
        }
        by += 17;
        // One flag both enables Export and picks the status line below.
        final boolean ready = Selection.isComplete();
        button(g, font, "Exporter", x, by, w, ready, mouseX, mouseY,
                () -> SchematicExport.export(SchematicExport.format));
        by += 17;
        g.text(font, font.plainSubstrByWidth(ready ? "Sélection " + dims(Selection.size()) + " · blocs seulement"
                : "Aucune sélection", w), x, by + 2, 0xFF8A8E98);
    }

    // ---- Helpers -------------------------------------------------------------------------------

    static void openFolder() {
        // Refreshes the listing, then opens the folder.
        Schematics.list(true);
        // Runs after the forced refresh, so the list already reflects the folder when it opens.
        Blaze3D.openPath(Schematics.folder());
    }

    private static int header(final GuiGraphicsExtractor g, final Font font,
            final String title, final int x, final int y, final int w) {
        g.text(font, title, x, y + 2, 0xFF7FB8FF);
        g.fill(x, y + 11, x + w, y + 12, 0xFF4A4E5A);
        return y + 15;
    }

    private static String dims(final Vec3i s) {
        return s.getX() + "×" + s.getY() + "×" + s.getZ();
    }

    /** The stamp's non-air block count, cached per loaded stamp. */
    private int count(final Stamp stamp) {
        // Compared by identity, so the loop runs again whenever a different Stamp object arrives
        // and is skipped while the same one is drawn frame after frame.
        if (stamp != counted) {
            counted = stamp;
            countedBlocks = 0;
            for (final BlockState st : stamp.states()) {
                // Null entries are skipped along with air.
                if (st != null && !st.isAir()) countedBlocks++;
            }
        }
        return countedBlocks;
    }

    // ---- Input ---------------------------------------------------------------------------------

    @Override
    boolean scrolled(final double amount) {
        // One row per wheel notch whatever the magnitude, with a positive amount moving up. The
        // next content call clamps the result.
        scrollRow -= (int) Math.signum(amount);
        return true;
    }

    @Override
    boolean keyPressed(final KeyEvent event) {
        // The export name is the panel's only text field.
        if (!textFocused) return false;
        final int key = event.key();
        // Scancodes: 40 Enter, 88 keypad Enter, 42 Backspace.
        if (key == 40 || key == 88 || event.isEscape()) {
            focusText(false);
        } else if (key == 42) {
            final String v = SchematicExport.name;
            if (!v.isEmpty()) {
                // Ctrl+Backspace clears the whole name. Otherwise the last code point is removed
                // rather than the last char, so a surrogate pair is never split.
                SchematicExport.name = event.hasControlDown() ? ""
                        : v.substring(0, v.offsetByCodePoints(v.length(), -1));
            }
        }
        // While the field is focused, every key is reported as handled, including the ones it
        // ignores.
        return true;
    }

    @Override
    boolean charTyped(final CharacterEvent event) {
        if (!textFocused) return false;
        // The limit counts UTF-16 chars, and a character that would cross it is dropped.
        if (SchematicExport.name.length() < NAME_MAX) SchematicExport.name += event.codepointAsString();
        return true;
    }
}
