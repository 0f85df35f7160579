// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the item components BlockEdit
// uses, each with its NBT form.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    private static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            Entity::componentToTag, Entity::componentFromTag);
    /**
     * Any number of lore lines is accepted in both directions here. Minecraft's lore codec rejects
     * lists longer than 256 lines.
     */
    public static final DataComponentType<ItemLore> LORE = register("lore", lore -> {
        ListTag list = new ListTag();
        for (Component line : lore.lines()) list.add(Entity.componentToTag(line));
        return list;
    }, t -> {
        List<Component> lines = new ArrayList<>();
        if (t instanceof ListTag list) for (Tag line : list) lines.add(Entity.componentFromTag(line));
        return new ItemLore(lines);
    });
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state", p -> {
        CompoundTag tag = new CompoundTag();
        p.properties().forEach(tag::putString);
        return tag;
    }, t -> {
        Map<String, String> map = new LinkedHashMap<>();
        if (t instanceof CompoundTag c) for (String key : c.keySet()) map.put(key, c.getStringOr(key, ""));
        return new BlockItemStateProperties(map);
    });
    public static final DataComponentType<TypedEntityData<EntityType<?>>> ENTITY_DATA = register("entity_data",
            d -> typed(BuiltInRegistries.ENTITY_TYPE.getKey(d.type()), d.copyTagWithoutId()),
            t -> TypedEntityData.of(EntityType.byString(((CompoundTag) t).getStringOr("id", ""))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown entity type " + t)), withoutId((CompoundTag) t)));
    public static final DataComponentType<TypedEntityData<BlockEntityType<?>>> BLOCK_ENTITY_DATA = register(
            "block_entity_data",
            d -> typed(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(d.type()), d.copyTagWithoutId()),
            t -> TypedEntityData.of(lookup(BuiltInRegistries.BLOCK_ENTITY_TYPE, t), withoutId((CompoundTag) t)));
    public static final DataComponentType<Consumable> CONSUMABLE = register("consumable", c -> {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("consume_seconds", c.consumeSeconds());
        return tag;
    }, t -> new Consumable(((CompoundTag) t).getFloatOr("consume_seconds", 1.6f)));
    public static final DataComponentType<FoodProperties> FOOD = register("food", f -> {
        CompoundTag tag = new CompoundTag();
        tag.putInt("nutrition", f.nutrition());
        tag.putFloat("saturation", f.saturation());
        tag.putBoolean("can_always_eat", f.canAlwaysEat());
        return tag;
    }, t -> {
        CompoundTag c = (CompoundTag) t;
        // A missing nutrition or saturation falls back to 0, and a negative nutrition passes.
        // Minecraft's food codec requires both fields and a non-negative nutrition, and it
        // defaults only can_always_eat, to false.
        return new FoodProperties(c.getIntOr("nutrition", 0), c.getFloatOr("saturation", 0),
                c.getBooleanOr("can_always_eat", false));
    });
    public static final DataComponentType<MapId> MAP_ID = register("map_id",
            id -> IntTag.valueOf(id.id()), t -> new MapId(((NumericTag) t).box().intValue()));

    private DataComponents() {
    }

    /** The component type with this name ("minecraft:lore" or "lore"), or null. */
    public static DataComponentType<?> byName(String name) {
        return BY_NAME.get(name.startsWith("minecraft:") ? name.substring(10) : name);
    }

    private static <T> DataComponentType<T> register(String name, Function<T, Tag> write, Function<Tag, T> read) {
        DataComponentType<T> type = new DataComponentType<>("minecraft:" + name, write, read);
        BY_NAME.put(name, type);
        return type;
    }

    private static Tag typed(Identifier id, CompoundTag data) {
        CompoundTag tag = data.copy();
        tag.putString("id", String.valueOf(id));
        return tag;
    }

    private static <T> T lookup(Registry<T> registry, Tag tag) {
        Identifier id = Identifier.tryParse(((CompoundTag) tag).getStringOr("id", ""));
        return registry.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown type " + id));
    }

    private static CompoundTag withoutId(CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        return copy;
    }
}
