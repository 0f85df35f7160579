// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named binding with its key, held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = this.defaultKey = type.getOrCreate(keyCode);
        this.category = category;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYBOARD, keyCode, category);
    }

    /** Host side: a key or button went down or up. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.setDown(down);
    }

    /** Host side: one press of a key or button, counted for consumeClick. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.clickCount++;
    }

    /** Sets every mapping's held state from the keys and buttons physically held in the window. */
    public static void setAll() {
        Window window = Minecraft.getInstance().getWindow();
        for (KeyMapping m : ALL.values()) {
            // Mouse bindings are also set here, from the window's buttons, whereas the game's
            // setAll updates only keyboard bindings that have a bound key and leaves the rest as
            // they are.
            m.isDown = m.key.getType() == InputConstants.Type.MOUSE
                    ? window.isButtonDown(m.key.getValue()) : window.isKeyDown(m.key.getValue());
        }
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) {
            m.isDown = false;
            m.clickCount = 0;
        }
    }

    /** Rebuilds the key lookup after bindings changed. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
    }

    public static Map<String, KeyMapping> all() {
        return ALL;
    }

    /**
     * Only bindings by keyboard key code can match here, whereas the game also matches scancode
     * bindings against the event's scancode.
     */
    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && !isUnbound() && key.getValue() == event.key();
    }

    public boolean matches(InputConstants.Key other) {
        return key == other;
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean same(KeyMapping other) {
        return key == other.key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** The bound key (Fabric's KeyMappingHelper.getBoundKeyOf reads it). */
    public InputConstants.Key getBoundKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN;
    }

    public String getName() {
        return name;
    }


    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /** Serialised key for options.txt, e.g. key.keyboard.26 or key.mouse.1. */
    public String saveString() {
        return key.getName();
    }

    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();
        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = register(Identifier.withDefaultNamespace("gameplay"));
        public static final Category INVENTORY = register(Identifier.withDefaultNamespace("inventory"));
        public static final Category MISC = register(Identifier.withDefaultNamespace("misc"));

        /**
         * Registering the same id twice just adds a second entry here, whereas the game throws
         * IllegalArgumentException for a category that is already registered.
         */
        public static Category register(Identifier id) {
            Category c = new Category(id);
            CATEGORIES.add(c);
            return c;
        }
    }
}
