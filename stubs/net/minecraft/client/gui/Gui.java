// Stand-in for Minecraft's net.minecraft.client.gui.Gui: holds the open screen and draws the HUD hook and the screen.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    private @Nullable Screen screen;
    /** The HUD layers, drawn before the screen; installed by the Fabric HUD registry stand-in. */
    public @Nullable BiConsumer<GuiGraphicsExtractor, DeltaTracker> hud;
    /** Called after a screen's init (Fabric's ScreenEvents.AFTER_INIT); installed by the Fabric stand-in. */
    public @Nullable Consumer<Screen> afterScreenInit;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() {
        return screen;
    }

    /** Closes the current screen (removed()), then opens the new one (added(), init). Null returns to the game. */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next == null) {
            minecraft.mouseHandler.grabMouse();
            return;
        }
        minecraft.mouseHandler.releaseMouse();
        KeyMapping.releaseAll();
        next.added();
        Window window = minecraft.getWindow();
        next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (afterScreenInit != null && screen == next) afterScreenInit.accept(next);
    }

    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (hud != null) hud.accept(g, delta);
        if (screen != null) {
            Window window = minecraft.getWindow();
            int mx = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int my = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            g.nextStratum();
            screen.extractRenderState(g, mx, my, delta.getGameTimeDeltaPartialTick(false));
        }
    }
}
