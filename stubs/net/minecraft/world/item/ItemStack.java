// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and its components;
// CODEC / OPTIONAL_CODEC write {id, count, components} as NBT.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final Codec<ItemStack> CODEC = new StackCodec(false);
    public static final Codec<ItemStack> OPTIONAL_CODEC = new StackCodec(true);

    private final Item item;
    private int count;
    /** Components differing from the item's defaults; a null value marks a removed default. */
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        setCount(count - n);
    }

    public int getMaxStackSize() {
        // Minecraft reads the stack's max stack size component, so a patched value counts; this
        // stub always returns the item's default and ignores the patch.
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, n);
        copy.patch.putAll(patch);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        if (patch.containsKey(type)) return (T) patch.get(type);
        return (T) item.components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (value == null) return remove(type);
        if (Objects.equals(item.components.get(type), value)) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T old = get(type);
        if (item.components.containsKey(type)) patch.put(type, null);
        else patch.remove(type);
        return old;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName();
    }

    public boolean isItemEnabled(FeatureFlagSet enabled) {
        // Always true in this stub, whereas Minecraft checks the item's required feature flags
        // against the enabled set.
        return true;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    /** {id, count, components{name: value}}; removed defaults are written as "!name": {}. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(getItem())));
        tag.putInt("count", getCount());
        if (!patch.isEmpty()) {
            CompoundTag components = new CompoundTag();
            patch.forEach((type, value) -> {
                if (value == null) components.put("!" + type.name(), new CompoundTag());
                else components.put(type.name(), encode(type, value));
            });
            tag.put("components", components);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        return type.encode((T) value);
    }

    /** Reads {@link #save()}'s form; throws IllegalArgumentException for an unknown item or component. */
    public static ItemStack load(CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) throw new IllegalArgumentException("Unknown item " + tag.getStringOr("id", ""));
        // Minecraft's item codec limits count to 1 through 99; this stub takes any count, and a
        // count of 0 or less makes an empty stack.
        ItemStack stack = new ItemStack(item, tag.getIntOr("count", 1));
        CompoundTag components = tag.getCompoundOrEmpty("components");
        for (String key : components.keySet()) {
            boolean removed = key.startsWith("!");
            DataComponentType<?> type = DataComponents.byName(removed ? key.substring(1) : key);
            if (type == null) throw new IllegalArgumentException("Unknown component " + key);
            if (removed) stack.remove(type);
            else stack.patch.put(type, type.decode(components.get(key)));
        }
        return stack;
    }

    /** Encodes to NBT formats (NbtOps, or RegistryOps over it); other formats are refused. */
    private record StackCodec(boolean optional) implements Codec<ItemStack> {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack input) {
            // Minecraft's codec encodes with any DynamicOps, JSON included; this stub refuses
            // every format whose empty value is not an NBT Tag.
            if (!(ops.empty() instanceof Tag)) return DataResult.error(() -> "Only NBT is supported");
            if (input.isEmpty()) {
                return optional ? DataResult.success((T) new CompoundTag())
                        : DataResult.error(() -> "Empty stack not allowed");
            }
            try {
                return DataResult.success((T) input.save());
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Cannot encode " + input + ": " + e.getMessage());
            }
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            // Likewise only a CompoundTag input is parsed here, while Minecraft parses its map
            // form from any format.
            if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a compound: " + input);
            if (optional && tag.isEmpty()) return DataResult.success(EMPTY);
            try {
                ItemStack stack = load(tag);
                if (stack.isEmpty() && !optional) return DataResult.error(() -> "Empty stack not allowed");
                return DataResult.success(stack.isEmpty() ? EMPTY : stack);
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Cannot decode item: " + e.getMessage());
            }
        }
    }
}
