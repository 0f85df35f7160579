// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: a set of registries looked up by registry key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The built-in registries (blocks, items, ...) plus the given extra ones (e.g. a level's biomes). */
    static RegistryAccess of(Registry<?>... extra) {
        Map<ResourceKey<?>, Registry<?>> map = new LinkedHashMap<>();
        for (Registry<?> r : BuiltInRegistries.all()) map.put(r.key(), r);
        for (Registry<?> r : extra) map.put(r.key(), r);
        return new RegistryAccess() {
            @SuppressWarnings("unchecked")
            @Override public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return Optional.ofNullable((Registry<T>) map.get(key));
            }
        };
    }

    @Override <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);
    @Override default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
    }
}
