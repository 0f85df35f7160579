// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget: a placeholder framebuffer with its views.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTextureView color = new GpuTextureView();
    private final GpuTextureView depth = new GpuTextureView();

    public GpuTextureView getColorTextureView() {
        return color;
    }

    public GpuTextureView getDepthTextureView() {
        return depth;
    }
}
