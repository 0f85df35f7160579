// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: resources are looked up on the class
// path under /assets/<namespace>/<path> (the mod's own assets; vanilla assets are absent, so those come back empty).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        URL url = ResourceManager.class.getResource("/assets/" + id.getNamespace() + "/" + id.getPath());
        if (url == null) return Optional.empty();
        return Optional.of(new Resource(url::openStream));
    }
}
