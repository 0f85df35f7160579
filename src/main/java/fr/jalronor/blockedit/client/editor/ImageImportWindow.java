/*
 * Draws the image import panel as one vertically scrollable sheet, unless the inherited palette
 * view is on, in which case drawing and wheel input go to the palette instead. The sheet has a
 * file list with its own row scroll, refresh and folder buttons, then options bound to
 * ImageImport's static settings. The options split by mode: map count, support, ratio and anchor
 * for maps, or width, height, ratio link and palette source for blocks. At the bottom sit either
 * confirm and cancel buttons for an active map placement or a start button. Each frame records the
 * sheet height and the list's screen band, and scrolled uses them to route the wheel.
 */
package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.Blaze3D;

import fr.jalronor.blockedit.client.draw.ImageImport;
import fr.jalronor.blockedit.client.draw.MapArtPlacement;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The image import panel: the file list with the import options, or the palette view.
 */
final class ImageImportWindow extends ImportWindow {

    private static final int LIST_ROWS = 5;
    private static final int LINE = 13;
    /**
     * First visible file row, clamped again on each frame.
     */
    private int scrollRow;

    private String chosen = "";

    /**
     * Pixel offset of the whole sheet, separate from scrollRow.
     */
    private int scroll;
    private int contentHeight;
    /** The file list's vertical extent, for routing the mouse wheel. */
    private int listTop;
    private int listBottom;
    /**
     * Mouse y from the last drawn frame; scrolled gets no position, so it relies on this value.
     */
    private int lastMouseY;

    ImageImportWindow() {
        super("image-import", "Importer une image", 190, 340);
    }

    @Override
    protected void content(
            final GuiGraphicsExtractor g, final Font font, final int x, final int y,
            int w, final int h, final int mouseX, final int mouseY) {
        if (paletteView) {
            palette(g, font, x, y, w, h, mouseX, mouseY);
            return;
        }
        // contentHeight is the value measured on the previous frame, e.g. 400 px of content in a
        // 300 px window allows scroll 0..100. Before the first measurement it is 0, so scroll
        // stays 0.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - h));
        lastMouseY = mouseY;
        final int full = w;
        // Narrows the controls by 4 px when the sheet overflows, leaving room for the scroll bar,
        // while full keeps the whole width for scrollBar.
        w -= contentHeight > h ? 4 : 0;
        final List<String> names = ImageImport.list(false);
        if (!names.contains(chosen)) chosen = names.isEmpty() ? "" : names.getFirst();
        scrollRow = Math.clamp(scrollRow, 0, Math.max(0, names.size() - LIST_ROWS));

        // The sheet is drawn shifted up by scroll, so every following row position already
        // includes the offset.
        int by = y - scroll;
        this.listTop = by;
        // The stored band is in screen coordinates after the shift, matching lastMouseY.
        this.listBottom = by + LINE * LIST_ROWS;
        if (names.isEmpty()) {
            g.text(font, font.plainSubstrByWidth(
                    "Aucune image (.png .jpg .webp .svg .tif .bmp .gif)", w), x, by + 2, 0xFF8A8E98);
        }
        for (int i = scrollRow; i < Math.min(names.size(), scrollRow + LIST_ROWS); i++) {
            final String name = names.get(i);
            final int ly = by + (i - scrollRow) * LINE;
            final boolean on = name.equals(chosen);
            final boolean hover = mouseX >= x && mouseX < x + w && mouseY >= ly && mouseY < ly + LINE - 1;
            if (on || hover) g.fill(x, ly, x + w, ly + LINE - 1, on ? 0xFF3A5F8A : 0xFF4E6C96);
            g.text(font, font.plainSubstrByWidth(name, w - 4), x + 2, ly + 2, on ? 0xFFE8E8E8 : 0xFF8A8E98);
            // Captures this row's name, so a click chooses the row drawn there.
            clickArea(x, ly, w, LINE - 1, () -> chosen = name);
        }
        by += LINE * LIST_ROWS + 2;
        final int bw = (w - 4) / 2;
        button(g, font, "Actualiser", x, by, bw, true, mouseX, mouseY, () -> ImageImport.list(true));
        button(g, font, "Ouvrir le dossier", x + bw + 4, by, bw, true, mouseX, mouseY,
                ImageImportWindow::openFolder);
        by += 19;

        // ---- Options for the chosen file ----
        final String file = chosen;
        // px is null when nothing is chosen or the size cannot be read. The text is then skipped,
        // but the row still takes its 17 px so the options below do not move.
        final int[] px = chosen.isEmpty() ? null : ImageImport.imageSize(chosen);
        if (px != null) {
            g.text(font, font.plainSubstrByWidth("Image : " + px[0] + " × " + px[1] + " px", w), x, by + 3, 0xFF8A8E98);
        }
        by += 17;

        // What to build with the colours: schematic blocks, or filled maps.
        by = list(g, font, "", List.of(ImageImport.Mode.values()), ImageImport.mode, m -> m.label,
                x, by, w, mouseX, mouseY, v -> ImageImport.mode = v);
        // Chooses which option set follows and which texts and action appear at the bottom.
        final boolean map = ImageImport.mode == ImageImport.Mode.MAP;

        if (map) {
            by = number(g, font, "Cartes en largeur", ImageImport.mapsX, "", 1, 8, 1, false,
                    x, by, w, mouseX, mouseY, v -> ImageImport.mapsX = v);
            by = number(g, font, "Cartes en hauteur", ImageImport.mapsY, "", 1, 8, 1, false,
                    x, by, w, mouseX, mouseY, v -> ImageImport.mapsY = v);
            by = list(g, font, "Support : ", List.of(MapArtPlacement.Support.values()), ImageImport.support,
                    s -> s.label, x, by, w, mouseX, mouseY, v -> ImageImport.support = v);
            by = toggle(g, font, ImageImport.keepRatio
                    ? "Proportions de l'image gardées" : "Image étirée", x, by, w, mouseX, mouseY,
                    () -> ImageImport.keepRatio = !ImageImport.keepRatio);
            by = list(g, font, "Ancrage : ", List.of(MapArtPlacement.Anchor.values()), ImageImport.anchor,
                    a -> a.label, x, by, w, mouseX, mouseY, v -> ImageImport.anchor = v);
        } else {
            // The height shown is read from ImageImport.dims rather than stored here, and editing
            // it goes through setHeight with the chosen file.
            final int[] d = chosen.isEmpty() ? null : ImageImport.dims(chosen);
            by = number(g, font, "Largeur", ImageImport.width, " blocs", 1, 1024, 1, false,
                    x, by, w, mouseX, mouseY, v -> ImageImport.width = v);
            // Without dimensions the height row is left blank but its 17 px are kept, so the rows
            // below stay in place.
            if (d != null) {
                by = number(g, font, "Hauteur", d[1], " blocs", 1, 1024, 1, false,
                        x, by, w, mouseX, mouseY, v -> ImageImport.setHeight(file, v));
            } else {
                by += 17;
            }
            button(g, font, ImageImport.linked ? "Proportions liées" : "Proportions libres",
                    x, by, w, !chosen.isEmpty(), mouseX, mouseY, () -> ImageImport.toggleLinked(file));
            // The outline marks the free-proportions state.
            if (!ImageImport.linked) g.outline(x, by, w, 14, 0xFF7FB8FF);
            by += 17;
        }

        by = toggle(g, font, ImageImport.dither ? "Tramage : oui" : "Tramage : non",
                x, by, w, mouseX, mouseY, () -> ImageImport.dither = !ImageImport.dither);
        // The palette source row appears only in block mode.
        if (!map) by = paletteSource(g, font, x, by, w, mouseX, mouseY);
        g.text(font, font.plainSubstrByWidth(map
                        ? "Transparent (alpha < 50 %) : vide sur la carte"
                        : "Transparent (alpha < 50 %) : air", w),
                x, by + 2, 0xFF8A8E98);
        by += 14;

        // ---- While a map placement is active: confirm or cancel it ----
        if (map && MapArtPlacement.active()) {
            final int hw = (w - 4) / 2;
            // Handlers are method references, so they run whatever MapArtPlacement state exists at
            // click time.
            button(g, font, "Poser (Entrée)", x, by, hw, true, mouseX, mouseY, MapArtPlacement::confirm);
            button(g, font, "Abandonner (Échap)", x + hw + 4, by, hw, true, mouseX, mouseY, MapArtPlacement::cancel);
            by += 17;
            g.text(font, font.plainSubstrByWidth(
                            "Clic G sur un bloc = déplacer (ancrage)", w), x, by + 2, 0xFF8A8E98);
            by += 14;
        } else {
            // Both modes start through ImageImport.start with EditorScreen::paste as the follow-up
            // callback.
            button(g, font, map ? "Placer les cartes" : "Importer (coller)", x, by, w, !chosen.isEmpty(),
                    mouseX, mouseY, () -> ImageImport.start(chosen, EditorScreen::paste));
            by += 17;
        }
        // Adding scroll back cancels the shift, so the height does not depend on the scroll
        // position, e.g. y = 40, scroll = 30 and final by = 300 give 290.
        contentHeight = by + scroll - y;
        scrollBar(g, x, y, full, h, scroll, contentHeight);
    }

    static void openFolder() {
        ImageImport.list(true);
        Blaze3D.openPath(ImageImport.folder());
    }

    // ---- Input ---------------------------------------------------------------------------------

    @Override
    boolean scrolled(final double amount) {
        // The palette gets the wheel first when it consumes it.
        if (scrollPalette(amount)) return true;
        // Over the file list, it scrolls the list; elsewhere in the panel, the whole sheet —
        // so every option stays reachable however the window is sized.
        if (lastMouseY >= listTop && lastMouseY < listBottom) {
            // One list row per notch; the next frame clamps scrollRow.
            scrollRow -= (int) Math.signum(amount);
        } else {
            // The sheet moves LINE + 4 = 17 px per notch, and the next frame clamps it against
            // contentHeight.
            scroll -= (int) Math.signum(amount) * (LINE + 4);
        }
        return true;
    }
}
