// Stand-in for Minecraft's net.minecraft.client.MouseHandler: cursor position, grab state, button/move/scroll routing to
// the open screen or the key mappings, and mouse-look. The mod's mixins target onButton and handleAccumulatedMovement.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private final Minecraft minecraft;
    /** Cursor position in window pixels. */
    private double xpos, ypos;
    private boolean mouseGrabbed;
    private double accumulatedDX, accumulatedDY;
    /** The button held since a press on a screen, for drags; -1 when none. */
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public static double getScaledXPos(Window window, double x) {
        return x * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public static double getScaledYPos(Window window, double y) {
        return y * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    public void grabMouse() {
        KeyMapping.setAll();
        mouseGrabbed = true;
        accumulatedDX = accumulatedDY = 0;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    /** A button went down (action 1) or up (action 0). */
    public void onButton(long handle, MouseButtonInfo info, int action) {
        Window window = minecraft.getWindow();
        if (handle != window.handle()) return;
        boolean down = action == 1;
        window.setButtonDown(info.button(), down);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(window, xpos), getScaledYPos(window, ypos), info);
            activeButton = down ? info.button() : -1;
            if (down) screen.mouseClicked(event, false);
            else screen.mouseReleased(event);
            return;
        }
        activeButton = -1;
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(info.button());
        KeyMapping.set(key, down);
        if (down) KeyMapping.click(key);
    }

    /** The cursor moved to (x, y) in window pixels. */
    public void onMove(long handle, double x, double y) {
        Window window = minecraft.getWindow();
        if (handle != window.handle()) return;
        double dx = x - xpos, dy = y - ypos;
        xpos = x;
        ypos = y;
        if (mouseGrabbed) {
            accumulatedDX += dx;
            accumulatedDY += dy;
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null && activeButton != -1) {
            double sx = dx * window.getGuiScaledWidth() / window.getScreenWidth();
            double sy = dy * window.getGuiScaledHeight() / window.getScreenHeight();
            MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(window, x), getScaledYPos(window, y),
                    new MouseButtonInfo(activeButton, window.modifiers()));
            screen.mouseDragged(event, sx, sy);
        }
    }

    /** The wheel turned; positive is up/away. With no screen nothing happens here (hotbar scrolling is the host's). */
    public void onScroll(long handle, double scrollX, double scrollY) {
        Window window = minecraft.getWindow();
        if (handle != window.handle()) return;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(getScaledXPos(window, xpos), getScaledYPos(window, ypos), scrollX, scrollY);
        }
    }

    /** Applies the movement gathered while grabbed: turns the player (mouse-look), once per frame. */
    public void handleAccumulatedMovement() {
        if (mouseGrabbed && minecraft.player != null && (accumulatedDX != 0 || accumulatedDY != 0)) {
            minecraft.player.turn(accumulatedDX, accumulatedDY);
        }
        accumulatedDX = accumulatedDY = 0;
    }
}
