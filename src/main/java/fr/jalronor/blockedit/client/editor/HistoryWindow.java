package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The Historique window — the whole edit log at reach: clicking an entry travels to that
 * state (several undos or redos per jump), and the current position is marked right in the
 * stack. Operates on the active backend, like the bar's undo buttons.
 */
final class HistoryWindow extends EditorWindow {

    private static final int ROW = 11;

    private int scrollRow;
    /**
     * −1 never matches a list size, so the first frame always scrolls to the current position.
     */
    private int lastUndoSize = -1;

    HistoryWindow() {
        super("history", "Historique", 170, 150, false);
    }

    @Override
    protected void content(
            final GuiGraphicsExtractor g, final Font font, final int x, final int y,
            final int w, final int h, final int mouseX, final int mouseY) {
        final List<HistoryLog.Entry> undo = HistoryLog.undo();
        final List<HistoryLog.Entry> redo = HistoryLog.redo();

        final int bw = (w - 4) / 2;
        button(g, font, "Annuler", x, y, bw, !undo.isEmpty(), mouseX, mouseY,
                () -> Backends.get().undo());
        button(g, font, "Rétablir", x + bw + 4, y, bw, !redo.isEmpty(), mouseX, mouseY,
                () -> Backends.get().redo());

        // ---- The list: the initial state, the undos, then the redos — the timeline reads
        // top (oldest) to bottom (future) ---------------------------------------------------
        final int listY = y + 18;
        // One extra row for the initial state, above the undos.
        final int total = 1 + undo.size() + redo.size();
        final int rows = Math.max(1, (h - 18) / ROW);

        // The list follows the current spot: a new edit scrolls to it.
        if (undo.size() != lastUndoSize) {
            lastUndoSize = undo.size();
            // Keeps the current row (index undo.size()) on screen. With 20 undos and 10 rows,
            // scrollRow ends between 11 and 20.
            scrollRow = Math.clamp(scrollRow, undo.size() - rows + 1, undo.size());
        }
        // The follow clamp can go below 0 or past the end, so this bound is applied after it.
        scrollRow = Math.clamp(scrollRow, 0, Math.max(0, total - rows));

        for (int i = scrollRow; i < Math.min(total, scrollRow + rows); i++) {
            final int ry = listY + (i - scrollRow) * ROW;
            final String label;
            final int blocks;
            if (i == 0) {
                label = "— État initial —";
                blocks = -1;
            } else if (i <= undo.size()) {
                label = undo.get(i - 1).label();
                blocks = undo.get(i - 1).blocks();
            } else {
                label = redo.get(i - 1 - undo.size()).label();
                blocks = redo.get(i - 1 - undo.size()).blocks();
            }
            // The current row is the last undo, or row 0 when there is nothing to undo.
            final boolean current = i == undo.size();
            final boolean undone = i > undo.size();
            final boolean over = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + ROW;
            if (current || over) {
                g.fill(x - 1, ry - 1, x + w + 1, ry + ROW - 1, over ? 0xFF4E6C96 : 0xFF34507A);
            }
            // The grouping character depends on the default locale. Only commas become spaces,
            // e.g. 12,345 becomes 12 345.
            final String count = blocks < 0 ? "" : String.format("%,d", blocks).replace(',', ' ');
            final int color = undone ? 0xFF8A8E98 : 0xFFE8E8E8;
            g.text(font, font.plainSubstrByWidth(label, w - font.width(count) - 6), x + 1, ry + 1, color);
            g.text(font, count, x + w - font.width(count), ry + 1, 0xFF8A8E98);

            // undo.size() is captured at draw time, so the jump distance is computed from the
            // stack as it was drawn.
            final int target = i;
            clickArea(x, ry, w, ROW, () -> goTo(target, undo.size()));
        }
    }

    /** Jumps to the stack position {@code row} — 0 = initial state, {@code undoSize} = current. */
    private static void goTo(final int row, final int undoSize) {
        // Clicking the current row does nothing.
        if (row < undoSize) Backends.get().undo(undoSize - row);
        else if (row > undoSize) Backends.get().redo(row - undoSize);
    }

    @Override
    boolean scrolled(final double amount) {
        scrollRow -= (int) Math.signum(amount);
        return true;
    }
}
