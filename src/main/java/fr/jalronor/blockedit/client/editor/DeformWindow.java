/*
 * Builds the deformation panel by reading and writing DeformTool's static settings directly, so a
 * click takes effect at once, with no separate apply step for options. Each list or number call
 * returns the y below the row it drew, which lets rows stack. The option rows shown depend on the
 * current mode, and the panel ends with the tool's status line and the apply and reset buttons.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.draw.DeformTool;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Direction;

/** Déformation : sélecteur de mode, options et application/réinitialisation. */
final class DeformWindow extends EditorWindow {
    DeformWindow() {
        super("deform", "Déformation", 180, 260, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        int by = y;
        // When another editor tool is active, a full-width button to switch to deformation heads
        // the panel and pushes the rest down 20 pixels.
        if (EditorTools.tool != EditorTools.Tool.DEFORM) {
            button(g, font, "Choisir l'outil Déformation", x, by, w, true, mouseX, mouseY, () -> EditorTools.tool = EditorTools.Tool.DEFORM);
            by += 20;
        }

        by = list(g, font, "", List.of(DeformTool.Mode.values()), DeformTool.mode, m -> m.label,
            x, by, w, mouseX, mouseY, v -> DeformTool.mode = v);

        switch (DeformTool.mode) {
            case BEND, TWIST, TAPER -> {
                by = list(g, font, "Axe : ", List.of(Direction.Axis.values()), DeformTool.axis,
                    a -> a.getName().toUpperCase(), x, by, w, mouseX, mouseY, v -> DeformTool.axis = v);
                if (DeformTool.mode == DeformTool.Mode.BEND) {
                    // The bend direction must lie off the chosen axis, so both directions along
                    // that axis are dropped, leaving four.
                    List<Direction> dirs = new ArrayList<>();
                    for (Direction d : Direction.values()) if (d.getAxis() != DeformTool.axis) dirs.add(d);
                    // An axis change can leave the stored direction parallel to the axis; it then
                    // falls back to the first remaining one. For example, axis Y with toward UP
                    // becomes NORTH.
                    if (!dirs.contains(DeformTool.toward)) DeformTool.toward = dirs.getFirst();
                    by = list(g, font, "Vers : ", dirs, DeformTool.toward, DeformWindow::name, x, by, w, mouseX, mouseY,
                        v -> DeformTool.toward = v);
                    by = number(g, font, "Angle", DeformTool.bendAngle, "°", -360, 360, 15, false, x, by, w, mouseX, mouseY,
                        v -> DeformTool.bendAngle = v);
                } else if (DeformTool.mode == DeformTool.Mode.TWIST) {
                    by = number(g, font, "Angle", DeformTool.twistAngle, "°", -720, 720, 15, false, x, by, w, mouseX, mouseY,
                        v -> DeformTool.twistAngle = v);
                } else {
                    by = number(g, font, "Échelle au bout", DeformTool.taperEnd, " %", 0, 400, 5, false, x, by, w, mouseX, mouseY,
                        v -> DeformTool.taperEnd = v);
                }
            }
            // The lattice resolution is limited to 2 through 5 control points per axis, in steps
            // of 1.
            case LATTICE -> by = number(g, font, "Points par axe", DeformTool.latticeN, "", 2, 5, 1, false, x, by, w, mouseX, mouseY,
                v -> DeformTool.latticeN = v);
            case PROPORTIONAL -> {
                by = number(g, font, "Rayon", DeformTool.radius, " blocs", 1, 64, 1, false, x, by, w, mouseX, mouseY,
                    v -> DeformTool.radius = v);
                by = list(g, font, "Fondu : ", List.of(DeformTool.Falloff.values()), DeformTool.falloff, f -> f.label,
                    x, by, w, mouseX, mouseY, v -> DeformTool.falloff = v);
            }
            // Modes without extra settings show only the mode selector and the footer.
            default -> {
            }
        }

        by += 2;
        g.text(font, font.plainSubstrByWidth(DeformTool.status(), w), x, by + 2, 0xFF7FB8FF);
        by += 14;
        int bw = (w - 4) / 2;
        // Apply is enabled only while DeformTool reports a pending deformation, whereas reset
        // stays enabled.
        button(g, font, "Appliquer (Entrée)", x, by, bw, DeformTool.isPending(), mouseX, mouseY, DeformTool::confirm);
        button(g, font, "Réinitialiser (Échap)", x + bw + 4, by, bw, true, mouseX, mouseY, DeformTool::cancel);
    }

    /**
     * Labels each direction in French with its signed world axis; the switch covers all six
     * constants, so it needs no default branch.
     */
    private static String name(Direction d) {
        return switch (d) {
            case UP -> "haut (+Y)";
            case DOWN -> "bas (-Y)";
            case EAST -> "est (+X)";
            case WEST -> "ouest (-X)";
            case SOUTH -> "sud (+Z)";
            case NORTH -> "nord (-Z)";
        };
    }
}
