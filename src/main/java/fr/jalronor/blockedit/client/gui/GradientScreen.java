/*
 * Shows every block from BlockColors.all() as a scrollable 18-column palette where clicks set the
 * start and end blocks stored in GradientSelection, with the computed gradient previewed below.
 * Each change of start, end or step count goes through refresh, which asks GradientSelection to
 * resolve and then copies its preview list for drawing. The hotbar button calls
 * GradientSelection.apply and closes the screen only when that returns true; the client config is
 * saved when the screen is removed. The palette offset is static and kept across openings, and the
 * world keeps running while the screen is open.
 */
package fr.jalronor.blockedit.client.gui;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.ClientConfig;
import fr.jalronor.blockedit.client.context.BlockColors;
import fr.jalronor.blockedit.client.context.GradientSelection;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Aide aux dégradés : on choisit deux blocs du menu (clic gauche = début,
 * clic droit = fin) et le nombre de blocs du dégradé ; l'aperçu calculé
 * peut ensuite être envoyé dans la hotbar.
 */
public final class GradientScreen extends Screen {
    private static final int SLOT = 18;
    private static final int COLS = 18;

    /**
     * Row offset of the palette; changed freely by mouseScrolled and clamped to a valid range at
     * the start of each palette draw.
     */
    private static int scroll;
    private List<BlockColors.Entry> preview = List.of();

    public GradientScreen() {
        super(Lang.lit("Aide aux dégradés"));
    }

    @Override
    protected void init() {
        // Buttons sit just below the preview row; the step count text is centered between the
        // minus and plus buttons at left() + 45.
        int y = previewY() + SLOT + 6;
        addRenderableWidget(Button.builder(Lang.lit("−"), b -> setSteps(GradientSelection.steps() - 1))
                .bounds(left(), y, 20, 20)
                .build());
        addRenderableWidget(Button.builder(Lang.lit("+"), b -> setSteps(GradientSelection.steps() + 1))
                .bounds(left() + 70, y, 20, 20)
                .build());
        addRenderableWidget(Button.builder(Lang.lit("Mettre dans la hotbar"), b -> apply())
                .bounds(left() + COLS * SLOT - 140, y, 140, 20)
                .build());
        // Computes the preview at once so a selection kept from an earlier opening is shown
        // immediately.
        refresh();
    }

    @Override
    public void removed() {
        ClientConfig.save(); // sauvegarde à la fermeture
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // le monde continue
    }

    private void setSteps(int value) {
        GradientSelection.setSteps(value);
        refresh();
    }

    private void refresh() {
        GradientSelection.resolve();
        preview = GradientSelection.preview();
    }

    private void apply() {
        // Stays open when GradientSelection.apply() reports failure.
        if (GradientSelection.apply()) {
            onClose();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        int x0 = left();
        int y0 = top();
        List<BlockColors.Entry> all = BlockColors.all();

        // The dark panel is filled before super draws the widgets, so buttons stay on top of it.
        graphics.fill(x0 - 8, y0 - 20, x0 + COLS * SLOT + 8, previewY() + SLOT + 34, 0xC0101010);

        super.extractRenderState(graphics, mouseX, mouseY, a);
        graphics.centeredText(this.font, this.title.getString(), this.width / 2, y0 - 14, 0xFFFFFFFF);

        // Palette scrollable.
        ItemStack tooltip = ItemStack.EMPTY;
        int rows = visibleRows();
        // Palette row count is the ceiling of size / COLS: 100 entries give 6 rows, and with 5
        // visible rows scroll is held to 0..1.
        scroll = Math.clamp(scroll, 0, Math.max(0, (all.size() + COLS - 1) / COLS - rows));
        // Draws only the entries of the visible rows, from scroll × COLS up to the end of the last
        // visible row or the list.
        for (int i = scroll * COLS; i < Math.min(all.size(), (scroll + rows) * COLS); i++) {
            BlockColors.Entry e = all.get(i);
            int x = x0 + (i % COLS) * SLOT;
            int y = y0 + (i / COLS - scroll) * SLOT;
            boolean hover = mouseX >= x && mouseX < x + SLOT && mouseY >= y && mouseY < y + SLOT;
            // Start (green) takes priority over end (red), which takes priority over hover.
            int bg = e == GradientSelection.from ? 0xFF3A8A3A
                    : e == GradientSelection.to ? 0xFFA53A3A
                    : hover ? 0xFF555555 : 0xFF2A2A2A;
            graphics.fill(x, y, x + SLOT - 1, y + SLOT - 1, bg);
            graphics.item(e.stack(), x + 1, y + 1);
            if (hover) {
                tooltip = e.stack();
            }
        }

        // Aperçu.
        int py = previewY();
        graphics.text(
                this.font,
                GradientSelection.from == null || GradientSelection.to == null
                        ? "Clic G = début (vert), clic D = fin (rouge), molette = défiler"
                        : "Aperçu :",
                x0,
                py - 11,
                0xFFFFFF80);
        // Preview slots are laid out in one row from left(); a hovered preview slot replaces any
        // palette tooltip because it is checked later.
        for (int i = 0; i < preview.size(); i++) {
            int x = x0 + i * SLOT;
            graphics.fill(x, py, x + SLOT - 1, py + SLOT - 1, 0xFF2A2A2A);
            graphics.item(preview.get(i).stack(), x + 1, py + 1);
            if (mouseX >= x && mouseX < x + SLOT && mouseY >= py && mouseY < py + SLOT) {
                tooltip = preview.get(i).stack();
            }
        }
        graphics.centeredText(this.font, GradientSelection.steps() + " blocs", x0 + 45, py + SLOT + 12, 0xFFFFFFFF);

        if (!tooltip.isEmpty()) {
            graphics.setTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        BlockColors.Entry e = entryAt(event.x(), event.y());
        if (e != null) {
            // Button 3 (right) picks the end. Every other button picks the start.
            if (event.button() == 3) {
                GradientSelection.to = e;
            } else {
                GradientSelection.from = e;
            }
            refresh();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Not clamped here; the next palette draw brings the offset back into range.
            scroll -= (int) Math.signum(scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private BlockColors.@Nullable Entry entryAt(double mx, double my) {
        // Math.floor keeps positions just left of or above the grid negative, whereas an int cast
        // would round them to column or row 0.
        int col = (int) Math.floor((mx - left()) / (double) SLOT);
        int row = (int) Math.floor((my - top()) / (double) SLOT);
        if (col < 0 || col >= COLS || row < 0 || row >= visibleRows()) {
            return null;
        }
        int i = (row + scroll) * COLS + col;
        // Returns null for empty slots past the last entry on the final row.
        return i < BlockColors.all().size() ? BlockColors.all().get(i) : null;
    }

    private int visibleRows() {
        // Keeps at least 2 palette rows even on very short windows.
        return Math.max(2, (this.height - 120) / SLOT);
    }

    private int left() {
        // Centers the 324-pixel-wide grid (18 slots of 18 pixels) on the screen.
        return this.width / 2 - COLS * SLOT / 2;
    }

    private int top() {
        return 28;
    }

    private int previewY() {
        // Preview starts 16 pixels below the palette, leaving room for the caption drawn 11 pixels
        // above it.
        return top() + visibleRows() * SLOT + 16;
    }
}
