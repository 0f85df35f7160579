/*
 * Controls for the reference image. It picks an image from the library, can hand it to the
 * annotation tool for placement in the world, and sets opacity, in-game display and HUD width. It
 * then previews the result below the settings.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.annotate.AnnotationTool;
import fr.jalronor.blockedit.client.annotate.ImageLibrary;
import fr.jalronor.blockedit.client.annotate.ReferenceImage;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The reference-image controls. */
final class ReferenceWindow extends EditorWindow {

    ReferenceWindow() {
        super("reference", "Image de référence", 200, 260, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        int by = y;

        List<String> images = ImageLibrary.list(false);
        if (images.isEmpty()) {
            g.text(font, font.plainSubstrByWidth("Aucune image (.png) dans le dossier", w), x, by + 3, 0xFF8A8E98);
            by += 17;
        } else {
            // When the selection is missing from the folder listing, it falls back to the first
            // image.
            if (!images.contains(ReferenceImage.image)) ReferenceImage.image = images.getFirst();
            by = list(g, font, "", images, ReferenceImage.image, s -> s, x, by, w, mouseX, mouseY, s -> ReferenceImage.image = s);
        }

        int bw = (w - 4) / 2;
        button(g, font, "Dossier", x, by, bw, true, mouseX, mouseY, ImageLibrary::openFolder);
        // Enabled only when an image exists; switches to the annotation tool in image mode with
        // the current image and shows its window.
        button(g, font, "Poser dans le monde", x + bw + 4, by, bw, !images.isEmpty(), mouseX, mouseY, () -> {
            AnnotationTool.image = ReferenceImage.image;
            AnnotationTool.mode = AnnotationTool.Mode.IMAGE;
            EditorTools.tool = EditorTools.Tool.ANNOTATE;
            EditorWindows.show(AnnotationWindow.class);
        });
        by += 17;

        by = number(g, font, "Opacité", ReferenceImage.opacity, "%", 10, 100, 10, false, x, by, w, mouseX, mouseY, v -> ReferenceImage.opacity = v);
        // Shares one row with the width setting to its right, which ranges from 40 to 480 px in
        // steps of 10.
        button(g, font, ReferenceImage.pinned ? "En jeu : oui" : "En jeu : non", x, by, bw, true, mouseX, mouseY, () -> ReferenceImage.pinned = !ReferenceImage.pinned);
        by = number(g, font, "", ReferenceImage.hudWidth, "px", 40, 480, 10, false, x + bw + 4, by, bw, mouseX, mouseY, v -> ReferenceImage.hudWidth = v);

        // Live preview of the image under the settings.
        by += 2;
        // Preview takes all the height left below the controls.
        ReferenceImage.draw(g, x, by, w, (y + h) - by);
    }
}
