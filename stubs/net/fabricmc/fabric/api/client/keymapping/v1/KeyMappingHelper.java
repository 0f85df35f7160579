// Stand-in for Fabric API's KeyMappingHelper: adds mod key mappings to the game options' key list (so they are
// saved, loaded and listed like vanilla ones) and reads a mapping's bound key.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MODDED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping existing : MODDED) {
            if (existing == mapping) throw new IllegalArgumentException("Key mapping " + mapping.getName() + " registered twice");
            if (existing.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Another key mapping is named " + mapping.getName());
            }
        }
        MODDED.add(mapping);
        try {
            addTo(Minecraft.getInstance().options);
        } catch (IllegalStateException notCreatedYet) {
            // The host calls addTo(options) once the client exists.
        }
        return mapping;
    }

    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.getBoundKey();
    }

    /** Host: appends the registered mod mappings missing from options.keyMappings. */
    public static synchronized void addTo(Options options) {
        List<KeyMapping> all = new ArrayList<>(Arrays.asList(options.keyMappings));
        for (KeyMapping mapping : MODDED) {
            if (!all.contains(mapping)) all.add(mapping);
        }
        options.keyMappings = all.toArray(KeyMapping[]::new);
    }
}
