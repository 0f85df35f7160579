/*
 * Shows the active block and a searchable, scrollable grid of block icons; a click on a cell makes
 * that block active and a cell can also be dragged as a source. filtered() recomputes the block
 * list only when the search text differs from the one it was last computed for, and resets
 * scrolling then. content clamps scrollRow to the grid's range each frame, so scrolled() can
 * change it freely. keyPressed and charTyped edit the query only while the text field has focus.
 */
package fr.jalronor.blockedit.client.editor;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Choix du bloc actif. Clic sur une case = bloc actif ; une case peut être glissée vers la Palette. */
final class BlocksWindow extends EditorWindow {

    private static final int CELL = 18;

    private String query = "";
    /**
     * Starts null so the first call always computes, even for the empty query.
     */
    private @Nullable String filteredFor; // requête pour laquelle [filtered] a été calculé
    private List<Block> filtered = List.of();
    private int scrollRow;

    BlocksWindow() {
        super("blocks", "Blocs", 170, 200, true);
    }

    private List<Block> filtered() {
        if (!query.equals(filteredFor)) {
            String q = query.toLowerCase(Locale.ROOT).trim();
            // Keeps air plus every non-air block that has a non-empty icon, then matches the
            // lowercased, trimmed query against the lowercased display name or the registry key,
            // so " Stone" matches "stone".
            filtered = BuiltInRegistries.BLOCK.stream()
                    .filter(b -> b == Blocks.AIR
                            || (!b.defaultBlockState().isAir()
                            && !EditorBlocks.icon(b.defaultBlockState()).isEmpty()))
                    .filter(b -> q.isEmpty()
                            || b.getName().getString().toLowerCase(Locale.ROOT).contains(q)
                            || BuiltInRegistries.BLOCK.getKey(b).toString().contains(q))
                    .toList();
            filteredFor = query;
            scrollRow = 0;
        }
        return filtered;
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                           int mouseX, int mouseY) {
        // Bloc actif (non draggable).
        BlockState active = EditorBlocks.active();
        ItemStack icon = EditorBlocks.icon(active);
        g.fill(x, y, x + CELL, y + CELL, 0xFF2A2C32);
        if (!icon.isEmpty()) g.item(icon, x + 1, y + 1);
        g.text(font, font.plainSubstrByWidth(active.getBlock().getName().getString(), w - 22),
                x + 22, y, 0xFFE8E8E8);
        g.text(font, font.plainSubstrByWidth(
                BuiltInRegistries.BLOCK.getKey(active.getBlock()).toString(), w - 22),
                x + 22, y + 10, 0xFF8A8E98);

        textField(g, font, query, "Rechercher…", x, y + 22, w);

        List<Block> blocks = filtered();
        // 40 px are taken by the header and search field and 12 by the info line: w = 160 and h =
        // 200 give 8 columns and (200 - 52) / 18 = 8 rows.
        int cols = Math.max(1, w / CELL);
        int gridY = y + 40;
        int rows = Math.max(1, (h - 40 - 12) / CELL);
        // Ceiling division: 50 blocks in 8 columns need 7 rows.
        int totalRows = (blocks.size() + cols - 1) / cols;
        // The upper limit is totalRows - rows, floored at 0: with 7 rows of blocks and 8 visible,
        // scrolling is held at 0.
        scrollRow = Math.clamp(scrollRow, 0, Math.max(0, totalRows - rows));

        Block hovered = null;
        // Only the indices of the visible rows are drawn and registered as drag sources.
        for (int i = scrollRow * cols; i < Math.min(blocks.size(), (scrollRow + rows) * cols); i++) {
            Block b = blocks.get(i);
            int cx = x + (i % cols) * CELL;
            // Rows are placed relative to scrollRow, so the first visible row sits at gridY.
            int cy = gridY + (i / cols - scrollRow) * CELL;
            boolean over = mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL;
            if (over) hovered = b;
            // A hovered cell gets the darker fill even when it is the active block.
            if (over || b == active.getBlock()) {
                g.fill(cx, cy, cx + CELL, cy + CELL, over ? 0xFF4E6C96 : 0xFF7FB8FF);
            }
            g.item(EditorBlocks.icon(b.defaultBlockState()), cx + 1, cy + 1);
            // La case peut être glissée ; un clic la rend active.
            dragSource(cx, cy, CELL, CELL, b.defaultBlockState(), i, () -> EditorBlocks.setActive(b.defaultBlockState()));
        }

        int infoY = gridY + rows * CELL + 2;
        String info = hovered != null
                ? hovered.getName().getString()
                : blocks.size() + " blocs · glisser → Palette";
        g.text(font, font.plainSubstrByWidth(info, w), x, infoY,
                hovered != null ? 0xFFE8E8E8 : 0xFF8A8E98);
    }

    @Override
    boolean scrolled(double amount) {
        // One step per wheel event whatever its size; the value is not bounded here because
        // content clamps it before use.
        scrollRow -= (int) Math.signum(amount);
        return true;
    }

    @Override
    boolean keyPressed(KeyEvent event) {
        if (!textFocused) return false;
        // Same keys as the annotation field: codes 40 and 88 or Escape end entry, code 42 deletes.
        if (event.isEscape() || event.key() == 40 || event.key() == 88) {
            focusText(false);
        } else if (event.key() == 42 && !query.isEmpty()) {
            // With Ctrl held the query is cleared; otherwise its last char is removed.
            query = event.hasControlDown() ? "" : query.substring(0, query.length() - 1);
        }
        return true;
    }

    @Override
    boolean charTyped(CharacterEvent event) {
        if (!textFocused) return false;
        // The query is capped at 40 chars and control characters are ignored, but the event is
        // still reported as handled.
        if (query.length() < 40 && !Character.isISOControl(event.codepoint())) {
            query += event.codepointAsString();
        }
        return true;
    }
}
