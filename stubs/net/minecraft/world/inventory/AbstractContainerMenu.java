// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: slots of an open
// container; broadcastChanges tells listeners which slots changed since the last call.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    /** Adds the 27 main slots then the 9 hotbar slots of the player inventory. */
    protected void addStandardInventorySlots(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public void addSlotListener(ContainerListener listener) {
        listeners.add(listener);
    }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (ItemStack.matches(now, lastSlots.get(i))) continue;
            lastSlots.set(i, now.copy());
            for (ContainerListener l : List.copyOf(listeners)) l.slotChanged(this, i, now.copy());
        }
    }

    public void setItem(int slot, ItemStack stack) {
        getSlot(slot).set(stack);
    }

    public boolean stillValid(Player player) {
        return true;
    }

    /** Shift+click on a slot: its stack moves to the other part of the menu; nothing in a plain menu. */
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** Puts the stack into slots from..to-1 (backwards if asked): onto the same items first, then into an empty slot. */
    protected boolean moveItemStackTo(ItemStack stack, int from, int to, boolean backwards) {
        int count = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < to - from && !stack.isEmpty(); k++) {
                Slot slot = slots.get(backwards ? to - 1 - k : from + k);
                ItemStack in = slot.getItem();
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int n = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                    slot.set(in.copyWithCount(in.getCount() + n));
                    stack.shrink(n);
                } else if (pass == 1 && in.isEmpty()) {
                    slot.set(stack.copy());
                    stack.setCount(0);
                }
            }
        }
        return stack.getCount() != count;
    }

    public void removed(Player player) {
    }

    protected static boolean stillValid(Container container, Player player) {
        return container.stillValid(player);
    }
}
