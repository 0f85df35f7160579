// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiElementRenderState: a custom GUI element.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface GuiElementRenderState {
    void buildVertices(VertexConsumer consumer);
}
