// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed item component
// key, with its NBT form for ItemStack.CODEC.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String name;
    private final Function<T, Tag> write;
    private final Function<Tag, T> read;

    DataComponentType(String name, Function<T, Tag> write, Function<Tag, T> read) {
        this.name = name;
        this.write = write;
        this.read = read;
    }

    public String name() {
        return name;
    }

    public Tag encode(T value) {
        return write.apply(value);
    }

    public T decode(Tag tag) {
        return read.apply(tag);
    }

    @Override
    public String toString() {
        return name;
    }
}
