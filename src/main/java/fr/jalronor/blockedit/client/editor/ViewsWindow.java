/*
 * Lists the positions saved in Views, where the user can save the current one, rename, reorder,
 * delete or jump to each. When Shared.available() is true, the lower half lists views shared by
 * the server. One text field serves both for naming a new view and for renaming one, and renaming
 * holds the target index, or -1. Keyboard input edits name only while the field has focus, and
 * commit applies the pending action and resets the field. Row actions are registered anew each
 * frame as lambdas that capture the row index.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.share.Shared;
import fr.jalronor.blockedit.client.world.Views;
import fr.jalronor.blockedit.protocol.Messages;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Vues : liste des positions enregistrées. Chaque ligne porte son icône de renommage,
 *  ses flèches, sa suppression et, si le serveur le permet, son icône de partage. */
final class ViewsWindow extends EditorWindow {
    /**
     * LINE is the row pitch and ICON is both the square button size and the row height, leaving a
     * 2-pixel gap between rows.
     */
    private static final int LINE = 16, ICON = 14;
    private String name = "";
    /**
     * An index into Views.list(), or -1 when no rename is pending. move keeps it pointing at the
     * same view.
     */
    private int renaming = -1;
    /**
     * Counts rows, not pixels.
     */
    private int scroll;

    ViewsWindow() {
        super("views", "Vues", 200, 220, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mx, int my) {
        List<Views.View> views = Views.list();
        if (renaming >= views.size()) {
            renaming = -1; // la vue portée a été supprimée entre-temps
        }
        int by = y;
        int bw = 70;
        textField(g, font, name, renaming >= 0 ? "Nouveau nom" : "Nom (vide = Vue N)", x, by, w - bw - 4);
        if (renaming >= 0) {
            // Renaming is disabled while the name is blank, but saving is allowed with a blank
            // name.
            button(g, font, "Renommer", x + w - bw, by, bw, !name.isBlank(), mx, my, this::commit);
        } else {
            button(g, font, "Enregistrer", x + w - bw, by, bw, true, mx, my, this::commit);
        }
        by += 19;

        boolean share = Shared.available();
        // With sharing on, the local list gets the upper half of the space left. With y 0, h 220
        // and by 19, bottom is 19 + 100 = 119.
        int bottom = share ? by + (y + h - by) / 2 : y + h; // cadre partagé : moitié basse
        if (views.isEmpty()) {
            g.text(font, font.plainSubstrByWidth("Aucune vue : enregistre ta position", w), x, by + 3, 0xFF8A8E98);
            if (share) {
                shared(g, font, x, bottom, w, y + h - bottom, mx, my);
            }
            return;
        }
        // Number of rows that fit, at least one: (119 - 19) / 16 = 6.
        int visible = Math.max(1, (bottom - by) / LINE);
        // With 10 views and 6 visible, scroll stays in 0..4.
        scroll = Math.clamp(scroll, 0, Math.max(0, views.size() - visible));
        int icons = share ? 5 : 4; // crayon, ↑, ↓, ✕, et partage si dispo
        // Leaves one ICON + 1 column per icon: with w 200 and five icons, the name gets 125
        // pixels.
        int nameW = w - icons * (ICON + 1);
        for (int i = scroll; i < Math.min(views.size(), scroll + visible); i++) {
            Views.View v = views.get(i);
            int index = i; // capturé par les lambdas
            int ly = by + (i - scroll) * LINE;
            boolean hover = mx >= x && mx < x + nameW && my >= ly && my < ly + ICON;
            // Un clic sur le nom rejoint la vue.
            g.fill(x, ly, x + nameW, ly + ICON, i == renaming ? 0xFF3A5F8A : hover ? 0xFF4E6C96 : 0xFF2A2C32);
            String dim = v.shortDimension();
            int dw = font.width(dim);
            // The name is clipped to leave room for the dimension tag plus 10 pixels of padding.
            g.text(font, font.plainSubstrByWidth(v.name(), nameW - dw - 10), x + 3, ly + 3, 0xFFE8E8E8);
            g.text(font, dim, x + nameW - dw - 3, ly + 3, 0xFF8A8E98);
            clickArea(x, ly, nameW, ICON, () -> Views.go(v));
            int ix = x + nameW + 1;
            button(g, font, "✎", ix, ly, ICON, true, mx, my, () -> {
                renaming = index;
                name = v.name();
                focusText(true);
            });
            // The arrows are disabled at the ends of the list, so move is never asked to leave it.
            button(g, font, "↑", ix + (ICON + 1), ly, ICON, i > 0, mx, my, () -> move(index, -1));
            button(g, font, "↓", ix + 2 * (ICON + 1), ly, ICON, i < views.size() - 1, mx, my, () -> move(index, 1));
            button(g, font, "✕", ix + 3 * (ICON + 1), ly, ICON, true, mx, my, () -> {
                Views.remove(index);
                // The rename is dropped because removing a view shifts the indices after it.
                renaming = -1;
            });
            if (share) {
                button(g, font, "⇪", ix + 4 * (ICON + 1), ly, ICON, true, mx, my, () -> Views.share(v));
            }
        }
        if (share) {
            shared(g, font, x, bottom, w, y + h - bottom, mx, my);
        }
    }

    /** Vues partagées par le serveur : à rejoindre, copier chez soi ou retirer selon les droits. */
    private void shared(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mx, int my) {
        // This category key is passed to every Shared call below.
        String kind = "view";
        g.text(font, "Serveur (⇪ = partager)", x, y + 4, 0xFF7FB8FF);
        g.fill(x, y + 13, x + w, y + 14, 0xFF4A4E5A);
        y += 17;
        List<Messages.SharedEntry> list = Shared.list(kind);
        if (list.isEmpty()) {
            g.text(font, font.plainSubstrByWidth("Aucune vue partagée", w), x, y + 3, 0xFF8A8E98);
            return;
        }
        boolean admin = Shared.canDelete(kind);
        // One icon column for copying, and a second when the user may delete.
        int nameW = w - (admin ? 2 : 1) * (ICON + 1);
        // One row is subtracted because the 17-pixel header has already been drawn into this area.
        // There is no scrolling, so any entries past the last row are not shown.
        int visible = Math.max(1, h / LINE - 1);
        for (int i = 0; i < Math.min(list.size(), visible); i++) {
            Messages.SharedEntry e = list.get(i);
            // May be null; then the row can't be joined and its copy button is disabled.
            Views.View v = Views.fromShared(e);
            int ly = y + i * LINE;
            boolean hover = mx >= x && mx < x + nameW && my >= ly && my < ly + ICON;
            g.fill(x, ly, x + nameW, ly + ICON, hover ? 0xFF4E6C96 : 0xFF2A2C32);
            String author = e.author();
            int aw = font.width(author);
            g.text(font, font.plainSubstrByWidth(e.name(), nameW - aw - 10), x + 3, ly + 3, 0xFFE8E8E8);
            g.text(font, author, x + nameW - aw - 3, ly + 3, 0xFF8A8E98);
            if (v != null) {
                clickArea(x, ly, nameW, ICON, () -> Views.go(v));
            }
            button(g, font, "⤓", x + nameW + 1, ly, ICON, v != null, mx, my, () -> Views.addCopy(v));
            if (admin) {
                button(g, font, "✕", x + nameW + 1 + ICON + 1, ly, ICON, true, mx, my, () -> Shared.delete(kind, e.id()));
            }
        }
    }

    private void move(int index, int dir) {
        Views.move(index, dir);
        // Keeps the rename on the same view. After move(2, 1), a rename of 2 becomes 3, and a
        // rename of 3 (the neighbour) becomes 2.
        if (renaming == index) {
            renaming = index + dir;
        } else if (renaming == index + dir) {
            renaming = index;
        }
    }

    private void commit() {
        if (renaming >= 0) {
            Views.rename(renaming, name);
        } else {
            Views.addCurrent(name);
        }
        // Clears the field and leaves rename mode whether a view was added or renamed.
        name = "";
        renaming = -1;
        focusText(false);
    }

    @Override
    boolean scrolled(double amount) {
        // One row per notch; a negative amount scrolls down.
        scroll -= (int) Math.signum(amount);
        return true;
    }

    @Override
    boolean keyPressed(KeyEvent event) {
        // Without focus the key is left to other handlers; with focus every key is consumed.
        if (!textFocused) {
            return false;
        }
        int key = event.key();
        if (key == 40 || key == 88) { // Entrée, Entrée du pavé numérique
            commit();
        } else if (event.isEscape()) {
            // Escape cancels a rename and empties the field.
            renaming = -1;
            name = "";
            focusText(false);
        } else if (key == 42 && !name.isEmpty()) { // effacement arrière
            // Ctrl clears the whole name; otherwise the last code point is removed, so a surrogate
            // pair goes in one step.
            name = event.hasControlDown() ? "" : name.substring(0, name.offsetByCodePoints(name.length(), -1));
        }
        return true;
    }

    @Override
    boolean charTyped(CharacterEvent event) {
        if (!textFocused) {
            return false;
        }
        // Typing stops once name reaches 40 chars.
        if (name.length() < 40) {
            name += event.codepointAsString();
        }
        return true;
    }
}
