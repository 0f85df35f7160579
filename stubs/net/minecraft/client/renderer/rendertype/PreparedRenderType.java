// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.PreparedRenderType: a render type frozen for one
// draw; drawing is a no-op.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.jspecify.annotations.Nullable;

public record PreparedRenderType(String name, RenderPipeline pipeline, @Nullable Object oitPipelineSet,
        @Nullable GpuBufferSlice transform, @Nullable Object scissorState, List<?> textures) {
    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info, RenderPass pass) {
    }
}
