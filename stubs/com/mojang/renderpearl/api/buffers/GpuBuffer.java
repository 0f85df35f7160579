// Stand-in for Minecraft's com.mojang.renderpearl.api.buffers.GpuBuffer: a placeholder GPU buffer.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer implements AutoCloseable {
    @Override
    public void close() {
    }
}
