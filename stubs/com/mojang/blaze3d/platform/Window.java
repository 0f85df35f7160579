// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: a headless window with a fixed size and the held keys/buttons.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    /**
     * A fixed handle of 1, not a GLFW window pointer as in Minecraft.
     */
    private final long handle = 1L;
    private final int width, height, guiScale;
    private final Set<Integer> keysDown = new HashSet<>();
    private final Set<Integer> buttonsDown = new HashSet<>();
    private boolean cursorGrabbed;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long handle() {
        return handle;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }


    /**
     * This floors the division, so 1001 / 2 gives 500. Minecraft rounds the scaled size up, to
     * 501.
     */
    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    public boolean isButtonDown(int button) {
        return buttonsDown.contains(button);
    }

    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key); else keysDown.remove(key);
    }

    public void setButtonDown(int button, boolean down) {
        if (down) buttonsDown.add(button); else buttonsDown.remove(button);
    }

    /** Modifier bits (1 shift, 2 control, 4 alt) from the held keys. */
    public int modifiers() {
        int m = 0;
        if (isKeyDown(InputConstants.KEY_LSHIFT) || isKeyDown(InputConstants.KEY_RSHIFT)) m |= 1;
        if (isKeyDown(InputConstants.KEY_LCONTROL) || isKeyDown(InputConstants.KEY_RCONTROL)) m |= 2;
        if (isKeyDown(InputConstants.KEY_LALT) || isKeyDown(InputConstants.KEY_RALT)) m |= 4;
        return m;
    }


    void setCursorGrabbed(boolean grabbed, double x, double y) {
        cursorGrabbed = grabbed;
    }
}
