// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: a chest container above the
// player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(int id, Inventory inventory, Container container, int rows) {
        super(id);
        // Unlike Minecraft's ChestMenu, this stub neither checks the container's size against rows
        // times nine nor calls the container's startOpen for the player.
        this.container = container;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
    }

    public static ChestMenu sixRows(int id, Inventory inventory, Container container) {
        return new ChestMenu(id, inventory, container, 6);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem().copy(), moved = stack.copy();
        int chest = slots.size() - 36;
        if (!(index < chest ? moveItemStackTo(stack, chest, slots.size(), true) : moveItemStackTo(stack, 0, chest, false))) {
            return ItemStack.EMPTY;
        }
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
