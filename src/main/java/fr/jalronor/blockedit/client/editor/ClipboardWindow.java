/*
 * Shows the clipboard's dimensions, or "Vide" when it is empty, above one row of three equal-width
 * buttons. Copy and cut are enabled only when the selection is complete, and paste only when the
 * clipboard holds something.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.selection.Selection;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Vec3i;

/** Presse-papier : taille et actions copier/couper/coller. */
final class ClipboardWindow extends EditorWindow {
    ClipboardWindow() {
        super("clipboard", "Presse-papier", 150, 66, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        if (Clipboard.isEmpty()) {
            g.text(font, "Vide", x, y, 0xFF8A8E98);
        } else {
            Vec3i s = Clipboard.size();
            g.text(font, "Taille : " + s.getX() + " × " + s.getY() + " × " + s.getZ(), x, y, 0xFFE8E8E8);
        }

        // Three buttons share the width with two 4-pixel gaps; for example, w = 134 gives bw = 42,
        // placing buttons at x, x+46 and x+92.
        int bw = (w - 8) / 3;
        boolean selection = Selection.isComplete();
        button(g, font, "Copier", x, y + 15, bw, selection, mouseX, mouseY, Clipboard::copy);
        button(g, font, "Couper", x + bw + 4, y + 15, bw, selection, mouseX, mouseY, Clipboard::cut);
        button(g, font, "Coller", x + 2 * (bw + 4), y + 15, bw, !Clipboard.isEmpty(), mouseX, mouseY, EditorScreen::paste);
    }
}
