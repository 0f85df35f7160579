// Stand-in for Minecraft's net.minecraft.tags.TagKey: a named tag of a registry; interned so == works.
package net.minecraft.tags;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    /**
     * Keys are held strongly and never freed, unlike Minecraft's weak interner.
     */
    private static final ConcurrentHashMap<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return (TagKey<T>) VALUES.computeIfAbsent(registry.identifier() + " / " + id, k -> new TagKey<>(registry, id));
    }
    @Override public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
