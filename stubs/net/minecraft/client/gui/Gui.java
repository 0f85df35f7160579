// Stand-in for Minecraft's net.minecraft.client.gui.Gui: holds the open screen and draws the HUD hook and the screen;
// of the vanilla HUD, the health and food bars (as text).
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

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

    /** The health bar, as text where the game draws it ("health 20/20"), when the player can be hurt. */
    public void extractHealth(GuiGraphicsExtractor g) {
        LocalPlayer p = minecraft.player;
        if (p == null || minecraft.gameMode == null || !minecraft.gameMode.canHurtPlayer()) return;
        g.text(minecraft.font, "health " + Mth.ceil(p.getHealth()) + "/" + Mth.ceil(p.getMaxHealth()),
                g.guiWidth() / 2 - 91, g.guiHeight() - 39, -1);
    }

    /** The food bar, as text right-aligned where the game draws it ("food 20/20"), when the player can be hurt. */
    public void extractFood(GuiGraphicsExtractor g) {
        LocalPlayer p = minecraft.player;
        if (p == null || minecraft.gameMode == null || !minecraft.gameMode.canHurtPlayer()) return;
        String food = "food " + p.getFoodData().getFoodLevel() + "/20";
        g.text(minecraft.font, food, g.guiWidth() / 2 + 91 - minecraft.font.width(food), g.guiHeight() - 39, -1);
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
