/*
 * Draws the array tool panel, which sets how the clipboard contents are repeated along a line,
 * around a circle or along a path, by writing ArrayTool's static fields from widget callbacks. The
 * layout runs top to bottom with a running y: an optional tool-select button, a clipboard size
 * line, the mode list, the parameters of the current mode, orientation and quarter-turn choices,
 * then ArrayTool.status() with Place and Abandon buttons. Placement state lives in ArrayTool; the
 * panel only reads isPending() and hasOrigin() to enable those two buttons and calls confirm or
 * cancel.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.draw.ArrayTool;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Outil Réseau : duplication en ligne / cercle / chemin à partir du presse-papier.
 */
final class ArrayWindow extends EditorWindow {

    ArrayWindow() {
        super("array", "Réseau", 180, 300, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w,
                           int h, int mouseX, int mouseY) {
        int by = y;
        if (EditorTools.tool != EditorTools.Tool.ARRAY) {
            button(g, font, "Choisir l'outil Réseau", x, by, w, true, mouseX, mouseY,
                    () -> EditorTools.tool = EditorTools.Tool.ARRAY);
            by += 20;
        }

        // An empty clipboard is shown in red and disables the width-step buttons below; otherwise
        // the line gives its size as X×Y×Z, e.g. 5×3×7.
        String clip = Clipboard.isEmpty()
                ? "Presse-papier vide (Ctrl+C)"
                : "Presse-papier " + Clipboard.size().getX() + "×"
                + Clipboard.size().getY() + "×" + Clipboard.size().getZ();
        g.text(font, font.plainSubstrByWidth(clip, w), x, by + 2,
                Clipboard.isEmpty() ? 0xFFFF6060 : 0xFF8A8E98);
        by += 14;

        by = list(g, font, "", List.of(ArrayTool.Mode.values()), ArrayTool.mode,
                m -> m.label, x, by, w, mouseX, mouseY, v -> ArrayTool.mode = v);

        // Only the selected mode's parameters are drawn; the fields of the other modes keep their
        // values in ArrayTool.
        switch (ArrayTool.mode) {
            case LINE -> {
                by = number(g, font, "Copies", ArrayTool.count, "", 1, 360, 1, false,
                        x, by, w, mouseX, mouseY, v -> ArrayTool.count = v);
                by = number(g, font, "Pas X", ArrayTool.stepX, "", -256, 256, 1, false,
                        x, by, w, mouseX, mouseY, v -> ArrayTool.stepX = v);
                by = number(g, font, "Pas Y", ArrayTool.stepY, "", -256, 256, 1, false,
                        x, by, w, mouseX, mouseY, v -> ArrayTool.stepY = v);
                by = number(g, font, "Pas Z", ArrayTool.stepZ, "", -256, 256, 1, false,
                        x, by, w, mouseX, mouseY, v -> ArrayTool.stepZ = v);
                // Two half-width buttons with a 4 px gap: for w = 160 each is 78 px wide, the
                // second starting at x + 82.
                int bw = (w - 4) / 2;
                // Sets the step to the clipboard's X size and zeroes Y and Z, so consecutive
                // copies are spaced by exactly the clipboard width along X only; the next button
                // does the same along Z.
                button(g, font, "Pas = largeur X", x, by, bw, !Clipboard.isEmpty(),
                        mouseX, mouseY,
                        () -> { ArrayTool.stepX = Clipboard.size().getX();
                                ArrayTool.stepZ = 0; ArrayTool.stepY = 0; });
                button(g, font, "Pas = largeur Z", x + bw + 4, by, bw, !Clipboard.isEmpty(),
                        mouseX, mouseY,
                        () -> { ArrayTool.stepZ = Clipboard.size().getZ();
                                ArrayTool.stepY = 0; ArrayTool.stepX = 0; });
                by += 17;
            }
            // The start angle is stored through floorMod(v, 360), so stepping 15 below 0 gives 345
            // and reaching 360 gives 0.
            case CIRCLE -> {
                by = number(g, font, "Rayon", ArrayTool.radius, " blocs", 0, 512, 1, false,
                        x, by, w, mouseX, mouseY, v -> ArrayTool.radius = v);
                by = list(g, font, "", List.of(ArrayTool.CircleMode.values()),
                        ArrayTool.circleMode, m -> m.label, x, by, w, mouseX, mouseY,
                        v -> ArrayTool.circleMode = v);
                // COUNT mode asks for a number of copies; the other circle mode asks for the angle
                // between copies and a maximum amplitude in degrees, the latter stepped by 15.
                if (ArrayTool.circleMode == ArrayTool.CircleMode.COUNT) {
                    by = number(g, font, "Copies", ArrayTool.count, "", 1, 360, 1, false,
                            x, by, w, mouseX, mouseY, v -> ArrayTool.count = v);
                } else {
                    by = number(g, font, "Angle entre copies", ArrayTool.angleStep,
                            "°", 1, 360, 1, false, x, by, w, mouseX, mouseY,
                            v -> ArrayTool.angleStep = v);
                    by = number(g, font, "Amplitude max", ArrayTool.amplitude,
                            "°", 1, 360, 15, false, x, by, w, mouseX, mouseY,
                            v -> ArrayTool.amplitude = v);
                }
                by = angle(g, font, "Angle de départ", ArrayTool.startAngle, 15,
                        x, by, w, mouseX, mouseY,
                        v -> ArrayTool.startAngle = Math.floorMod(v, 360));
            }
            // Path mode only sets the spacing here; the button switches to the path tool, where
            // the path itself is traced.
            case PATH -> {
                by = number(g, font, "Espacement", ArrayTool.spacing, " blocs",
                        1, 256, 1, false, x, by, w, mouseX, mouseY,
                        v -> ArrayTool.spacing = v);
                // Bascule vers l'outil Chemin pour tracer le chemin.
                button(g, font, "Outil Chemin (tracer)", x, by, w, true, mouseX, mouseY,
                        () -> EditorTools.tool = EditorTools.Tool.PATH);
                by += 17;
            }
            default -> { }
        }

        // The orientation toggle is offered for circle and path only, with a label matching the
        // mode; line copies are never turned by it.
        if (ArrayTool.mode != ArrayTool.Mode.LINE) {
            // Cercle et chemin tournent les copies vers l'extérieur, selon la courbe.
            String what = ArrayTool.mode == ArrayTool.Mode.CIRCLE
                    ? "Copies tournées vers l'extérieur" : "Copies tournées selon la courbe";
            by = toggle(g, font, ArrayTool.orient ? what : "Copies non tournées",
                    x, by, w, mouseX, mouseY, () -> ArrayTool.orient = !ArrayTool.orient);
        }

        by = list(g, font, "Rotation : +", List.of(0, 1, 2, 3), ArrayTool.quarter,
                q -> (q * 90) + "°", x, by, w, mouseX, mouseY, v -> ArrayTool.quarter = v);
        by += 2;

        // The status text comes from ArrayTool and is clipped to the panel width.
        g.text(font, font.plainSubstrByWidth(ArrayTool.status(), w), x, by + 2,
                0xFF7FB8FF);
        by += 14;
        int bw = (w - 4) / 2;
        // Place is enabled while ArrayTool reports a pending placement; Abandon while it has an
        // origin.
        button(g, font, "Poser (Entrée)", x, by, bw, ArrayTool.isPending(),
                mouseX, mouseY, ArrayTool::confirm);
        button(g, font, "Abandonner (Échap)", x + bw + 4, by, bw, ArrayTool.hasOrigin(),
                mouseX, mouseY, ArrayTool::cancel);
    }

    /**
     * Passes the same action to both cycler arrows, so either side flips the boolean; returns the
     * y of the next row.
     */
    private int toggle(GuiGraphicsExtractor g, Font font, String label, int x, int y,
                       int w, int mouseX, int mouseY, Runnable flip) {
        cycler(g, font, label, x, y, w, mouseX, mouseY, flip, flip);
        return y + 17;
    }
}
