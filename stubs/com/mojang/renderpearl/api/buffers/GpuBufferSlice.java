// Stand-in for Minecraft's GPU buffer slice: a placeholder range of a buffer.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
