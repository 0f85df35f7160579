// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind with its stack size and
// default components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class Item {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public Item() {
        this(64);
    }

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    /** The item that places this block, or air. */
    public static Item byBlock(Block block) {
        Item air = Items.AIR;
        return BY_BLOCK.getOrDefault(block, air);
    }

    /** Adds a component every stack of this item starts with (food, consumable...). */
    <T> Item withComponent(DataComponentType<T> type, T value) {
        components.put(type, value);
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Minecraft gives a translatable name; this stub instead title-cases the registry path, so
     * "golden_carrot" becomes the literal text "Golden Carrot".
     */
    public Component getName() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        String path = id == null ? "air" : id.getPath();
        StringBuilder name = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
