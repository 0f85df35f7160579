// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes: render type factories the mod uses.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", RenderPipelines.DEBUG_QUADS);

    private RenderTypes() {}

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    /**
     * A new instance on every call; Minecraft caches one per texture.
     */
    public static RenderType text(Identifier texture) {
        return new RenderType("text " + texture, RenderPipelines.TEXT);
    }
}
