// Stand-in for Minecraft's GUI render state: the custom elements of a frame (their vertices are built and dropped).
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class GuiRenderState {
    public void addGuiElement(GuiElementRenderState element) {
        element.buildVertices(VertexConsumer.DISCARD);
    }
}
