// Stand-in for Minecraft's net.minecraft.client.gui.render.TextureSetup: the textures a GUI element samples.
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture, GpuSampler sampler) {
    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}
