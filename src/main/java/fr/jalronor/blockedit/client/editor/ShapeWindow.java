/*
 * Draws the shape tool's settings as a scrollable column, and its buttons write straight into
 * static fields of ShapeTool, DrawFill, Brush and EditorTools. Which rows appear depends on that
 * state: a button to switch tools, size and rotation rows, rows for particular shape kinds, a
 * base-face toggle for hollow shapes, autoshade rows, and apply and cancel buttons while a shape
 * is pending. As in the selection panel, the height measured in one frame clamps the scroll and
 * sizes the scrollbar in the next. The static fill() and overwrite() helpers draw their rows into
 * whichever EditorWindow they are given.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.brush.Brush;
import fr.jalronor.blockedit.client.draw.DrawFill;
import fr.jalronor.blockedit.client.draw.ShapeTool;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The shape tool's settings — one of the editor's windows. */
final class ShapeWindow extends EditorWindow {
    private int scroll;
    private int contentHeight;

    ShapeWindow() {
        super("shape", "Forme", 170, 267, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - h));

        // Keeps the full width so the scrollbar stays at the right edge while the rows use the
        // narrowed w.
        int full = w;
        w -= contentHeight > h ? 4 : 0;
        int by = y - scroll;

        // Offers to switch to the shape tool when another tool is active.
        if (EditorTools.tool != EditorTools.Tool.SHAPE) {
            // Shown only while another tool is active.
            button(g, font, "Choisir l'outil Forme", x, by, w, true, mouseX, mouseY,
                    () -> EditorTools.tool = EditorTools.Tool.SHAPE);
            by += 20;
        }

        ShapeTool.Kind[] kinds = ShapeTool.Kind.values();
        by = dropdown(g, font, "kind", List.of(kinds), ShapeTool.kind, k -> k.label, x, by, w, mouseX, mouseY,
                k -> ShapeTool.kind = k);
        // Each size axis is limited to 1..384.
        int max = 384;
        by = number(g, font, "Taille X", ShapeTool.sizeX, 1, max, x, by, w, mouseX, mouseY, v -> ShapeTool.sizeX = v);
        by = number(g, font, "Taille Y", ShapeTool.sizeY, 1, max, x, by, w, mouseX, mouseY, v -> ShapeTool.sizeY = v);
        by = number(g, font, "Taille Z", ShapeTool.sizeZ, 1, max, x, by, w, mouseX, mouseY, v -> ShapeTool.sizeZ = v);

        by = angle(g, font, "Lacet", ShapeTool.yaw, 15, x, by, w, mouseX, mouseY, v -> ShapeTool.yaw = v);
        by = angle(g, font, "Tangage", ShapeTool.pitch, 15, x, by, w, mouseX, mouseY, v -> ShapeTool.pitch = v);
        by = angle(g, font, "Roulis", ShapeTool.roll, 15, x, by, w, mouseX, mouseY, v -> ShapeTool.roll = v);
        // Resets the size and rotation values set by the rows above.
        button(g, font, "Réinitialiser taille et rotation", x, by, w, true, mouseX, mouseY, ShapeTool::resetTransform);
        by += 17;

        by = number(g, font, "Creux (0 = plein)", ShapeTool.hollow, 0, 16, x, by, w, mouseX, mouseY, v -> ShapeTool.hollow = v);
        // The base-face toggle appears only for hollow shapes, where hollow is above 0, and only
        // for kinds that have a base.
        if (ShapeTool.hollow > 0 && ShapeTool.hasBase(ShapeTool.kind)) {
            button(g, font, ShapeTool.openBase ? "Face de la base : masquée" : "Face de la base : affichée",
                    x, by, w, true, mouseX, mouseY, () -> ShapeTool.openBase = !ShapeTool.openBase);
            by += 17;
        }
        // Rows for particular kinds: tube thickness for torus and helix, and 3..16 sides for the
        // prism and the pyramid base.
        switch (ShapeTool.kind) {
            case TORUS, HELIX -> by = number(g, font, "Tube", ShapeTool.tube, 1, 32,
                    x, by, w, mouseX, mouseY, v -> ShapeTool.tube = v);
            case PRISM -> by = number(g, font, "Côtés", ShapeTool.sides, 3, 16,
                    x, by, w, mouseX, mouseY, v -> ShapeTool.sides = v);
            case PYRAMID -> by = number(g, font, "Côtés de la base", ShapeTool.pyramidSides, 3, 16,
                    x, by, w, mouseX, mouseY, v -> ShapeTool.pyramidSides = v);
            default -> { }
        }
        // A helix gets a turns row as well as its tube row.
        if (ShapeTool.kind == ShapeTool.Kind.HELIX) {
            by = number(g, font, "Tours", ShapeTool.turns, 1, 32, x, by, w, mouseX, mouseY, v -> ShapeTool.turns = v);
        }

        // Block / palette / autoshade: one block, one palette, or a palette shaded by the sun.
        cycler(g, font, ShapeTool.autoshade ? "Autoshade" : DrawFill.label(), x, by, w, mouseX, mouseY,
                () -> nextFill(2), () -> nextFill(1));
        by += 17;

        // In autoshade mode, the fill comes from a palette group ordered from light to dark
        // instead of from DrawFill.
        if (ShapeTool.autoshade) {
            List<String> groups = EditorPalette.groups().stream().map(gr -> gr.name).toList();
            EditorPalette.Group shades = ShapeTool.shadeGroup();
            // The group chooser appears only when there is more than one group to choose from.
            if (groups.size() > 1) {
                by = list(g, font, "Teintes : ", groups, shades.name, n -> n, x, by, w, mouseX, mouseY,
                        v -> ShapeTool.shadeGroup = v);
            }
            // Turns red when the group has fewer than two shades.
            g.text(font, font.plainSubstrByWidth(
                            shades.name + " · " + shades.blocks.size() + " teintes (clair → sombre)", w),
                    x, by + 3, shades.blocks.size() >= 2 ? 0xFFE8E8E8 : 0xFFFF6060);
            by += 17;
            by = angle(g, font, "Soleil", Brush.sunAzimuth, 15, x, by, w, mouseX, mouseY, v -> Brush.sunAzimuth = v);
            by = number(g, font, "Élévation du soleil", Brush.sunElevation, "°", 15, 90, 15, false,
                    x, by, w, mouseX, mouseY, v -> Brush.sunElevation = v);
        }

        by = overwrite(this, g, font, x, by, w, mouseX, mouseY);

        // While a shape is pending, shows apply and cancel buttons and its block count; otherwise
        // shows how to place the centre.
        if (ShapeTool.isPending()) {
            int bw = (w - 4) / 2;
            button(g, font, "Appliquer", x, by, bw, true, mouseX, mouseY, ShapeTool::confirm);
            button(g, font, "Abandonner", x + bw + 4, by, bw, true, mouseX, mouseY, ShapeTool::cancel);
            by += 17;
            g.text(font, font.plainSubstrByWidth(ShapeTool.count() + " blocs", w), x, by + 2, 0xFF8A8E98);
        } else {
            g.text(font, font.plainSubstrByWidth("Clic G = poser le centre", w), x, by + 2, 0xFF8A8E98);
        }
        // This hint line is drawn in both cases.
        g.text(font, font.plainSubstrByWidth("Maj + −/+ = pas de 10", w), x, by + 13, 0xFF8A8E98);
        by += 24;

        // The measured height is used to clamp the scroll next frame, as in the selection panel.
        contentHeight = by + scroll - y;
        if (contentHeight > h) {
            int barH = Math.max(10, h * h / contentHeight);
            int barY = y + (h - barH) * scroll / Math.max(1, contentHeight - h);
            // The bar is placed against the full width, not the narrowed w.
            g.fill(x + full - 2, barY, x + full, barY + barH, 0xFF4A4E5A);
        }
    }

    @Override
    boolean scrolled(double amount) {
        // Moves one 17-pixel step per wheel event; content() clamps the result.
        scroll -= (int) Math.signum(amount) * 17;
        return true;
    }

    /** Steps through block → palette → autoshade; a step of 2 goes back one. */
    private static void nextFill(int step) {
        // Modes are numbered 0 for block, 1 for palette and 2 for autoshade; the palette flag is
        // ignored while autoshade is on.
        int mode = ShapeTool.autoshade ? 2 : (DrawFill.palette ? 1 : 0);
        // Adding 2 modulo 3 steps back one: 0 goes to 2, 1 goes to 0, and 2 goes to 1.
        mode = (mode + step) % 3;
        ShapeTool.autoshade = mode == 2;
        // Entering autoshade leaves the palette flag as it was.
        if (mode < 2) {
            DrawFill.palette = mode == 1;
        }
    }

    /**
     * The fill row: an active-block swatch in single-block mode, the block/palette cycler,
     * then the overwrite toggle.
     */
    static int fill(EditorWindow window, GuiGraphicsExtractor g, Font font, int x, int by, int w, int mouseX, int mouseY) {
        // The active-block swatch is drawn only in single-block mode, and the cycler then starts
        // 18 pixels to the right.
        if (!DrawFill.palette) {
            g.fill(x, by - 1, x + 16, by + 15, 0xFF2A2C32);
            g.item(EditorBlocks.icon(EditorBlocks.active()), x, by - 1);
        }
        int cx = DrawFill.palette ? x : x + 18;
        int cw = DrawFill.palette ? w : w - 18;
        // There are only two states here, so both arrows simply toggle the palette flag.
        window.cycler(g, font, DrawFill.palette ? DrawFill.label() : "Bloc actif", cx, by, cw, mouseX, mouseY,
                () -> DrawFill.palette = !DrawFill.palette, () -> DrawFill.palette = !DrawFill.palette);
        // The overwrite row goes 19 pixels below the cycler, and this method returns the y below
        // that row.
        return overwrite(window, g, font, x, by + 17 + 2, w, mouseX, mouseY);
    }

    /** Toggle for whether drawn blocks may replace existing ones; off, only air is replaced. */
    static int overwrite(EditorWindow window, GuiGraphicsExtractor g, Font font, int x, int by, int w, int mouseX, int mouseY) {
        window.button(g, font, DrawFill.overwrite ? "Écraser les blocs : oui" : "Écraser les blocs : non (air seul)",
                x, by, w, true, mouseX, mouseY, () -> DrawFill.overwrite = !DrawFill.overwrite);
        // Returns the y just below this row, with a 2-pixel gap.
        return by + 17 + 2;
    }

}
