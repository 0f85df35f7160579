// Stand-in for Minecraft's net.minecraft.client.Options: the vanilla key mappings (SDL scancodes, mouse 1/2/3) plus the
// registered mod keys, saved to and loaded from options.txt in the game folder.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 26, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 4, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 22, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 7, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 225, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 224, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 20, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyAttack =
            new KeyMapping("key.attack", InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyPickItem =
            new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse =
            new KeyMapping("key.use", InputConstants.Type.MOUSE, 3, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /** Every key mapping, vanilla first; Fabric's key registration appends the mod's. */
    public KeyMapping[] keyMappings;
    /** The game language, line lang:<code> of options.txt. */
    public String languageCode = "en_us";
    private final Path file;

    public Options(Path gameDirectory) {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 30 + i, KeyMapping.Category.INVENTORY);
        }
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight,
                keyJump, keyShift, keySprint, keyDrop, keyPickItem));
        all.addAll(List.of(keyHotbarSlots));
        keyMappings = all.toArray(KeyMapping[]::new);
        file = gameDirectory.resolve("options.txt");
        // Only the lang line is read here, and the key lines are left to load(); Minecraft's
        // Options reads the whole file from its own constructor.
        try {
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file)) if (line.startsWith("lang:")) languageCode = line.substring(5);
            }
        } catch (IOException e) {
            System.err.println("Could not read " + file + ": " + e);
        }
    }

    /** Reads the saved bindings (lines key_<name>:key.keyboard.N or key.mouse.N), if any. */
    public void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                KeyMapping m = KeyMapping.all().get(line.substring(4, colon));
                String value = line.substring(colon + 1);
                int dot = value.lastIndexOf('.');
                if (m == null || dot < 0) continue;
                InputConstants.Type type = value.startsWith("key.mouse.")
                        ? InputConstants.Type.MOUSE : InputConstants.Type.KEYBOARD;
                m.setKey(type.getOrCreate(Integer.parseInt(value.substring(dot + 1))));
            }
        } catch (IOException | NumberFormatException e) {
            System.err.println("Could not read " + file + ": " + e);
        }
        KeyMapping.resetMapping();
    }

    /**
     * Only the language and the key bindings are written, whereas Minecraft's options.txt also
     * holds every other setting.
     */
    public void save() {
        List<String> lines = new ArrayList<>(List.of("lang:" + languageCode));
        for (KeyMapping m : keyMappings) lines.add("key_" + m.getName() + ":" + m.saveString());
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            System.err.println("Could not save " + file + ": " + e);
        }
    }
}
