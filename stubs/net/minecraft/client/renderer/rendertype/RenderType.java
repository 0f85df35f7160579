// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: a named pipeline with its vertex format.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;

public class RenderType {
    private final String name;
    private final RenderPipeline pipeline;

    public RenderType(String name, RenderPipeline pipeline) {
        this.name = name;
        this.pipeline = pipeline;
    }

    /**
     * Always the block format in this stub; Minecraft takes the format from the pipeline.
     */
    public VertexFormat format() {
        return VertexFormat.BLOCK;
    }

    public PreparedRenderType prepare() {
        return new PreparedRenderType(name, pipeline, null, null, null, List.of());
    }
}
