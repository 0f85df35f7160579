// Stand-in for Minecraft's com.mojang.blaze3d.platform.TextInputManager: tracks who asked for text input (no IME here).
package com.mojang.blaze3d.platform;

import org.jspecify.annotations.Nullable;

public final class TextInputManager {
    private @Nullable Object owner;

    public void startTextInput(Object owner) {
        this.owner = owner;
    }

    public void stopTextInput(Object owner) {
        if (this.owner == owner) this.owner = null;
    }
}
