// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: routes key presses and typed characters to the open
// screen, or to the key mappings when none is open (Escape then opens the pause screen, as the game does).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** action: 1 press, 0 release, 2 repeat. */
    public void keyPress(long handle, int action, KeyEvent event) {
        Window window = minecraft.getWindow();
        if (handle != window.handle()) return;
        window.setKeyDown(event.key(), action != 0);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (action == 0) screen.keyReleased(event);
            else screen.keyPressed(event);
            return;
        }
        InputConstants.Key key = InputConstants.getKey(event);
        if (action == 1 && event.isEscape()) {
            minecraft.pauseGame();
            return;
        }
        KeyMapping.set(key, action != 0);
        if (action == 1) KeyMapping.click(key);
    }

    public void charTyped(long handle, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (handle == minecraft.getWindow().handle() && screen != null) screen.charTyped(event);
    }
}
