// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: keys and mouse buttons (SDL scancodes; mouse 1 left, 2 middle, 3 right).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_LSHIFT = 225, KEY_RSHIFT = 229, KEY_LCONTROL = 224,
            KEY_RCONTROL = 228, KEY_LALT = 226, KEY_RALT = 230;
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    private InputConstants() {}

    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    /** Whether the keyboard key is held in the game window. */
    public static boolean isKeyDown(int key) {
        return Minecraft.getInstance().getWindow().isKeyDown(key);
    }

    /**
     * This only sets the stub window's flag and drops x and y. Minecraft also places the cursor
     * and switches GLFW's cursor mode.
     */
    public static void grabMouse(Window window, double x, double y) {
        window.setCursorGrabbed(true, x, y);
    }

    public static void releaseMouse(Window window, double x, double y) {
        window.setCursorGrabbed(false, x, y);
    }

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (int i = 0; i < 26; i++) NAMES.put(4 + i, String.valueOf((char) ('A' + i)));
        for (int i = 0; i < 9; i++) NAMES.put(30 + i, String.valueOf(i + 1));
        NAMES.put(39, "0");
        String[] named = {"40", "Enter", "41", "Escape", "42", "Backspace", "43", "Tab", "44", "Space",
                "45", "-", "46", "=", "47", "[", "48", "]", "49", "\\", "51", ";", "52", "'", "53", "`",
                "54", ",", "55", ".", "56", "/", "57", "Caps Lock", "73", "Insert", "74", "Home", "75", "Page Up",
                "76", "Delete", "77", "End", "78", "Page Down", "79", "Right", "80", "Left", "81", "Down",
                "82", "Up", "88", "Keypad Enter", "224", "Left Control", "225", "Left Shift", "226", "Left Alt",
                "228", "Right Control", "229", "Right Shift", "230", "Right Alt"};
        for (int i = 0; i < named.length; i += 2) NAMES.put(Integer.parseInt(named[i]), named[i + 1]);
        for (int i = 0; i < 12; i++) NAMES.put(58 + i, "F" + (i + 1));
    }

    public enum Type {
        KEYBOARD, MOUSE;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** One key or button; instances are canonical per type and value, so == works. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return (type == Type.MOUSE ? "key.mouse." : "key.keyboard.") + value;
        }

        public Component getDisplayName() {
            return Component.literal(displayText());
        }

        private String displayText() {
            if (value == -1) return "Not bound";
            if (type == Type.MOUSE) {
                return switch (value) {
                    case 1 -> "Left Button";
                    case 2 -> "Middle Button";
                    case 3 -> "Right Button";
                    default -> "Button " + value;
                };
            }
            return NAMES.getOrDefault(value, "Key " + value);
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
