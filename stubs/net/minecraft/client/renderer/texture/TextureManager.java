// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: textures registered by id
// (an unknown id gives a blank placeholder texture).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    private final AbstractTexture missing = new AbstractTexture();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /**
     * An unregistered id gives one shared blank texture in this stub; Minecraft would try to load
     * that id from resources.
     */
    public AbstractTexture getTexture(Identifier id) {
        return textures.getOrDefault(id, missing);
    }
}
