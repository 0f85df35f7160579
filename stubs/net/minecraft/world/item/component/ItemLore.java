// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore: the lore lines of an item.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft, keeps no styled copy of the lines.
 */
public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore {
        lines = List.copyOf(lines);
    }

    public ItemLore withLineAdded(Component line) {
        List<Component> next = new ArrayList<>(lines);
        next.add(line);
        return new ItemLore(next);
    }
}
