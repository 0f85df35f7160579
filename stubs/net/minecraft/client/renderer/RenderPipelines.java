// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: named pipeline constants (no GPU state).
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");
    public static final RenderPipeline DEBUG_QUADS = new RenderPipeline("debug_quads");
    public static final RenderPipeline TEXT = new RenderPipeline("text");
    public static final RenderPipeline TRANSLUCENT = new RenderPipeline("translucent");

    private RenderPipelines() {}
}
