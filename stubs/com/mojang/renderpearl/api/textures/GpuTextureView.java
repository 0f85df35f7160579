// Stand-in for Minecraft's GPU texture view: a placeholder handle.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
