// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: a byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);

    /**
     * Makes a new tag on each call, while Minecraft returns a cached instance.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }
    public static ByteTag valueOf(boolean v) { return v ? ONE : ZERO; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public Number box() { return value; }
    @Override public String toString() { return value + "b"; }
}
