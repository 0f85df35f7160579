// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.ContainerScreen: the chest screen shown when the
// server opens a container menu (the host's part of e.g. the toolbox). It draws each slot's item at its place;
// Shift+click moves a slot's stack between the container and the inventory (menu.quickMoveStack), as the game does.
// Picking up stacks with the cursor is not rebuilt. Closing the screen closes the menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class ContainerScreen extends Screen {
    private final AbstractContainerMenu menu;

    public ContainerScreen(AbstractContainerMenu menu, Component title) {
        super(title);
        this.menu = menu;
    }

    private int left() {
        return (width - 176) / 2;
    }

    private int top() {
        return (height - 114 - (menu.slots.size() - 36) / 9 * 18) / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, left() + 8, top() + 6, 0xFF404040);
        for (Slot slot : menu.slots) graphics.item(slot.getItem(), left() + slot.x, top() + slot.y);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (Slot slot : menu.slots) {
            double x = event.x() - left() - slot.x, y = event.y() - top() - slot.y;
            if (x < -1 || x >= 17 || y < -1 || y >= 17 || !event.hasShiftDown()) continue;
            menu.quickMoveStack(minecraft.player, slot.index);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void removed() {
        minecraft.player.closeContainer();
    }
}
