/*
 * Builds the display settings panel as a column of rows, each drawn at a running y coordinate that
 * advances after every row. The toggle rows flip a display or ghost option and save the client
 * config at once. The toolbar-side button swaps sides through EditorWindows and also saves. The
 * brightness slider writes its option directly. The fluid opacity and editor scale sliders first
 * write into draft fields through their first callback. Their second callback then copies the
 * draft into DisplayOptions, resets it and saves.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.ClientConfig;
import fr.jalronor.blockedit.client.display.DisplayOptions;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ghost.GpuGhosts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Panneau d'affichage : visibilité de la sélection, des aides et des icônes. */
final class DisplayWindow extends EditorWindow {

    /**
     * A value of -1 means there is no pending value, so the slider shows
     * DisplayOptions.fluidOpacity(); any value of 0 or more is shown instead.
     */
    private int fluidDraft = -1;
    /**
     * Same -1 convention as fluidDraft; values stored here are already snapped to multiples of 5.
     */
    private int scaleDraft = -1;

    DisplayWindow() {
        super("display", "Affichage", 200, 190, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                           int mouseX, int mouseY) {
        // Each toggle returns its y plus 17, which is where the next row starts.
        int by = y;
        by = toggle(g, font, "Sélection", DisplayOptions.showSelection, x, by, w, mouseX, mouseY,
                () -> DisplayOptions.showSelection = !DisplayOptions.showSelection);
        by = toggle(g, font, "Blocs fantômes", GhostSet.enabled(), x, by, w, mouseX, mouseY,
                () -> GhostSet.setEnabled(!GhostSet.enabled()));
        by = toggle(g, font, "Fantômes GPU", GpuGhosts.enabled(), x, by, w, mouseX, mouseY,
                () -> GpuGhosts.setEnabled(!GpuGhosts.enabled()));
        by = toggle(g, font, "Biomes", DisplayOptions.showBiomes, x, by, w, mouseX, mouseY,
                () -> DisplayOptions.showBiomes = !DisplayOptions.showBiomes);
        by = toggle(g, font, "Touches pressées", DisplayOptions.showKeys, x, by, w, mouseX, mouseY,
                () -> DisplayOptions.showKeys = !DisplayOptions.showKeys);
        // The button's result is not used, so the y coordinate is advanced by hand by 17
        // afterwards to keep the same row height as toggle.
        button(g, font, "Barre d'icônes : " + (DisplayOptions.toolbarRight ? "droite" : "gauche"),
                x, by, w, true, mouseX, mouseY, () -> {
                    EditorWindows.setToolbarRight(!DisplayOptions.toolbarRight);
                    ClientConfig.save();
                });
        by += 17;
        by = slider(g, font, "Luminosité min.", DisplayOptions.minBrightness, "%", 0, 100,
                x, by + 2, w, mouseX, mouseY,
                v -> DisplayOptions.minBrightness = v, ClientConfig::save);
        by = slider(g, font, "Opacité fluides",
                fluidDraft >= 0 ? fluidDraft : DisplayOptions.fluidOpacity(), "%", 0, 100,
                x, by, w, mouseX, mouseY,
                v -> fluidDraft = v, () -> {
                    // The draft must be applied before it is reset, because resetting to -1 makes
                    // the slider show the stored value again.
                    DisplayOptions.setFluidOpacity(fluidDraft);
                    fluidDraft = -1;
                    ClientConfig.save();
                });
        // The result is discarded because no row follows this slider.
        slider(g, font, "Échelle Editor",
                scaleDraft >= 0 ? scaleDraft : DisplayOptions.editorScale, "%", 50, 200,
                x, by, w, mouseX, mouseY,
                v -> scaleDraft = Math.round(v / 5.0F) * 5, () -> {
                    // Example of the snapping: a drag to 87 gives round(17.4) * 5 = 85, and a drag
                    // to 88 gives round(17.6) * 5 = 90. The rescale runs before the save.
                    DisplayOptions.editorScale = scaleDraft;
                    scaleDraft = -1;
                    EditorScreen.rescale();
                    ClientConfig.save();
                });
    }

    /** Bouton bascule 17 px. */
    private int toggle(GuiGraphicsExtractor g, Font font, String label, boolean on, int x, int y, int w,
                       int mouseX, int mouseY, Runnable flip) {
        // The save runs after the flip, so the config written to disk already holds the new state.
        button(g, font, label + " : " + (on ? "oui" : "non"), x, y, w, true, mouseX, mouseY, () -> {
            flip.run();
            ClientConfig.save();
        });
        return y + 17;
    }
}
