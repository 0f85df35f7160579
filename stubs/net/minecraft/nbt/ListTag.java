// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an ordered list of tags (mixed kinds are wrapped on write).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }
    ListTag(List<Tag> list) { this.list = list; }

    @Override public byte getId() { return TAG_LIST; }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    @Override public ListTag copy() {
        List<Tag> l = new ArrayList<>(list.size());
        for (Tag t : list) l.add(t.copy());
        return new ListTag(l);
    }
    @Override public Optional<ListTag> asList() { return Optional.of(this); }

    /** The common element type, or TAG_COMPOUND when kinds are mixed (elements are then wrapped). */
    public byte identifyRawElementType() {
        byte type = TAG_END;
        for (Tag t : list) {
            if (type == TAG_END) type = t.getId();
            else if (type != t.getId()) return TAG_COMPOUND;
        }
        return type;
    }
    @Override public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        boolean wrap = false;
        for (Tag t : list) if (t.getId() != type) wrap = true;
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) {
            // Only non-compound elements are wrapped here, whereas Minecraft also wraps a compound
            // whose sole key is the empty name, so that it is not unwrapped on read.
            if (wrap && !(t instanceof CompoundTag)) {
                CompoundTag c = new CompoundTag();
                c.put("", t);
                c.write(out);
            } else t.write(out);
        }
    }

    public Optional<CompoundTag> getCompound(int i) { return i >= 0 && i < size() ? get(i).asCompound() : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(int i) { return i >= 0 && i < size() ? get(i).asList() : Optional.empty(); }
    public ListTag getListOrEmpty(int i) { return getList(i).orElseGet(ListTag::new); }
    public Optional<String> getString(int i) { return i >= 0 && i < size() ? get(i).asString() : Optional.empty(); }
    public String getStringOr(int i, String d) { return getString(i).orElse(d); }
    public Optional<Integer> getInt(int i) { return i >= 0 && i < size() ? get(i).asInt() : Optional.empty(); }
    public int getIntOr(int i, int d) { return getInt(i).orElse(d); }
    public Optional<Short> getShort(int i) { return i >= 0 && i < size() ? get(i).asShort() : Optional.empty(); }
    public short getShortOr(int i, short d) { return getShort(i).orElse(d); }
    public Optional<Long> getLong(int i) { return i >= 0 && i < size() ? get(i).asLong() : Optional.empty(); }
    public long getLongOr(int i, long d) { return getLong(i).orElse(d); }
    public Optional<Float> getFloat(int i) { return i >= 0 && i < size() ? get(i).asFloat() : Optional.empty(); }
    public float getFloatOr(int i, float d) { return getFloat(i).orElse(d); }
    public Optional<Double> getDouble(int i) { return i >= 0 && i < size() ? get(i).asDouble() : Optional.empty(); }
    public double getDoubleOr(int i, double d) { return getDouble(i).orElse(d); }
    public Optional<int[]> getIntArray(int i) {
        return i >= 0 && i < size() && get(i) instanceof IntArrayTag a ? Optional.of(a.getAsArray()) : Optional.empty();
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && list.equals(l.list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i > 0 ? "," : "").append(list.get(i));
        return sb.append(']').toString();
    }
}
