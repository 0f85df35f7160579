// Stand-in for Minecraft's com.mojang.renderpearl.api.commands.RenderPass: a placeholder pass; draws are no-ops.
package com.mojang.renderpearl.api.commands;

public class RenderPass implements AutoCloseable {
    @Override
    public void close() {
    }
}
