// Stand-in for Minecraft's net.minecraft.world.Container: a fixed list of item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();


    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    /**
     * Always true here, while Minecraft makes each container implement this check.
     */
    default boolean stillValid(Player player) {
        return true;
    }

}
