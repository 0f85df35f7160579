/*
 * Shows one reference image taken from ImageLibrary, either inside a rectangle that the editor
 * passes to draw or pinned as a HUD rail on the right edge while the current screen is not an
 * EditorScreen. The four static fields hold the whole setting: image name, opacity percent, pinned
 * flag and rail width. load reads them from a Properties object and save writes them back under
 * the same keys. init must run once to register the HUD element, which then reads the fields each
 * time it renders.
 */
package fr.jalronor.blockedit.client.annotate;

import fr.jalronor.blockedit.client.draw.DrawFill;
import fr.jalronor.blockedit.client.editor.EditorScreen;

import java.util.Properties;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Image choisie comme référence, affichée au besoin dans l'éditeur
 * ({@link #draw}) ou épinglée dans le HUD, hors de l'éditeur ({@link #init}).
 */
public final class ReferenceImage {
    /** Largeur maximale du rail épinglé. */
    public static final int HUD_WIDTH_MAX = 480;

    /**
     * File name inside the images folder; the empty default makes ImageLibrary.get return null, so
     * draw does nothing.
     */
    public static String image = "";
    /**
     * Percent, turned into the alpha byte in draw; load passes 10 and 100 as bounds.
     */
    public static int opacity = 100;
    public static boolean pinned;
    public static int hudWidth = 160;

    private ReferenceImage() {}

    public static void init() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("blockedit", "reference_image"), (graphics, delta) -> {
            // The rail sits 4 pixels from the top and right edges and is 8 pixels shorter than the
            // screen. For example, with a 480-wide GUI and hudWidth 160, x = 316.
            if (pinned && !(Minecraft.getInstance().gui.screen() instanceof EditorScreen))
                draw(graphics, graphics.guiWidth() - hudWidth - 4, 4, hudWidth, graphics.guiHeight() - 8);
        });
    }

    /** Dessine l'image réglée dans le rectangle donné, contenue et centrée horizontalement. */
    public static boolean draw(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        ImageLibrary.Image img = ImageLibrary.get(image);
        if (img == null || w <= 0 || h <= 0) return false;
        // Contain fit: the smaller ratio keeps both sides inside the box. A 320×200 image in a
        // 160×160 box gets min(0.5, 0.8) = 0.5, which draws it at 160×100.
        double scale = Math.min((double) w / img.width(), (double) h / img.height());
        // Never below one pixel, even for an image far thinner than the box.
        int dw = Math.max(1, (int) (img.width() * scale));
        int dh = Math.max(1, (int) (img.height() * scale));
        // Opacity 100 gives round(255) = 0xFF alpha, and 50 gives round(127.5) = 128 (0x80). The
        // RGB stays white so the image colours are not tinted.
        int color = Math.round(opacity * 2.55f) << 24 | 0xFFFFFF;
        // The whole texture, from UV 0,0 at its full size, is stretched to dw×dh. It is centred
        // horizontally and aligned to the top of the box.
        g.blit(RenderPipelines.GUI_TEXTURED, img.id(), x + (w - dw) / 2, y, 0.0F, 0.0F, dw, dh, img.width(), img.height(),
                img.width(), img.height(), color);
        // True only when something was drawn; false means no image or an empty box.
        return true;
    }

    public static void load(Properties p) {
        image = p.getProperty("reference-image", "");
        opacity = DrawFill.intProp(p, "reference-opacity", 100, 10, 100);
        pinned = Boolean.parseBoolean(p.getProperty("reference-pinned", "false"));
        hudWidth = DrawFill.intProp(p, "reference-hud-width", 160, 40, HUD_WIDTH_MAX);
    }

    public static void save(Properties p) {
        p.setProperty("reference-image", image);
        p.setProperty("reference-opacity", "" + opacity);
        p.setProperty("reference-pinned", "" + pinned);
        p.setProperty("reference-hud-width", "" + hudWidth);
    }
}
