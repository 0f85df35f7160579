/*
 * Defines the payload records, each with an encode that writes its fields into a ByteWriter and a
 * static decode that reads them back from a ByteReader. The format carries no field tags, so a
 * decode must read exactly the sequence its encode writes, and changing the order on one side
 * alone shifts every later read. Nested parts such as Section, DisplayData and the uuid helpers
 * write into and read from the same writer or reader as the record that holds them. Several
 * decoders bound counts, indices and sizes, and they throw ProtocolException when a value is out
 * of range.
 */
package fr.jalronor.blockedit.protocol;

import java.util.List;
import java.util.UUID;

/** Records de charge utile, encodés explicitement. */
public final class Messages {
    private Messages() {}

    public record Hello(int protocolVersion, String modVersion) {
        public byte[] encode() { return new ByteWriter().varInt(protocolVersion).string(modVersion).toByteArray(); }
        /**
         * A varint then a string. Decode relies on Java evaluating constructor arguments left to
         * right, so each r call takes the next field in wire order; the same holds for every
         * one-line decode below.
         */
        public static Hello decode(byte[] d) { var r = new ByteReader(d); return new Hello(r.varInt(), r.string()); }
    }

    public record Enable(boolean enabled, String reason, int maxBlocksPerOperation, int historySize, boolean canConfigure, boolean canWorld) {
        /**
         * The six fields travel in declaration order, with booleans and varints interleaved, so
         * decode must call bool, string, varInt, varInt, bool, bool in exactly this sequence.
         */
        public byte[] encode() { return new ByteWriter().bool(enabled).string(reason).varInt(maxBlocksPerOperation).varInt(historySize).bool(canConfigure).bool(canWorld).toByteArray(); }
        public static Enable decode(byte[] d) { var r = new ByteReader(d); return new Enable(r.bool(), r.string(), r.varInt(), r.varInt(), r.bool(), r.bool()); }
    }

    public record History(int undoCount, int redoCount, int changedBlocks, String action, int operations) {
        /**
         * The action string sits between the three leading varints and the final operations
         * varint.
         */
        public byte[] encode() { return new ByteWriter().varInt(undoCount).varInt(redoCount).varInt(changedBlocks).string(action).varInt(operations).toByteArray(); }
        public static History decode(byte[] d) { var r = new ByteReader(d); return new History(r.varInt(), r.varInt(), r.varInt(), r.string(), r.varInt()); }
    }

    public record SetConfig(int maxBlocksPerOperation, int historySize) {
        public byte[] encode() { return new ByteWriter().varInt(maxBlocksPerOperation).varInt(historySize).toByteArray(); }
        public static SetConfig decode(byte[] d) { var r = new ByteReader(d); return new SetConfig(r.varInt(), r.varInt()); }
    }

    public record Capabilities(List<String> active, int reach) {
        public byte[] encode() {
            // The element count is written first so that decode knows how many strings to read
            // before reach.
            var w = new ByteWriter().varInt(active.size());
            for (var s : active) w.string(s);
            return w.varInt(reach).toByteArray();
        }
        public static Capabilities decode(byte[] d) {
            var r = new ByteReader(d); int n = r.varInt();
            // The count is checked before the array is allocated, so a negative value or one above
            // 64, for example 65, throws instead of sizing the array; reach is read only after the
            // last string.
            if (n < 0 || n > 64) throw new ProtocolException("Liste de capacités invalide");
            var active = new String[n]; for (int i = 0; i < n; i++) active[i] = r.string();
            return new Capabilities(List.of(active), r.varInt());
        }
    }

    public record WorldState(List<String> active) {
        public byte[] encode() {
            var w = new ByteWriter().varInt(active.size());
            for (var s : active) w.string(s);
            return w.toByteArray();
        }
        public static WorldState decode(byte[] d) {
            // The count is read through count(64), the same ceiling Capabilities checks inline.
            // The result is wrapped in an immutable copy.
            var r = new ByteReader(d); int n = r.count(64);
            var out = new java.util.ArrayList<String>();
            for (int i = 0; i < n; i++) out.add(r.string());
            return new WorldState(List.copyOf(out));
        }
    }

    public record SetBlock(int x, int y, int z, String blockState) {
        /**
         * Coordinates go as fixed-width int32 values, ahead of the block state string.
         */
        public byte[] encode() { return new ByteWriter().int32(x).int32(y).int32(z).string(blockState).toByteArray(); }
        public static SetBlock decode(byte[] d) { var r = new ByteReader(d); return new SetBlock(r.int32(), r.int32(), r.int32(), r.string()); }
    }

    public record BlockEntity(int x, int y, int z, String snbt) {
        public byte[] encode() { return new ByteWriter().int32(x).int32(y).int32(z).string(snbt).toByteArray(); }
        public static BlockEntity decode(byte[] d) { var r = new ByteReader(d); return new BlockEntity(r.int32(), r.int32(), r.int32(), r.string()); }
    }

    /** Un segment d'une opération en streaming. */
    public record SetBuffer(int operationId, boolean last, boolean updates, int group,
                            List<String> palette, List<Section> sections) {
        public byte[] encode() {
            // The layout is a header (id, last, updates, group), then the palette size and
            // strings, then the section count and each Section. The palette must precede the
            // sections because reading a section checks its indices against the palette size.
            var w = new ByteWriter().varInt(operationId).bool(last).bool(updates).varInt(group).varInt(palette.size());
            for (var s : palette) w.string(s);
            w.varInt(sections.size());
            for (var s : sections) s.write(w);
            return w.toByteArray();
        }
        public static SetBuffer decode(byte[] d) {
            var r = new ByteReader(d);
            int id = r.varInt(); boolean last = r.bool(), updates = r.bool();
            // The palette count is read with count(1 << 18), which is 262,144.
            int group = r.varInt(); int pn = r.count(1 << 18); var palette = new String[pn];
            for (int i = 0; i < pn; i++) palette[i] = r.string();
            // The section count is read with count(4096). Each section gets pn so that it can
            // reject palette indices past the palette read just above.
            int sn = r.count(4096); var sections = new Section[sn];
            for (int i = 0; i < sn; i++) sections[i] = Section.read(r, pn);
            return new SetBuffer(id, last, updates, group, List.of(palette), List.of(sections));
        }
    }

    /**
     * local and paletteIndex are parallel arrays. Entry i pairs a local offset with an index into
     * the enclosing SetBuffer palette.
     */
    public record Section(int sx, int sy, int sz, short[] local, int[] paletteIndex) {
        void write(ByteWriter w) {
            w.int32(sx).int32(sy).int32(sz).varInt(local.length);
            // The loop runs to local.length and indexes paletteIndex with the same i, so
            // paletteIndex needs at least as many entries as local.
            for (int i = 0; i < local.length; i++) w.varInt(local[i]).varInt(paletteIndex[i]);
        }
        static Section read(ByteReader r, int paletteSize) {
            int sx = r.int32(), sy = r.int32(), sz = r.int32();
            int n = r.varInt();
            // The entry count is checked against 0..4096 before either array is allocated.
            if (n < 0 || n > 4096) throw new ProtocolException("Section invalide");
            var local = new short[n]; var idx = new int[n];
            for (int i = 0; i < n; i++) {
                int l = r.varInt(), p = r.varInt();
                // A local offset must lie in 0..4095 and a palette index in 0..paletteSize-1. For
                // example, with a 3-entry palette, p = 3 throws.
                if (l < 0 || l > 4095 || p < 0 || p >= paletteSize) throw new ProtocolException("Entrée de section invalide");
                local[i] = (short) l; idx[i] = p;
            }
            return new Section(sx, sy, sz, local, idx);
        }
    }

    /** Le nombre reçu est ramené entre 1 et 1000. */
    public record Count(int count) {
        public byte[] encode() { return new ByteWriter().varInt(count).toByteArray(); }
        /**
         * The decoded value is clamped into 1..1000, so 0 becomes 1 and 5000 becomes 1000. Encode
         * writes count unchanged.
         */
        public static Count decode(byte[] d) { return new Count(Math.clamp(new ByteReader(d).varInt(), 1, 1000)); }
    }

    public record Value(String value) {
        public byte[] encode() { return new ByteWriter().string(value).toByteArray(); }
        public static Value decode(byte[] d) { return new Value(new ByteReader(d).string()); }
    }

    public record SetBiome(int operationId, boolean last, String biome, int[] cells) {
        /**
         * Caps the cell count per message. Each cell is three ints, so one message holds at most
         * 7,500 ints.
         */
        public static final int CELLS_PER_MESSAGE = 2500; // x, y, z par cellule
        public byte[] encode() {
            // cells is a flat x, y, z array. The count written is cells.length / 3, so 9 ints give
            // 3 cells, and every int follows as int32.
            var w = new ByteWriter().varInt(operationId).bool(last).string(biome).varInt(cells.length / 3);
            for (int c : cells) w.int32(c);
            return w.toByteArray();
        }
        public static SetBiome decode(byte[] d) {
            var r = new ByteReader(d); int id = r.varInt(); boolean last = r.bool(); String biome = r.string();
            int n = r.count(CELLS_PER_MESSAGE);
            // Allocates n * 3 ints and fills them in order, rebuilding the flat triple layout.
            var cells = new int[n * 3]; for (int i = 0; i < cells.length; i++) cells[i] = r.int32();
            return new SetBiome(id, last, biome, cells);
        }
    }

    public record WorldRule(String rule, boolean active) {
        public byte[] encode() { return new ByteWriter().string(rule).bool(active).toByteArray(); }
        public static WorldRule decode(byte[] d) { var r = new ByteReader(d); return new WorldRule(r.string(), r.bool()); }
    }

    public record Teleport(String dimension, double x, double y, double z, float yaw, float pitch) {
        /**
         * The position uses float64 and the rotation uses float32, after the dimension string.
         */
        public byte[] encode() { return new ByteWriter().string(dimension).float64(x).float64(y).float64(z).float32(yaw).float32(pitch).toByteArray(); }
        public static Teleport decode(byte[] d) { var r = new ByteReader(d); return new Teleport(r.string(), r.float64(), r.float64(), r.float64(), r.float32(), r.float32()); }
    }

    public record SelectionCorners(int[] pos1, int[] pos2) {
        public byte[] encode() { var w = new ByteWriter(); corner(w, pos1); corner(w, pos2); return w.toByteArray(); }
        public static SelectionCorners decode(byte[] d) { var r = new ByteReader(d); return new SelectionCorners(corner(r), corner(r)); }
        // Un coin absent est écrit comme un simple booléen faux.
        private static void corner(ByteWriter w, int[] p) { w.bool(p != null); if (p != null) w.int32(p[0]).int32(p[1]).int32(p[2]); }
        /**
         * A false flag yields null, so a missing corner round-trips as null. A present corner is
         * written from its first three elements only.
         */
        private static int[] corner(ByteReader r) { return r.bool() ? new int[] {r.int32(), r.int32(), r.int32()} : null; }
    }

    /**
     * A UUID takes two int64 values, most significant half first. The reader builds it in the same
     * order through left-to-right argument evaluation.
     */
    static void uuid(ByteWriter w, UUID id) { w.int64(id.getMostSignificantBits()).int64(id.getLeastSignificantBits()); }
    static UUID uuid(ByteReader r) { return new UUID(r.int64(), r.int64()); }

    public record DisplayData(int kind, double x, double y, double z,
                              float[] translation, float[] left, float[] scale, float[] right,
                              String billboard, int brightness, String block, byte[] item, String itemContext,
                              String text, int textColor, int background, int textFlags, int lineWidth) {
        /**
         * The kind and position come first, then four float arrays, then the rendering fields in a
         * fixed order that read mirrors.
         */
        void write(ByteWriter w) {
            w.varInt(kind).float64(x).float64(y).float64(z);
            // The arrays are written at their actual lengths, while read expects 3, 4, 3 and 4
            // floats. Arrays of other sizes would throw the reader out of step.
            for (var a : new float[][] {translation, left, scale, right}) for (float f : a) w.float32(f);
            w.string(billboard).int32(brightness).string(block).bytes(item).string(itemContext)
             .string(text).int32(textColor).int32(background).varInt(textFlags).varInt(lineWidth);
        }
        static DisplayData read(ByteReader r) {
            int kind = r.varInt(); double x = r.float64(), y = r.float64(), z = r.float64();
            // The sizes 3, 4, 3, 4 fix how many floats are read for translation, left, scale and
            // right.
            var f = new float[][] {new float[3], new float[4], new float[3], new float[4]};
            for (var a : f) for (int i = 0; i < a.length; i++) a[i] = r.float32();
            return new DisplayData(kind, x, y, z, f[0], f[1], f[2], f[3],
                r.string(), r.int32(), r.string(), r.bytes(), r.string(), r.string(),
                r.int32(), r.int32(), r.varInt(), r.varInt());
        }
    }

    /** requestId est renvoyé dans EntityCreated. */
    public record SpawnDisplay(int requestId, DisplayData data) {
        /**
         * The requestId precedes the display data in the same buffer.
         */
        public byte[] encode() { var w = new ByteWriter().varInt(requestId); data.write(w); return w.toByteArray(); }
        public static SpawnDisplay decode(byte[] d) { var r = new ByteReader(d); return new SpawnDisplay(r.varInt(), DisplayData.read(r)); }
    }

    public record UpdateDisplay(UUID id, int group, DisplayData data) {
        /**
         * The uuid and group come before the shared display layout.
         */
        public byte[] encode() { var w = new ByteWriter(); uuid(w, id); w.varInt(group); data.write(w); return w.toByteArray(); }
        public static UpdateDisplay decode(byte[] d) { var r = new ByteReader(d); return new UpdateDisplay(uuid(r), r.varInt(), DisplayData.read(r)); }
    }

    public record EntityCreated(int requestId, boolean created, UUID id) {
        /**
         * The uuid is written even when created is false, so id must be non-null because uuid
         * dereferences it.
         */
        public byte[] encode() { var w = new ByteWriter().varInt(requestId).bool(created); uuid(w, id); return w.toByteArray(); }
        public static EntityCreated decode(byte[] d) { var r = new ByteReader(d); return new EntityCreated(r.varInt(), r.bool(), uuid(r)); }
    }

    public record RemoveEntity(UUID id) {
        public byte[] encode() { var w = new ByteWriter(); uuid(w, id); return w.toByteArray(); }
        public static RemoveEntity decode(byte[] d) { return new RemoveEntity(uuid(new ByteReader(d))); }
    }

    public record ScanMarkers(int requestId, double x, double y, double z, double radius) {
        public byte[] encode() { return new ByteWriter().varInt(requestId).float64(x).float64(y).float64(z).float64(radius).toByteArray(); }
        public static ScanMarkers decode(byte[] d) { var r = new ByteReader(d); return new ScanMarkers(r.varInt(), r.float64(), r.float64(), r.float64(), r.float64()); }
    }

    public record MarkerEntry(UUID id, double x, double y, double z, String name, String data) {}

    public record Markers(int requestId, List<MarkerEntry> markers) {
        public byte[] encode() {
            var w = new ByteWriter().varInt(requestId).varInt(markers.size());
            // Each marker is written as a uuid, three float64 coordinates, then the name and data
            // strings, matching the order of the MarkerEntry constructor used by decode.
            for (var m : markers) { uuid(w, m.id); w.float64(m.x).float64(m.y).float64(m.z).string(m.name).string(m.data); }
            return w.toByteArray();
        }
        public static Markers decode(byte[] d) {
            // The marker count is read with count(100_000).
            var r = new ByteReader(d); int id = r.varInt(); int n = r.count(100_000);
            var out = new java.util.ArrayList<MarkerEntry>();
            for (int i = 0; i < n; i++) out.add(new MarkerEntry(uuid(r), r.float64(), r.float64(), r.float64(), r.string(), r.string()));
            return new Markers(id, out);
        }
    }

    public record Toolbox(int start, boolean open, List<byte[]> items) {
        public byte[] encode() {
            var w = new ByteWriter().varInt(start).bool(open).varInt(items.size());
            for (var i : items) w.bytes(i);
            return w.toByteArray();
        }
        public static Toolbox decode(byte[] d) {
            // Both start and the item count are read through count(54). Each item is then a
            // length-prefixed byte array.
            var r = new ByteReader(d); int start = r.count(54);
            boolean open = r.bool();
            int n = r.count(54);
            var out = new java.util.ArrayList<byte[]>();
            for (int i = 0; i < n; i++) out.add(r.bytes());
            return new Toolbox(start, open, out);
        }
    }

    // --- Partage ---

    public record ShareUpload(int transferId, String kind, String name, String info, boolean last, byte[] chunk) {
        public byte[] encode() { return new ByteWriter().varInt(transferId).string(kind).string(name).string(info).bool(last).bytes(chunk).toByteArray(); }
        public static ShareUpload decode(byte[] d) { var r = new ByteReader(d); return new ShareUpload(r.varInt(), r.string(), r.string(), r.string(), r.bool(), r.bytes()); }
    }

    public record ShareRef(String kind, String id) {
        public byte[] encode() { return new ByteWriter().string(kind).string(id).toByteArray(); }
        public static ShareRef decode(byte[] d) { var r = new ByteReader(d); return new ShareRef(r.string(), r.string()); }
    }

    public record SharedEntry(String id, String name, String author, String info, int size, long date) {}

    public record SharedList(String kind, boolean canDelete, List<SharedEntry> entries) {
        public byte[] encode() {
            var w = new ByteWriter().string(kind).bool(canDelete).varInt(entries.size());
            // Per entry: four strings, size as a varint, and date as an int64.
            for (var e : entries) w.string(e.id).string(e.name).string(e.author).string(e.info).varInt(e.size).int64(e.date);
            return w.toByteArray();
        }
        public static SharedList decode(byte[] d) {
            var r = new ByteReader(d); String kind = r.string(); boolean del = r.bool();
            // The entry count is read with count(100_000), as in Markers.
            int n = r.count(100_000); var out = new java.util.ArrayList<SharedEntry>();
            for (int i = 0; i < n; i++) out.add(new SharedEntry(r.string(), r.string(), r.string(), r.string(), r.varInt(), r.int64()));
            return new SharedList(kind, del, out);
        }
    }

    public record SharedData(String kind, String id, boolean last, byte[] chunk) {
        /**
         * The kind and id strings, then the last flag, then the chunk bytes.
         */
        public byte[] encode() { return new ByteWriter().string(kind).string(id).bool(last).bytes(chunk).toByteArray(); }
        public static SharedData decode(byte[] d) { var r = new ByteReader(d); return new SharedData(r.string(), r.string(), r.bool(), r.bytes()); }
    }

    /** Une carte parmi total, avec 128x128 octets de couleur. */
    public record MapArt(int group, int index, int total, int x, int y, int z, int facing, int rotation, byte[] colors) {
        /**
         * 128 * 128 = 16,384 colour bytes per map.
         */
        public static final int SIZE = 128 * 128;
        public byte[] encode() {
            return new ByteWriter().varInt(group).varInt(index).varInt(total)
                .int32(x).int32(y).int32(z).varInt(facing).varInt(rotation).bytes(colors).toByteArray();
        }
        public static MapArt decode(byte[] d) {
            var r = new ByteReader(d);
            var m = new MapArt(r.varInt(), r.varInt(), r.varInt(), r.int32(), r.int32(), r.int32(),
                r.varInt(), r.varInt(), r.bytes());
            // Validation runs after the full read. colors must be exactly 16,384 bytes, total must
            // be 1..1024, index must be 0..total-1 and facing must be 0..5. For example, index 3
            // with total 3 throws. Coordinates and rotation are not checked.
            if (m.colors.length != SIZE || m.total < 1 || m.total > 1024
                || m.index < 0 || m.index >= m.total || m.facing < 0 || m.facing > 5)
                throw new ProtocolException("map_art invalide");
            return m;
        }
    }
}
