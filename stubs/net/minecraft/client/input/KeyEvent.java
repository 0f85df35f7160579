// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: a key press (SDL scancode numbering) with its modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() {
        return key == 41;
    }
}
