package fr.jalronor.blockedit.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jalronor.blockedit.client.mixin.MouseHandlerAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

/**
 * Conserve la position du curseur entre deux ouvertures du menu ({@link ToolMenuScreen}) : la position est
 * mémorisée quand le menu est retiré, puis remise en place à sa prochaine ouverture, au lieu du recentrage
 * fait par Minecraft.
 */
final class MenuCursor {
    /** Dernière position mémorisée du curseur ({@code < 0} = pas encore mémorisée). */
    private static double x = -1;
    /**
     * Only meaningful once x has been set by save().
     */
    private static double y;

    private MenuCursor() {
    }

    /** Remet le curseur à la dernière position mémorisée, s'il y en a une. */
    static void restore() {
        // Before the first save() nothing is moved and the default placement stays.
        if (x < 0) return;
        Minecraft mc = Minecraft.getInstance();
        MouseHandlerAccessor mouse = (MouseHandlerAccessor) mc.mouseHandler;
        // The handler's stored position and the window cursor are both set, so they agree on the
        // restored point.
        mouse.blockedit$setXpos(x);
        mouse.blockedit$setYpos(y);
        InputConstants.releaseMouse(mc.getWindow(), x, y);
    }

    /** Mémorise la position courante, à appeler au retrait. */
    static void save() {
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        x = mouse.xpos();
        y = mouse.ypos();
    }
}
