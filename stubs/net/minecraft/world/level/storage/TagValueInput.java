// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput: a ValueInput reading a CompoundTag.
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag input;

    TagValueInput(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag input) {
        this.reporter = reporter; this.lookup = lookup; this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, lookup, tag);
    }

    /** Stand-in helper: the tag being read. */
    public CompoundTag tag() { return input; }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) return Optional.empty();
        var ops = lookup != null ? lookup.createSerializationContext(NbtOps.INSTANCE) : NbtOps.INSTANCE;
        // Decode errors give an empty result and are dropped here, whereas the game's
        // TagValueInput reports each failure to its ProblemReporter.
        return codec.parse(ops, tag).result();
    }
    @Override public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(t -> new TagValueInput(reporter, lookup, t));
    }
    @Override public ValueInput childOrEmpty(String key) { return child(key).orElseGet(() -> new TagValueInput(reporter, lookup, new CompoundTag())); }
    @Override public Optional<ValueInputList> childrenList(String key) { return input.getList(key).map(this::list); }
    @Override public ValueInputList childrenListOrEmpty(String key) { return childrenList(key).orElseGet(() -> list(new ListTag())); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return input.getByteOr(key, fallback); }
    @Override public int getShortOr(String key, short fallback) { return input.getShortOr(key, fallback); }
    @Override public Optional<Integer> getInt(String key) { return input.getInt(key); }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }
    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }
    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }
    @Override public Optional<int[]> getIntArray(String key) { return input.getIntArray(key); }
    @Override public HolderLookup.Provider lookup() { return lookup; }

    private ValueInputList list(ListTag tags) {
        List<ValueInput> items = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            // List entries that are not compounds are skipped silently here, whereas the game's
            // class reports a problem for each one.
            if (tags.get(i) instanceof CompoundTag c) items.add(new TagValueInput(reporter, lookup, c));
        }
        return new ValueInputList() {
            @Override public boolean isEmpty() { return items.isEmpty(); }
            @Override public Stream<ValueInput> stream() { return items.stream(); }
            @Override public Iterator<ValueInput> iterator() { return items.iterator(); }
        };
    }
}
