// Stand-in for Minecraft's net.minecraft.core.Registry: id <-> value registry with tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override ResourceKey<? extends Registry<T>> key();
    Identifier getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    T getValue(Identifier id);
    T getValue(ResourceKey<T> key);
    Optional<T> getOptional(Identifier id);
    Optional<Holder.Reference<T>> get(Identifier id);
    boolean containsKey(Identifier id);
    Set<Identifier> keySet();
    Stream<T> stream();
    int size();
    Holder<T> wrapAsHolder(T value);
    Iterable<T> getTagOrEmpty(TagKey<T> tag);
    void bindTag(TagKey<T> tag, Iterable<T> values);
    Holder.Reference<T> registerValue(ResourceKey<T> key, T value);

    @SuppressWarnings({"rawtypes", "unchecked"})
    static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        Registry raw = registry;
        raw.registerValue(ResourceKey.create(raw.key(), id), value);
        return value;
    }
    static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerValue(key, value);
        return value;
    }
}
