// Stand-in for Minecraft's net.minecraft.client.renderer.StagedVertexBuffer: only the draw description record.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

public final class StagedVertexBuffer {
    private StagedVertexBuffer() {}

    public record ExecuteInfo(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int firstIndex,
            int baseVertex, int indexCount, PrimitiveTopology topology) {
    }
}
