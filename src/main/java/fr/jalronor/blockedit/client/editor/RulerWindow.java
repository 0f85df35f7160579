/*
 * Shows the ruler's controls and measurements. Buttons select the tool, remove points and toggle
 * display. Once at least two points exist, it lists the total, the span, the box size in blocks
 * and as many per-segment distances as fit.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.annotate.Ruler;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;

/** The ruler: per-segment and total distance. */
final class RulerWindow extends EditorWindow {

    RulerWindow() {
        super("ruler", "Règle", 170, 197, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        int by = y;
        // The tool button appears only while another tool is active, pushing the rest down 20 px.
        if (EditorTools.tool != EditorTools.Tool.RULER) {
            button(g, font, "Choisir l'outil Règle", x, by, w, true, mouseX, mouseY, () -> EditorTools.tool = EditorTools.Tool.RULER);
            by += 20;
        }
        button(g, font, "Retirer le dernier", x, by, w, Ruler.isPending(), mouseX, mouseY, Ruler::removeLast);
        by += 17;
        button(g, font, "Effacer", x, by, w, Ruler.isPending(), mouseX, mouseY, Ruler::clear);
        by += 17;
        button(g, font, Ruler.visible ? "Affichée : oui" : "Affichée : non", x, by, w, true, mouseX, mouseY, () -> Ruler.visible = !Ruler.visible);
        by += 19;

        List<BlockPos> points = Ruler.points();
        // With fewer than two points, only a hint is shown.
        if (points.size() < 2) {
            g.text(font, font.plainSubstrByWidth("Clic G = ajouter un point", w), x, by + 2, 0xFF8A8E98);
            return;
        }

        BlockPos span = Ruler.span();
        g.text(font, "Total : " + Ruler.format(Ruler.total()), x, by + 2, 0xFF7FB8FF);
        by += 11;
        g.text(font, font.plainSubstrByWidth("Écart : " + span.getX() + ", " + span.getY() + ", " + span.getZ(), w), x, by + 2, 0xFFE8E8E8);
        by += 11;
        // Counts are inclusive, so each axis adds one: a span of 0, 3, -2 is 1 × 4 × 3 blocks.
        g.text(font, font.plainSubstrByWidth("Blocs : " + (Math.abs(span.getX()) + 1) + " × " + (Math.abs(span.getY()) + 1) + " × " + (Math.abs(span.getZ()) + 1), w), x, by + 2, 0xFFE8E8E8);
        by += 14;

        // Stops when the next 11 px line would pass the bottom, so long rulers are cut off.
        for (int i = 0; i + 1 < points.size() && by + 11 <= y + h; i++, by += 11) {
            g.text(font, font.plainSubstrByWidth((i + 1) + " → " + (i + 2) + " : " + Ruler.format(Ruler.segment(i)), w), x, by + 2, 0xFF8A8E98);
        }
    }
}
