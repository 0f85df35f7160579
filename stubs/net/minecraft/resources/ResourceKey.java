// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: a typed (registry, id) key; interned so == works.
package net.minecraft.resources;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    /**
     * Keys stay strongly held for the life of the JVM, whereas Minecraft's map holds them weakly
     * so keys no longer used can be collected.
     */
    private static final ConcurrentHashMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final Identifier registryName, identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName; this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier reg, Identifier id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(reg + " / " + id, k -> new ResourceKey<>(reg, id));
    }
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return intern(registry.identifier, id);
    }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return intern(Identifier.withDefaultNamespace("root"), id);
    }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registryName; }
    public boolean isFor(ResourceKey<? extends Registry<?>> reg) { return registryName.equals(reg.identifier()); }
    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> reg) {
        return isFor(reg) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
    }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
