/*
 * Shows the current EditorPalette group as a scrollable grid of swatches, with controls to switch,
 * rename, add and remove groups and to fill the selection at random from the group's blocks.
 * Clicking a swatch makes it the active block; Shift removes it and Ctrl moves it one place
 * earlier. Dragging reorders swatches, and blocks dropped from elsewhere are inserted at the
 * marker. content stores the grid's origin and size in fields so that overGrid and dropIndex, also
 * used by dropped between frames, measure against the last drawn layout. The name field is edited
 * through keyPressed and charTyped, which change group.name directly.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.ops.EditorOperations;
import fr.jalronor.blockedit.client.selection.Selection;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.level.block.state.BlockState;

/// Block palette groups: a named, editable swatch grid per group, and a random
/// fill of the selection from the current group.
final class PaletteWindow extends EditorWindow {
    private static final int CELL = 18;
    private int scrollRow;
    /**
     * Grid layout from the last content call, read by overGrid and dropIndex.
     */
    private int gridX, gridY, gridCols, gridRows;

    PaletteWindow() { super("palette", "Palette", 170, 190, true); }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        EditorPalette.Group group = EditorPalette.current();
        int n = EditorPalette.GROUPS.size();
        // Wraps backwards: with 3 groups, current 0 becomes (0 + 2) % 3 = 2; adding n keeps the
        // left operand non-negative. Both arrows are disabled with a single group.
        button(g, font, "◀", x, y, 14, n > 1, mouseX, mouseY,
                () -> EditorPalette.current = (EditorPalette.current + n - 1) % n);
        textField(g, font, group.name, "Nom du groupe", x + 16, y, w - 32);
        button(g, font, "▶", x + w - 14, y, 14, n > 1, mouseX, mouseY,
                () -> EditorPalette.current = (EditorPalette.current + 1) % n);
        int by = y + 17;

        int bw = (w - 8) / 3;
        button(g, font, "+ Groupe", x, by, bw, true, mouseX, mouseY, EditorPalette::addGroup);
        button(g, font, "Suppr.", x + bw + 4, by, bw, n > 1, mouseX, mouseY, EditorPalette::removeCurrent);
        // The 64-swatch cap matches the one enforced in dropped.
        button(g, font, "+ Actif", x + 2 * (bw + 4), by, bw, group.blocks.size() < 64,
                mouseX, mouseY, () -> EditorPalette.add(EditorBlocks.active()));
        by += 17;
        // Enabled only with a complete selection and a non-empty group.
        button(g, font, "Remplir (mélange)", x, by, w,
                Selection.isComplete() && !group.blocks.isEmpty(), mouseX, mouseY, () -> {
                    // The history label is set before fillRandom runs.
                    HistoryLog.label("Remplir · mélange " + group.name);
                    EditorOperations.fillRandom(group.blocks);
                });
        by += 18;

        // blocks is the group's own list, so the click actions and dropped edit the group in
        // place.
        List<BlockState> blocks = group.blocks;
        int cols = Math.max(1, w / CELL);
        // Rows fill the height left after the controls, less 12 pixels for the info line, with at
        // least one row.
        int rows = Math.max(1, (y + h - by - 12) / CELL);
        // Ceiling division: 10 blocks in 4 columns make 3 rows.
        int totalRows = (blocks.size() + cols - 1) / cols;
        scrollRow = Math.clamp(scrollRow, 0, Math.max(0, totalRows - rows));

        BlockState hovered = null;
        // Only visible cells are visited: with 4 columns, 2 rows and scrollRow 1, indices 4 to 11.
        for (int i = scrollRow * cols; i < Math.min(blocks.size(), (scrollRow + rows) * cols); i++) {
            BlockState b = blocks.get(i);
            // With 4 columns, index 6 sits in column 2 of row 1, shifted up by scrollRow rows.
            int cx = x + (i % cols) * CELL, cy = by + (i / cols - scrollRow) * CELL;
            boolean over = mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL;
            if (over) hovered = b;
            // The active block is matched by reference.
            if (over || b == EditorBlocks.active())
                g.fill(cx, cy, cx + CELL, cy + CELL, over ? 0xFF4E6C96 : 0xFF7FB8FF);
            g.item(EditorBlocks.icon(b), cx + 1, cy + 1);
            dragSource(cx, cy, CELL, CELL, b, i, () -> {
                // Looks the block up again rather than using `i`, as the list may
                // have changed since it was drawn.
                Minecraft mc = Minecraft.getInstance();
                int index = blocks.indexOf(b);
                if (mc.hasShiftDown()) {
                    blocks.remove(b);
                } else if (mc.hasControlDown() && index > 0) {
                    Collections.swap(blocks, index, index - 1);
                } else {
                    EditorBlocks.setActive(b);
                }
            });
        }
        // Saved so dropped and the marker below measure against this frame's grid.
        gridX = x; gridY = by; gridCols = cols; gridRows = rows;
        if (EditorScreen.draggedBlock() != null && overGrid(mouseX, mouseY)) {
            // The insertion marker is a 2-pixel bar on the left edge of slot at, which for an
            // append may be the first empty slot.
            int at = dropIndex(mouseX, mouseY, blocks.size());
            int mx0 = x + (at % cols) * CELL;
            int my0 = by + (at / cols - scrollRow) * CELL;
            g.fill(mx0 - 1, my0, mx0 + 1, my0 + CELL, 0xFF7FB8FF);
        }

        int infoY = by + rows * CELL + 2;
        // Hover help takes priority, then the empty-group hint, then the swatch count.
        String info = hovered != null
                ? hovered.getBlock().getName().getString() + " · Maj = retirer · Ctrl = ◀"
                : blocks.isEmpty()
                ? "Vide · « + Actif » ou glisser un bloc ici"
                : blocks.size() + " blocs (ordre : clair → sombre)";
        g.text(font, font.plainSubstrByWidth(info, w), x, infoY, hovered != null ? 0xFFE8E8E8 : 0xFF8A8E98);
    }

    private boolean overGrid(double mx, double my) {
        // The band extends half a cell past the last column, so a drop just after the final column
        // of a row still counts.
        return mx >= gridX && mx < gridX + gridCols * CELL + CELL / 2
                && my >= gridY && my < gridY + gridRows * CELL;
    }

    private int dropIndex(double mx, double my, int size) {
        // Past a cell's left half means "after it", so the marker may sit one past
        // the last column of a full row.
        int col = Math.clamp((int) ((mx - gridX + CELL / 2.0) / CELL), 0, gridCols);
        // The row is clamped to the visible rows, then offset by scrollRow to index the whole
        // list.
        int row = Math.clamp((int) ((my - gridY) / (double) CELL), 0, gridRows - 1) + scrollRow;
        // Clamping to size turns any slot past the end into an append: 5 blocks, 4 columns, row 1,
        // column 3 gives 7, clamped to 5.
        return Math.clamp(row * gridCols + col, 0, size);
    }

    @Override
    boolean dropped(BlockState state, EditorWindow from, int fromIndex, double mx, double my) {
        List<BlockState> blocks = EditorPalette.current().blocks;
        // A drop outside the grid appends.
        int at = overGrid(mx, my) ? dropIndex(mx, my, blocks.size()) : blocks.size();
        if (from == this) {
            // A source index out of range leaves the list as is, but the drop is still reported as
            // handled.
            if (fromIndex >= 0 && fromIndex < blocks.size()) {
                BlockState moved = blocks.remove((int) fromIndex);
                // Moving from 1 to at 4 inserts at 3 once the element is out, landing just before
                // the original fourth; at 2 puts it back at 1.
                blocks.add(at > fromIndex ? at - 1 : at, moved);   // `at` was measured pre-removal
            }
            return true;
        }
        // Swatches stay unique, up to 64 per group.
        if (!blocks.contains(state) && blocks.size() < 64) blocks.add(Math.min(at, blocks.size()), state);
        return true;
    }

    @Override
    boolean scrolled(double amount) {
        // Moves one row per event by sign only; content clamps the result on the next draw.
        scrollRow -= (int) Math.signum(amount);
        return true;
    }

    @Override
    boolean keyPressed(KeyEvent event) {
        // Keys go on to other handlers only while the name field is unfocused.
        if (!textFocused) return false;
        EditorPalette.Group group = EditorPalette.current();
        // Escape and keys 40 and 88 end editing; key 42 erases the last character,
        // or the whole name with Ctrl.
        if (event.isEscape() || event.key() == 40
                || event.key() == 88) focusText(false);
        else if (event.key() == 42 && !group.name.isEmpty())
            group.name = event.hasControlDown() ? "" : group.name.substring(0, group.name.length() - 1);
        // Every key is consumed while the field is focused.
        return true;
    }

    @Override
    boolean charTyped(CharacterEvent event) {
        if (!textFocused) return false;
        EditorPalette.Group group = EditorPalette.current();
        // Names are capped at 24 UTF-16 units and control characters are dropped.
        if (group.name.length() < 24 && !Character.isISOControl(event.codepoint()))
            group.name += event.codepointAsString();
        return true;
    }
}
