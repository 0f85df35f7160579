/*
 * Lets the user pick a colour on a saturation/value plane, a hue bar, three RGB sliders or a hex
 * box, and lists the 18 blocks whose colours are nearest to it. Colour is held as hue, sat and
 * val. Every edit ends in refresh, which recomputes the nearest blocks through BlockColors.closest
 * and may rewrite the hex box. Clicking a result stores it as the start or end of the gradient in
 * GradientSelection, or gives its stack to the selected hotbar slot; the buttons change the step
 * count and apply the gradient. The colour is loaded from ContextSettings on construction and
 * written back and saved in removed().
 */
package fr.jalronor.blockedit.client.gui;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.ClientConfig;
import fr.jalronor.blockedit.client.context.BlockColors;
import fr.jalronor.blockedit.client.context.ContextSettings;
import fr.jalronor.blockedit.client.context.GradientSelection;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.item.ItemStack;

/**
 * Pipette : la couleur choisie sur la palette donne les 18 blocs les plus proches,
 * clic gauche = début de dégradé, clic droit = fin, molette = bloc en main.
 */
public final class ColourPickerScreen extends Screen {
    /**
     * Pixel size of the plane and height of the hue bar; with CELLS at 32, each plane cell is 128
     * / 32 = 4 pixels square.
     */
    private static final int SQUARE = 128;
    private static final int CELLS = 32;
    private static final int BAR_W = 12;
    /**
     * With COLS at 6 and RESULTS at 18, the results grid is 3 rows of 18-pixel slots.
     */
    private static final int SLOT = 18;
    private static final int COLS = 6;
    private static final int RESULTS = 18;

    /**
     * Initialised from ContextSettings, so the picker reopens at the colour it was closed on.
     */
    private float hue = ContextSettings.pickerHue;
    private float sat = ContextSettings.pickerSat;
    private float val = ContextSettings.pickerVal;
    /**
     * Stays empty until init calls refresh.
     */
    private List<BlockColors.Entry> results = List.of();
    /** 1 = plan, 2 = hue, 3/4/5 = curseurs R/V/B. */
    private int dragging;
    private EditBox hexBox;
    /** Vrai pendant qu'un code hexa est recopié dans le champ : évite la boucle. */
    private boolean updatingHex;

    public ColourPickerScreen() {
        super(Lang.lit("Pipette de couleur"));
    }

    @Override
    protected void init() {
        // Placed right of the 24-pixel preview swatch under the plane.
        hexBox = addRenderableWidget(new EditBox(this.font, left() + 30, top() + SQUARE + 5, 64, 14,
                Lang.lit("Hexa")));
        // Seven characters fit a "#" plus six hex digits.
        hexBox.setMaxLength(7);
        hexBox.setResponder(this::onHexTyped);
        // Sits below the gradient label and one slot row, with a 4-pixel gap.
        int gy = gradientY() + 14 + SLOT + 4;
        addRenderableWidget(Button.builder(Lang.lit("−"),
                        b -> GradientSelection.setSteps(GradientSelection.steps() - 1))
                .bounds(left(), gy, 20, 20).build());
        addRenderableWidget(Button.builder(Lang.lit("+"),
                        b -> GradientSelection.setSteps(GradientSelection.steps() + 1))
                .bounds(left() + 70, gy, 20, 20).build());
        addRenderableWidget(Button.builder(Lang.lit("Mettre dans la hotbar"),
                        b -> GradientSelection.apply())
                .bounds(right() - 140, gy, 140, 20).build());
        // Runs after hexBox exists, so the box is filled with the current colour.
        refresh();
    }

    private void onHexTyped(String text) {
        // Ignore le texte remis par refresh()
        if (updatingHex) return;
        // Accepts "#RRGGBB" or "RRGGBB"; shorter input such as "#1a2" is ignored until six digits
        // are typed.
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (!hex.matches("[0-9a-fA-F]{6}")) return;
        // Passes false so the text being typed is not replaced, e.g. "ff0000" stays lowercase.
        setRgb(Integer.parseInt(hex, 16), false);
    }

    private void setRgb(int rgb, boolean updateHex) {
        float[] hsv = BlockColors.hsv(rgb);
        // Pour un gris ou du noir la teinte n'a pas de sens : on garde l'actuelle.
        // Plafonnée sous 1, comme la barre de teinte.
        if (hsv[1] > 0f && hsv[2] > 0f) hue = Math.min(hsv[0], 0.999f);
        // Saturation and value are always taken, so a grey input still moves the marker even
        // though hue is kept.
        sat = hsv[1];
        val = hsv[2];
        refresh(updateHex);
    }

    @Override
    public void removed() {
        // Stored before ClientConfig.save so the saved config holds the last colour.
        ContextSettings.pickerHue = hue;
        ContextSettings.pickerSat = sat;
        ContextSettings.pickerVal = val;
        ClientConfig.save();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void refresh() {
        refresh(true);
    }

    private void refresh(boolean updateHex) {
        // Colour packed as 0xRRGGBB from the current HSV.
        int rgb = BlockColors.rgb(hue, sat, val);
        results = BlockColors.closest(rgb, RESULTS);
        if (updateHex && hexBox != null) {
            // While set, onHexTyped returns early, so rewriting the box does not feed the rounded
            // RGB back through setRgb and snap hue, sat and val.
            updatingHex = true;
            // Six uppercase digits, e.g. 0xFF8000 gives "#FF8000".
            hexBox.setValue(String.format(Locale.ROOT, "#%06X", rgb));
            updatingHex = false;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        int x0 = left();
        int y0 = top();

        int resultsX = barX() + BAR_W + 12;

        // Backdrop spans 8 pixels around the plane-to-results width, from above the title to the
        // bottom of the gradient area.
        graphics.fill(x0 - 8, y0 - 20, right() + 8, gradientY() + GRADIENT_H + 6, 0xC0101010);
        super.extractRenderState(graphics, mouseX, mouseY, a);
        graphics.centeredText(this.font, this.title.getString(), this.width / 2, y0 - 14, 0xFFFFFFFF);

        // Plan saturation (x) / luminosité (y) à la teinte actuelle
        int cell = SQUARE / CELLS;
        for (int i = 0; i < CELLS; i++) {
            for (int j = 0; j < CELLS; j++) {
                // Samples each cell at its centre and inverts y, so the top-left cell has
                // saturation 0.5 / 32 and value 1 - 0.5 / 32.
                int rgb = BlockColors.rgb(hue, (i + 0.5f) / CELLS, 1f - (j + 0.5f) / CELLS);
                graphics.fill(x0 + i * cell, y0 + j * cell, x0 + (i + 1) * cell, y0 + (j + 1) * cell, 0xFF000000 | rgb);
            }
        }
        // Saturation 0.5 puts the marker at x0 + 64; value 1 puts it at the top.
        int cx = x0 + Math.round(sat * SQUARE);
        int cy = y0 + Math.round((1f - val) * SQUARE);
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFFFFFFFF);
        graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFF000000);

        // Barre de teinte
        int bx = barX();
        // 64 bands, each 2 pixels tall; band j has hue j * 2 / 128, so band 32 is hue 0.5.
        for (int j = 0; j < SQUARE / 2; j++) {
            graphics.fill(bx, y0 + j * 2, bx + BAR_W, y0 + j * 2 + 2,
                    0xFF000000 | BlockColors.rgb((j * 2f / SQUARE), 1f, 1f));
        }
        // The highest hue, 0.999, lands at round(127.87) = 128 pixels down.
        int hy = y0 + Math.round(hue * SQUARE);
        graphics.fill(bx - 2, hy - 1, bx + BAR_W + 2, hy + 1, 0xFFFFFFFF);

        // Aperçu de la couleur et curseurs RVB
        int rgb = BlockColors.rgb(hue, sat, val);
        graphics.fill(x0, y0 + SQUARE + 5, x0 + 24, y0 + SQUARE + 19, 0xFF000000 | rgb);
        for (int c = 0; c < CHANNELS.length; c++) {
            int y = rgbY(c);
            // Shifts 16, 8 and 0 select the R, V and B bytes of 0xRRGGBB.
            int shift = 16 - 8 * c;
            int value = (rgb >> shift) & 0xFF;
            graphics.text(this.font, CHANNELS[c], x0, y, 0xFFFFFFFF);
            int bx0 = rgbX();
            for (int k = 0; k < 32; k++) {
                // Each slider shows the current colour with only its channel swept in 32 steps of
                // k * 255 / 31: k = 0 gives 0, 16 gives 131, 31 gives 255.
                int col = (rgb & ~(0xFF << shift)) | ((k * 255 / 31) << shift);
                graphics.fill(bx0 + k * rgbW() / 32, y, bx0 + (k + 1) * rgbW() / 32, y + 8, 0xFF000000 | col);
            }
            // rgbW is 112, so value 255 puts the handle at bx0 + 112.
            int hx = bx0 + value * rgbW() / 255;
            graphics.fill(hx - 1, y - 2, hx + 1, y + 8 + 2, 0xFFFFFFFF);
            graphics.text(this.font, String.valueOf(value), bx0 + rgbW() + 6, y, 0xFFAAAAAA);
        }

        // Résultats
        graphics.text(this.font, "Blocs proches", resultsX, y0, 0xFFFFFF80);
        ItemStack tooltip = ItemStack.EMPTY;
        for (int i = 0; i < results.size(); i++) {
            int x = resultsX + (i % COLS) * SLOT;
            int y = y0 + 12 + (i / COLS) * SLOT;
            boolean hover = mouseX >= x && mouseX < x + SLOT && mouseY >= y && mouseY < y + SLOT;
            var e = results.get(i);
            // Compared by reference: the start is green and the end red, both ahead of the hover
            // grey.
            int bg = e == GradientSelection.from ? 0xFF3A8A3A
                    : e == GradientSelection.to ? 0xFFA53A3A : hover ? 0xFF555555 : 0xFF2A2A2A;
            graphics.fill(x, y, x + SLOT - 1, y + SLOT - 1, bg);
            graphics.item(e.stack(), x + 1, y + 1);
            // A hovered gradient slot drawn later replaces this tooltip.
            if (hover) tooltip = e.stack();
        }
        // RESULTS / COLS is 3 rows, so the hints begin 54 + 4 pixels below the top of the grid.
        graphics.text(this.font, "Clic G = début", resultsX, y0 + 12 + (RESULTS / COLS) * SLOT + 4, 0xFF7FD07F);
        graphics.text(this.font, "Clic D = fin", resultsX, y0 + 12 + (RESULTS / COLS) * SLOT + 14, 0xFFE08080);
        graphics.text(this.font, "Molette = en main", resultsX, y0 + 12 + (RESULTS / COLS) * SLOT + 24, 0xFFAAAAAA);

        // Dégradé
        int gy = gradientY();
        var preview = GradientSelection.preview();
        graphics.text(this.font,
                preview.isEmpty() ? "Dégradé : choisis un début et une fin" : "Dégradé :", x0, gy, 0xFFFFFF80);
        for (int i = 0; i < preview.size(); i++) {
            int x = x0 + i * SLOT;
            int y = gy + 12;
            graphics.fill(x, y, x + SLOT - 1, y + SLOT - 1, 0xFF2A2A2A);
            graphics.item(preview.get(i).stack(), x + 1, y + 1);
            if (mouseX >= x && mouseX < x + SLOT && mouseY >= y && mouseY < y + SLOT) tooltip = preview.get(i).stack();
        }
        // Centred at x0 + 45, between the − button (x0 to x0 + 20) and the + button (x0 + 70 to x0
        // + 90).
        graphics.centeredText(this.font, GradientSelection.steps() + " blocs",
                x0 + 45, gy + 14 + SLOT + 10, 0xFFFFFFFF);

        if (!tooltip.isEmpty()) {
            graphics.setTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
        }
    }


    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets such as the hex box and buttons get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Un clic hors des widgets retire le focus du champ hexa
        setFocused(null);
        double mx = event.x();
        double my = event.y();
        int x0 = left();
        int y0 = top();

        // The slider hit box reaches 2 pixels past each end and 3 pixels above and below the bar;
        // sliders are tested before the plane.
        for (int c = 0; c < CHANNELS.length; c++) {
            if (mx >= rgbX() - 2 && mx < rgbX() + rgbW() + 2 && my >= rgbY(c) - 3 && my < rgbY(c) + 8 + 3) {
                dragging = 3 + c;
                pick(mx, my);
                return true;
            }
        }
        if (mx >= x0 && mx < x0 + SQUARE && my >= y0 && my < y0 + SQUARE) {
            dragging = 1;
            pick(mx, my);
            return true;
        }
        if (mx >= barX() && mx < barX() + BAR_W && my >= y0 && my < y0 + SQUARE) {
            dragging = 2;
            pick(mx, my);
            return true;
        }
        int resultsX = barX() + BAR_W + 12;
        // floor makes points left of or above the grid negative, so they fail the checks; row 3
        // gives i ≥ 18 and is rejected too.
        int col = (int) Math.floor((mx - resultsX) / SLOT);
        int row = (int) Math.floor((my - y0 - 12) / SLOT);
        int i = row * COLS + col;
        if (col >= 0 && col < COLS && row >= 0 && i < results.size()) {
            var e = results.get(i);
            // Button 1 is left, 3 is right, and any other button gives the block to the selected
            // hotbar slot.
            switch (event.button()) {
                case 1 -> GradientSelection.from = e;
                case 3 -> GradientSelection.to = e;
                default -> BlockColors.give(e.stack(),
                        minecraft.player.getInventory().getSelectedSlot());
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // A drag keeps updating its control even outside it, since pick clamps every position.
        if (dragging != 0) {
            pick(event.x(), event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = 0;
        return super.mouseReleased(event);
    }

    private void pick(double mx, double my) {
        if (dragging >= 3) {
            // dragging 3, 4 and 5 map to shifts 16, 8 and 0.
            int shift = 16 - 8 * (dragging - 3);
            // Pointer 56 pixels into the 112-pixel slider gives round(127.5) = 128.
            int value = Math.clamp(Math.round((float) (mx - rgbX()) / rgbW() * 255), 0, 255);
            int rgb = BlockColors.rgb(hue, sat, val);
            // updateHex is true so slider edits show in the box.
            setRgb((rgb & ~(0xFF << shift)) | (value << shift), true);
            return;
        }
        float fy = Math.clamp((float) (my - top()) / SQUARE, 0f, 1f);
        if (dragging == 1) {
            sat = Math.clamp((float) (mx - left()) / SQUARE, 0f, 1f);
            val = 1f - fy;
        } else {
            // The bottom of the bar (fy = 1) gives 0.999, the same cap setRgb applies.
            hue = Math.min(fy, 0.999f);
        }
        refresh();
    }

    /**
     * The layout is 128 + 8 + 12 + 12 + 6 * 18 = 268 pixels wide, so subtracting 134 centres it.
     */
    private int left() {
        return this.width / 2 - 134;
    }

    private int top() {
        return this.height / 2 - 126;
    }

    private int right() {
        return barX() + BAR_W + 12 + COLS * SLOT;
    }

    /**
     * The gradient section starts 200 pixels below top(), under the three RGB sliders.
     */
    private int gradientY() {
        return top() + SQUARE + 68 + 4;
    }

    private static final int RGB_H = 8;
    private static final int RGB_GAP = 14;
    private static final int BELOW = 68;
    private static final String[] CHANNELS = {"R", "V", "B"};

    private int rgbX() {
        return left() + 12;
    }

    private int rgbW() {
        return SQUARE - 16;
    }

    /**
     * The three sliders sit at top + 154, 168 and 182, below the hex box row.
     */
    private int rgbY(int channel) {
        return top() + SQUARE + 26 + channel * RGB_GAP;
    }


    /**
     * Used only for the bottom edge of the backdrop.
     */
    private static final int GRADIENT_H = 56;

    /**
     * Hue bar starts 8 pixels right of the 128-pixel plane.
     */
    private int barX() {
        return left() + SQUARE + 8;
    }
}
