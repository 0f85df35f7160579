// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: a string-keyed map of tags with typed, Optional getters.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * Keeps insertion order for write and toString in this stub, whereas Minecraft stores entries
     * in a HashMap with no set order.
     */
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }
    @Override public Optional<CompoundTag> asCompound() { return Optional.of(this); }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            if (e.getValue().getId() != TAG_END) {
                out.writeUTF(e.getKey());
                e.getValue().write(out);
            }
        }
        out.writeByte(TAG_END);
    }

    public Set<String> keySet() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag t) {
        if (t == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, t);
    }
    public void remove(String key) { tags.remove(key); }
    /** Copies every entry of {@code other} into this one, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag v = e.getValue();
            if (v instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else put(e.getKey(), v.copy());
        }
        return this;
    }

    public void putByte(String k, byte v) { put(k, ByteTag.valueOf(v)); }
    public void putShort(String k, short v) { put(k, ShortTag.valueOf(v)); }
    public void putInt(String k, int v) { put(k, IntTag.valueOf(v)); }
    public void putLong(String k, long v) { put(k, LongTag.valueOf(v)); }
    public void putFloat(String k, float v) { put(k, FloatTag.valueOf(v)); }
    public void putDouble(String k, double v) { put(k, DoubleTag.valueOf(v)); }
    public void putString(String k, String v) { put(k, StringTag.valueOf(v)); }
    public void putBoolean(String k, boolean v) { put(k, ByteTag.valueOf(v)); }
    public void putByteArray(String k, byte[] v) { put(k, new ByteArrayTag(v)); }
    public void putIntArray(String k, int[] v) { put(k, new IntArrayTag(v)); }

    private Optional<Tag> opt(String k) { return Optional.ofNullable(tags.get(k)); }
    public Optional<Byte> getByte(String k) { return opt(k).flatMap(Tag::asByte); }
    public byte getByteOr(String k, byte d) { return getByte(k).orElse(d); }
    public Optional<Short> getShort(String k) { return opt(k).flatMap(Tag::asShort); }
    public short getShortOr(String k, short d) { return getShort(k).orElse(d); }
    public Optional<Integer> getInt(String k) { return opt(k).flatMap(Tag::asInt); }
    public int getIntOr(String k, int d) { return getInt(k).orElse(d); }
    public Optional<Long> getLong(String k) { return opt(k).flatMap(Tag::asLong); }
    public long getLongOr(String k, long d) { return getLong(k).orElse(d); }
    public Optional<Float> getFloat(String k) { return opt(k).flatMap(Tag::asFloat); }
    public float getFloatOr(String k, float d) { return getFloat(k).orElse(d); }
    public Optional<Double> getDouble(String k) { return opt(k).flatMap(Tag::asDouble); }
    public double getDoubleOr(String k, double d) { return getDouble(k).orElse(d); }
    public Optional<Boolean> getBoolean(String k) { return opt(k).flatMap(Tag::asBoolean); }
    public boolean getBooleanOr(String k, boolean d) { return getBoolean(k).orElse(d); }
    public Optional<String> getString(String k) { return opt(k).flatMap(Tag::asString); }
    public String getStringOr(String k, String d) { return getString(k).orElse(d); }
    public Optional<CompoundTag> getCompound(String k) { return opt(k).flatMap(Tag::asCompound); }
    public CompoundTag getCompoundOrEmpty(String k) { return getCompound(k).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(String k) { return opt(k).flatMap(Tag::asList); }
    public ListTag getListOrEmpty(String k) { return getList(k).orElseGet(ListTag::new); }
    public Optional<byte[]> getByteArray(String k) { return tags.get(k) instanceof ByteArrayTag t ? Optional.of(t.getAsArray()) : Optional.empty(); }
    public Optional<int[]> getIntArray(String k) { return tags.get(k) instanceof IntArrayTag t ? Optional.of(t.getAsArray()) : Optional.empty(); }
    public Optional<UUID> getUUID(String k) {
        return getIntArray(k).filter(a -> a.length == 4)
                .map(a -> new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL));
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            sb.append(SIMPLE_KEY.matcher(k).matches() ? k : StringTag.quoteAndEscape(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
