// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: binary NBT (big-endian, optionally gzip) reading and writing.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter acc) throws IOException {
        try (InputStream in = Files.newInputStream(path)) { return readCompressed(in, acc); }
    }
    public static CompoundTag readCompressed(InputStream in, NbtAccounter acc) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), acc);
    }
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        try (OutputStream out = Files.newOutputStream(path)) { writeCompressed(tag, out); }
    }
    /**
     * Minecraft's version closes the given stream when done; this one finishes the gzip data but
     * keeps the stream open.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out) {
            @Override public void close() throws IOException { finish(); flush(); } // leaves the caller's stream open
        }));
        write(tag, d);
        d.close();
    }
    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) { write(tag, d); }
    }
    public static CompoundTag read(Path path) throws IOException {
        try (DataInputStream d = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(d, NbtAccounter.unlimitedHeap());
        }
    }

    /** Writes a root compound with an empty name. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException { writeUnnamedTagWithFallback(tag, out); }
    public static void writeUnnamedTagWithFallback(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            out.writeUTF("");
            tag.write(out);
        }
    }
    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }
    public static CompoundTag read(DataInput in, NbtAccounter acc) throws IOException {
        Tag t = readUnnamedTag(in, acc);
        if (t instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }
    public static Tag readUnnamedTag(DataInput in, NbtAccounter acc) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        in.readUTF();
        return readPayload(type, in, acc, 0);
    }

    static Tag readPayload(byte type, DataInput in, NbtAccounter acc, int depth) throws IOException {
        acc.checkDepth(depth);
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST: {
                byte et = in.readByte();
                int n = in.readInt();
                acc.accountBytes(37 + 4L * n);
                List<Tag> l = new ArrayList<>(Math.min(n, 1024));
                for (int i = 0; i < n; i++) {
                    Tag t = readPayload(et, in, acc, depth + 1);
                    // a wrapped element of a mixed list is unwrapped again
                    if (t instanceof CompoundTag c && c.size() == 1 && c.contains("")) t = c.get("");
                    l.add(t);
                }
                return new ListTag(l);
            }
            case Tag.TAG_COMPOUND: {
                acc.accountBytes(48);
                Map<String, Tag> m = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String k = in.readUTF();
                    acc.accountBytes(28 + 2L * k.length());
                    m.put(k, readPayload(t, in, acc, depth + 1));
                }
                return new CompoundTag(m);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = in.readInt();
                acc.accountBytes(24 + 8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
