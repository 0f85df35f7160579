// Stand-in for Minecraft's net.minecraft.client.input.InputWithModifiers: modifier bits (1 shift, 2 control, 4 alt).
package net.minecraft.client.input;

public interface InputWithModifiers {
    int SHIFT = 1, CONTROL = 2, ALT = 4;

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & CONTROL) != 0;
    }

}
