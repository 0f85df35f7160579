/*
 * Draws the annotation panel each frame and routes its clicks and typed text into static state
 * held by AnnotationTool and Annotations. content lays out rows top to bottom by advancing a
 * running y coordinate: a tool-select button when another tool is active, one row per annotation
 * mode, options for the current mode, the count and controls for annotations in the current
 * dimension, an optional server-sharing section, then help text. Widget callbacks assign the
 * static fields directly, so a change shows on the next frame. keyPressed and charTyped edit
 * AnnotationTool.text only while the text field has focus, and consume every key then.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.annotate.AnnotationTool;
import fr.jalronor.blockedit.client.annotate.AnnotationTool.Mode;
import fr.jalronor.blockedit.client.annotate.Annotations;
import fr.jalronor.blockedit.client.annotate.ImageLibrary;
import fr.jalronor.blockedit.client.share.Shared;
import fr.jalronor.blockedit.client.tools.ToolSlot;
import fr.jalronor.blockedit.protocol.Messages;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Annotations : mode de l'outil {@link AnnotationTool}, options du mode et gestion
 * des annotations de la dimension courante.
 */
final class AnnotationWindow extends EditorWindow {

    AnnotationWindow() {
        super("annotation", "Annotation", 180, 335, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w,
                           int h, int mouseX, int mouseY) {
        // by is the top of the next row; each widget adds its height (20 after the tool button, 17
        // for a standard row) so rows stack without overlap.
        int by = y;
        if (EditorTools.tool != EditorTools.Tool.ANNOTATE) {
            button(g, font, "Choisir l'outil Annotation", x, by, w, true, mouseX, mouseY,
                    () -> EditorTools.tool = EditorTools.Tool.ANNOTATE);
            by += 20;
        }

        // --- Mode de l'outil ---
        for (AnnotationTool.Mode m : AnnotationTool.Mode.values()) {
            // The highlight extends one pixel past the button on each side and is drawn before it,
            // so only that border stays visible around the selected mode.
            if (AnnotationTool.mode == m) {
                g.fill(x - 1, by - 1, x + w + 1, by + 15, 0xFF7FB8FF);
            }
            // The button has an empty label; the icon and the mode label are drawn over it at
            // offsets 3 and 19 so the text clears the icon.
            button(g, font, "", x, by, w, true, mouseX, mouseY, () -> AnnotationTool.mode = m);
            ToolIcons.draw(g, ToolIcons.annotation(m),
                    x + 3, by + 1, 0xFFE8E8E8, 0xFF7FB8FF);
            g.text(font, m.label, x + 19, by + 3, 0xFFE8E8E8);
            by += 17;
        }
        by += 2;

        // --- Options du mode ---
        Mode mode = AnnotationTool.mode;
        // Image mode shows the image list, the folder button, width and opacity (10 to 100 in
        // steps of 10); every other mode except erase shows colour and size instead.
        if (mode == Mode.IMAGE) {
            List<String> images = ImageLibrary.list(false);
            if (images.isEmpty()) {
                g.text(font, font.plainSubstrByWidth(
                        "Aucune image (.png) dans le dossier", w), x, by + 3, 0xFF8A8E98);
                by += 17;
            } else {
                // If the stored image name is not in the current listing, the first entry replaces
                // it, so the list always has a selected entry that exists.
                if (!images.contains(AnnotationTool.image)) {
                    AnnotationTool.image = images.getFirst();
                }
                by = list(g, font, "", images, AnnotationTool.image, s -> s, x, by, w,
                        mouseX, mouseY, s -> AnnotationTool.image = s);
            }
            button(g, font, "Ouvrir le dossier d'images", x, by, w, true, mouseX, mouseY,
                    ImageLibrary::openFolder);
            by += 17;
            by = number(g, font, "Largeur", AnnotationTool.size, "", 1, 32, 1, false,
                    x, by, w, mouseX, mouseY, v -> AnnotationTool.size = v);
            by = number(g, font, "Opacité", AnnotationTool.imageOpacity, "%", 10, 100, 10, false,
                    x, by, w, mouseX, mouseY, v -> AnnotationTool.imageOpacity = v);
        } else {
            // Erase mode has no options at all; text mode adds the text field above the colour and
            // size rows.
            if (mode != Mode.ERASE) {
                if (mode == Mode.TEXT) {
                    textField(g, font, AnnotationTool.text, "Texte…", x, by, w);
                    by += 17;
                }
                int c = AnnotationTool.argb();
                g.fill(x, by + 2, x + 10, by + 12, c);
                // Both arrows wrap the colour index with floorMod: if COLORS had 8 entries,
                // stepping back from 0 gives 7 and stepping forward from 7 gives 0.
                cycler(g, font, AnnotationTool.COLOR_NAMES[AnnotationTool.color],
                        x + 14, by, w - 14, mouseX, mouseY,
                        () -> AnnotationTool.color = Math.floorMod(
                                AnnotationTool.color - 1, AnnotationTool.COLORS.length),
                        () -> AnnotationTool.color = Math.floorMod(
                                AnnotationTool.color + 1, AnnotationTool.COLORS.length));
                by += 17;
                by = number(g, font, mode == Mode.TEXT ? "Taille" : "Épaisseur",
                        AnnotationTool.size, 1, 32, x, by, w, mouseX, mouseY,
                        v -> AnnotationTool.size = v);
            }
        }
        by += 2;

        // --- Gestion ---
        String dim = Annotations.dimension();
        // Only annotations whose dimension equals the current one are counted; this count enables
        // the remove and clear buttons and is passed to the sharing section.
        long here = Annotations.all().stream().filter(a -> a.dimension().equals(dim)).count();
        g.text(font, font.plainSubstrByWidth(here + " annotation(s) ici", w), x, by + 3,
                0xFFE8E8E8);
        by += 17;
        // Both management buttons are disabled while the count for this dimension is zero.
        button(g, font, "Retirer la dernière", x, by, w, here > 0, mouseX, mouseY,
                Annotations::removeLast);
        by += 17;
        button(g, font, "Tout effacer", x, by, w, here > 0, mouseX, mouseY, Annotations::clear);
        by += 17;
        // The label reflects the current visibility and a click inverts it.
        button(g, font, Annotations.visible ? "Affichées : oui" : "Affichées : non",
                x, by, w, true, mouseX, mouseY, () -> Annotations.visible = !Annotations.visible);
        by += 17;

        // --- Partage sur le serveur ---
        if (Shared.available()) {
            by = shared(g, font, here, x, by, w, mouseX, mouseY);
        }

        // The default branch covers every mode not listed here, all of which draw by
        // click-and-drag.
        String help = switch (mode) {
            case TEXT -> "Clic G = poser le texte";
            case IMAGE -> "Clic G sur une face = poser l'image";
            case ERASE -> "Clic G sur une annotation = l'effacer";
            default -> "Clic-glisser = tracer";
        };
        g.text(font, font.plainSubstrByWidth(help, w), x, by + 2, 0xFF8A8E98);
        g.text(font, font.plainSubstrByWidth("Retour arrière = retirer la dernière", w),
                x, by + 13, 0xFF8A8E98);
    }

    /** Section « Serveur » : partage des annotations d'ici, import et suppression des entrées partagées. */
    private int shared(GuiGraphicsExtractor g, Font font, long here, int x, int y, int w,
                       int mouseX, int mouseY) {
        // One kind string is used for the permission check, the listing, the download and the
        // delete, so all of them address the same shared category.
        String kind = "annotations";
        g.text(font, "Serveur", x, y + 4, 0xFF7FB8FF);
        g.fill(x, y + 13, x + w, y + 14, 0xFF4A4E5A);
        y += 17;
        button(g, font, "Partager celles d'ici", x, y, w, here > 0, mouseX, mouseY,
                Annotations::share);
        y += 17;
        boolean admin = Shared.canDelete(kind);
        // bw is the Import button width; dw reserves 15 px for the 14 px delete button plus a 1 px
        // gap only when deletion is allowed, and the entry text is cut to w - bw - dw - 4 so it
        // never runs under the buttons.
        int bw = 50, dw = admin ? 15 : 0; // « Importer » + « ✕ » (séparé du bouton par un espace)
        for (Messages.SharedEntry e : Shared.list(kind)) {
            g.text(font, font.plainSubstrByWidth(e.name() + " · " + e.author(), w - bw - dw - 4),
                    x, y + 3, 0xFFE8E8E8);
            // Import passes a callback to Shared.download; the callback imports the received data
            // and shows how many annotations were added as an overlay message.
            button(g, font, "Importer", x + w - bw - dw, y, bw, true, mouseX, mouseY,
                    () -> Shared.download(kind, e.id(), data -> ToolSlot.overlay(
                            "§a" + Annotations.importShared(data) + " annotation(s) importée(s)")));
            if (admin) {
                button(g, font, "✕", x + w - 14, y, 14, true, mouseX, mouseY,
                        () -> Shared.delete(kind, e.id()));
            }
            y += 17;
        }
        // Returning the advanced y lets content continue its layout below the last shared entry.
        return y;
    }

    @Override
    boolean keyPressed(KeyEvent event) {
        // Returning false while unfocused leaves the key to other handlers.
        if (!textFocused) return false;
        int key = event.key();
        // Key codes 40 and 88 or Escape end text entry; key code 42 deletes.
        if (key == 40 || key == 88 || event.isEscape()) {
            focusText(false);
        } else if (key == 42) {
            String t = AnnotationTool.text;
            if (!t.isEmpty()) {
                // With Ctrl held the whole text is cleared; otherwise one code point is removed,
                // using offsetByCodePoints so a surrogate pair is dropped whole instead of leaving
                // half of it.
                AnnotationTool.text = event.hasControlDown() ? ""
                        : t.substring(0, t.offsetByCodePoints(t.length(), -1));
            }
        }
        return true; // tout est consommé tant que la saisie est active
    }

    @Override
    boolean charTyped(CharacterEvent event) {
        if (!textFocused) return false;
        String t = AnnotationTool.text;
        // The text is capped at 80 code points; characters past the cap are dropped but still
        // reported as handled.
        if (t.codePointCount(0, t.length()) < 80) {
            AnnotationTool.text = t + event.codepointAsString();
        }
        return true;
    }
}
