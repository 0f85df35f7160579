// Stand-in for Minecraft's GPU sampler: a placeholder handle.
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
}
