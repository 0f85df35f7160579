package fr.jalronor.blockedit.client.gui;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.context.BuildStorage;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.item.ItemStack;


/**
 * Écran pour échanger une rangée stockée avec la hotbar (neuf rangées × neuf colonnes). Le jeu continue
 * derrière (non-pause).
 *
 * <p>Interactions : clic sur une rangée (ou touche {@code 1}–{@code 9}) l'échange avec la hotbar du jeu via
 * {@code Backends.get().swapHotbar(int, boolean)} ; le contenu est relu à chaque rendu. {@code Maj}+clic (ou
 * {@code Maj}+touche) duplique la rangée.
 */
public final class HotbarSwapScreen extends Screen {
    /**
     * Rows and columns share this pitch, so row r starts at top() + r * 18 and rowAt() divides by
     * the same value.
     */
    private static final int CELL = 18; // 16 px d'item + 1 px de marge de chaque côté
    /**
     * Left-hand column that holds the row number 1–9, before the nine item cells.
     */
    private static final int LABEL_W = 16;

    public HotbarSwapScreen() {
        super(Lang.lit("Échange de hotbar"));
    }

    @Override
    public boolean isPauseScreen() {
        return false; // la partie continue derrière
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        int x0 = left();
        int y0 = top();
        int w = LABEL_W + CELL * 9;
        // Panel overhangs the grid by 6 px on the sides and 18 px above and below, for the title
        // and the help line.
        graphics.fill(x0 - 6, y0 - 18, x0 + w + 6, y0 + CELL * 9 + 18, 0xC0101010);
        graphics.centeredText(font, title.getString(), width / 2, y0 - 13, 0xFFFFFFFF);

        int hoveredRow = rowAt(mouseX, mouseY);
        ItemStack tooltip = ItemStack.EMPTY;
        for (int r = 0; r < 9; r++) {
            int y = y0 + r * CELL;
            // The bottom is one pixel short so a dark line separates each row from the next.
            graphics.fill(x0, y, x0 + w, y + CELL - 1, r == hoveredRow ? 0xFF3A6EA5 : 0xFF2A2A2A);
            graphics.text(font, String.valueOf(r + 1), x0 + 4, y + 5, 0xFFFFFF80);
            for (int i = 0; i < 9; i++) {
                ItemStack stack = BuildStorage.hotbarItem(r, i);
                int x = x0 + LABEL_W + i * CELL;
                graphics.item(stack, x + 1, y + 1);                // décalé de 1px pour laisser la bordure gauche vide
                graphics.itemDecorations(font, stack, x + 1, y + 1);
                // Only the last cell under the cursor is kept; its tooltip is set after the loop.
                if (mouseX >= x && mouseX < x + CELL && mouseY >= y && mouseY < y + CELL) tooltip = stack;
            }
        }
        graphics.centeredText(font, "Clic ou 1–9 = échanger avec ta hotbar · Maj = dupliquer · Échap = fermer",
            width / 2, y0 + CELL * 9 + 6, 0xFFAAAAAA);

        // Empty cells give no tooltip.
        if (!tooltip.isEmpty()) graphics.setTooltipForNextFrame(font, tooltip, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int row = rowAt(event.x(), event.y());
        if (row >= 0) {
            // Shift duplicates instead of swapping.
            Backends.get().swapHotbar(row, event.hasShiftDown());
            return true;  // l'écran reste ouvert ; Échap ferme
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key >= 30 && key <= 38) {
            // The scancodes of keys 1 to 9 are consecutive (30–38), so this maps them to rows 0–8.
            Backends.get().swapHotbar(key - 30, event.hasShiftDown());
            return true;
        }
        return super.keyPressed(event);
    }

    /** Indice de rangée (0–8) sous le curseur, ou {@code -1} si hors des rangées. */
    private int rowAt(double mouseX, double mouseY) {
        int x0 = left();
        int y0 = top();
        // The mouseY < y0 test is needed because the int cast truncates toward zero: 5 px above
        // the grid gives (int) (-5 / 18) = 0, which would wrongly select row 0.
        if (mouseX < x0 || mouseX >= x0 + LABEL_W + CELL * 9 || mouseY < y0) return -1;
        int r = (int) ((mouseY - y0) / CELL);
        return r < 9 ? r : -1;
    }

    private int left() {
        // Centres the 178 px wide block (16 + 18 × 9) horizontally.
        return width / 2 - (LABEL_W + CELL * 9) / 2;
    }

    private int top() {
        return height / 2 - (CELL * 9) / 2;
    }
}
