// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: insertion-ordered registry; an optional default id
// is answered for unknown ids/values (as the block registry answers air).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<T>> tags = new ConcurrentHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key; this.defaultId = defaultId;
    }

    /**
     * There is no freeze check here, so values can be registered at any time. Minecraft's
     * MappedRegistry throws IllegalStateException when a value is registered into a frozen
     * registry.
     */
    @Override public synchronized Holder.Reference<T> registerValue(ResourceKey<T> k, T value) {
        if (byId.containsKey(k.identifier())) throw new IllegalStateException("Duplicate registration " + k);
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byId.put(k.identifier(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public synchronized Identifier getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().identifier() : defaultId;
    }
    @Override public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }
    @Override public synchronized T getValue(Identifier id) {
        Holder.Reference<T> r = id == null ? null : byId.get(id);
        if (r == null && defaultId != null) r = byId.get(defaultId);
        return r == null ? null : r.value();
    }
    @Override public T getValue(ResourceKey<T> k) { return k == null ? getValue((Identifier) null) : getValue(k.identifier()); }
    @Override public synchronized Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value);
    }
    @Override public synchronized Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return get(k.identifier()); }
    @Override public synchronized boolean containsKey(Identifier id) { return byId.containsKey(id); }
    @Override public synchronized Set<Identifier> keySet() { return Set.copyOf(byId.keySet()); }
    @Override public synchronized Stream<T> stream() { return values().stream(); }
    private List<T> values() { return byId.values().stream().map(Holder.Reference::value).toList(); }
    @Override public synchronized int size() { return byId.size(); }
    @Override public synchronized Iterator<T> iterator() { return values().iterator(); }
    @Override public synchronized Stream<Holder.Reference<T>> listElements() { return List.copyOf(byId.values()).stream(); }
    @Override public Stream<TagKey<T>> listTagIds() { return List.copyOf(tags.keySet()).stream(); }
    @Override public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }
    @Override public Iterable<T> getTagOrEmpty(TagKey<T> tag) { return tags.getOrDefault(tag, List.of()); }
    @Override public synchronized void bindTag(TagKey<T> tag, Iterable<T> values) {
        List<T> list = new ArrayList<>();
        for (T v : values) {
            list.add(v);
            Holder.Reference<T> r = byValue.get(v);
            if (r != null) r.tags.add(tag);
        }
        tags.put(tag, List.copyOf(list));
    }
}
