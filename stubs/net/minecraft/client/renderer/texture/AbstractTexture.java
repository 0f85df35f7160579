// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: a texture with placeholder GPU handles.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class AbstractTexture implements AutoCloseable {
    private final GpuTextureView view = new GpuTextureView();
    private final GpuSampler sampler = new GpuSampler();

    public GpuTextureView getTextureView() {
        return view;
    }

    public GpuSampler getSampler() {
        return sampler;
    }

    /**
     * Frees nothing in this stub; Minecraft's close releases the GPU texture and view.
     */
    @Override
    public void close() {
    }
}
