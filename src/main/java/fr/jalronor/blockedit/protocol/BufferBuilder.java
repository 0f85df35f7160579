package fr.jalronor.blockedit.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accumule les modifications d'une opération et les découpe en tranches
 * {@code SetBuffer} (logique pure, testable sans serveur).
 *
 * <p>Plafond d'une tranche : 31936 octets estimés ; chaque bloc compte
 * 6 octets, chaque section 16, chaque entrée de palette sa longueur + 3.
 */
public final class BufferBuilder {

    @FunctionalInterface
    public interface BlockConsumer {
        void accept(int x, int y, int z, String blockState);
    }

    /** Les blocs en mémoire : positions empaquetées, indices de palette et palette. */
    public record Flat(long[] positions, int[] states, List<String> palette) {}

    /** Déplie les sections en blocs empaquetés + palette. */
    public Flat flatten() {
        long[] pos = new long[count];
        int[] st = new int[count];
        int k = 0;
        for (Section s : sections.values()) {
            for (int i = 0; i < s.n; i++) {
                int l = s.local[i];
                // The local index packs y in bits 8-11, z in bits 4-7 and x in bits 0-3. For
                // example, 0x1A3 gives x=3, z=10, y=1.
                pos[k] = pack(s.sx * 16 + (l & 15), s.sy * 16 + (l >> 8), s.sz * 16 + ((l >> 4) & 15));
                st[k] = s.index[i];
                k++;
            }
        }
        return new Flat(pos, st, List.copyOf(palette));
    }

    /** Empaquetage d'un bloc en un long (x sur 26 bits, z sur 26, y sur 12). */
    public static long pack(int x, int y, int z) {
        // x sits in bits 38-63, z in bits 12-37 and y in bits 0-11. Negative values are masked, so
        // they wrap into their field. For example, pack(1, 2, 3) = (1 << 38) | (3 << 12) | 2.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * palette globale de l'opération (id → blockstate, ordre de première apparition).
     */
    private final List<String> palette = new ArrayList<>();
    private final Map<String, Integer> paletteIndex = new HashMap<>();

    /** Sections par clé empaquetée ; chaque section garde ses blocs en parallèle. */
    private final Map<Long, Section> sections = new LinkedHashMap<>();
    private Section lastSection;
    /**
     * The cache starts at Long.MIN_VALUE, so the first call always goes through the map.
     */
    private long lastKey = Long.MIN_VALUE;
    private int count;

    /** Enregistre la modification d'un bloc (dernier écrit gagne en cas de répétition). */
    public void set(int x, int y, int z, String blockState) {
        // The >> 4 shift rounds toward minus infinity, so x = -1 falls in section -1, not section
        // 0.
        long key = sectionKey(x >> 4, y >> 4, z >> 4);
        Section s;
        if (key == lastKey) {
            s = lastSection;
        } else {
            s = sections.computeIfAbsent(key, k -> new Section(x >> 4, y >> 4, z >> 4));
            lastKey = key;
            lastSection = s;
        }

        // The palette only grows. A state that has been overwritten stays listed even when no
        // block uses it.
        Integer idx = paletteIndex.get(blockState);
        if (idx == null) {
            idx = palette.size();
            palette.add(blockState);
            paletteIndex.put(blockState, idx);
        }
        // count rises only for a new cell. An overwrite leaves it unchanged.
        if (s.set((short) (((y & 15) << 8) | ((z & 15) << 4) | (x & 15)), idx)) count++;
    }

    public int size() {
        return count;
    }

    /** Rejoue les blocs accumulés (ordre stable par section). */
    public void forEach(BlockConsumer consumer) {
        for (Section s : sections.values()) {
            for (int i = 0; i < s.n; i++) {
                int l = s.local[i];
                consumer.accept(s.sx * 16 + (l & 15), s.sy * 16 + (l >> 8), s.sz * 16 + ((l >> 4) & 15),
                        palette.get(s.index[i]));
            }
        }
    }

    private static long sectionKey(int sx, int sy, int sz) {
        // sx takes 22 bits at bit 42, sy 20 bits at bit 22, and sz 22 bits at bit 0.
        return (((long) (sx & 0x3FFFFF)) << 42) | (((long) (sy & 0xFFFFF)) << 22) | (sz & 0x3FFFFF);
    }

    /** Section 16³ : 4096 cases, suivies par 64 longs de présence. */
    private static final class Section {
        final int sx, sy, sz;
        /**
         * There are 64 longs of 64 bits each, one bit per cell: bit l & 63 of word l >> 6.
         */
        final long[] present = new long[64];
        short[] local = new short[16];
        int[] index = new int[16];
        int n;

        Section(int sx, int sy, int sz) {
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
        }

        /** Pose le bloc ; {@code true} si c'est une nouvelle case, {@code false} si écrasement. */
        boolean set(short l, int paletteIndex) {
            long bit = 1L << (l & 63);
            if ((present[l >> 6] & bit) != 0) {
                // The cell is already present, so the newest matching entry is found by a backward
                // scan and its index is replaced in place.
                for (int i = n - 1; i >= 0; i--) {
                    if (local[i] == l) {
                        index[i] = paletteIndex;
                        break;
                    }
                }
                return false;
            }
            present[l >> 6] |= bit;
            // The parallel arrays start at 16 entries and double when full.
            if (n == local.length) {
                local = Arrays.copyOf(local, n * 2);
                index = Arrays.copyOf(index, n * 2);
            }
            local[n] = l;
            index[n] = paletteIndex;
            n++;
            return true;
        }
    }

    /** Palette locale + sections sous-découpées aux frontières de tranche. */
    private final class Chunk {
        final List<String> msgPalette = new ArrayList<>();
        final Map<String, Integer> msgIndex = new HashMap<>();
        final List<Messages.Section> parts = new ArrayList<>();
        /**
         * The estimate starts at 16 bytes, before any block or palette entry is counted.
         */
        int bytes = 16;

        boolean hasContent() {
            return !parts.isEmpty();
        }

        int cost(String state) {
            // A state already in this chunk's palette costs nothing more.
            return msgIndex.containsKey(state) ? 0 : state.length() + 3;
        }

        int index(String state) {
            Integer i = msgIndex.get(state);
            if (i != null) return i;
            msgPalette.add(state);
            msgIndex.put(state, msgPalette.size() - 1);
            bytes += state.length() + 3;
            return msgPalette.size() - 1;
        }

        void addSection(Section s, int from, int to) {
            if (to <= from) return;
            short[] l = Arrays.copyOfRange(s.local, from, to);
            int[] p = new int[to - from];
            // Palette indices are remapped from the global palette to this message's own palette.
            for (int i = from; i < to; i++) p[i - from] = index(palette.get(s.index[i]));
            parts.add(new Messages.Section(s.sx, s.sy, s.sz, l, p));
            bytes += 16;
        }

        Messages.SetBuffer toMessage(int operationId, boolean last, boolean updates, int group) {
            return new Messages.SetBuffer(operationId, last, updates, group,
                    List.copyOf(msgPalette), List.copyOf(parts));
        }
    }

    /**
     * Découpe en tranches de ≤ ~31 Ko ; la dernière porte {@code end = true}
     * (et peut être vide). L'ordre des sections et des blocs est déterministe.
     */
    public List<Messages.SetBuffer> build(int operationId, boolean updates, int group) {
        List<Messages.SetBuffer> out = new ArrayList<>();
        Chunk chunk = new Chunk();

        for (Section s : sections.values()) {
            int from = 0;
            for (int i = 0; i < s.n; i++) {
                String state = palette.get(s.index[i]);
                // Each block costs 6 bytes, plus its palette entry the first time. For example, a
                // new "minecraft:stone" costs 15 + 3 + 6 = 24.
                int extra = chunk.cost(state) + 6;
                // The chunk is closed only if it would hold something. A block that overflows an
                // empty chunk still goes in, so no message is ever empty mid-stream.
                if (chunk.bytes + extra > 31_936 && (chunk.hasContent() || i > from)) {
                    chunk.addSection(s, from, i);        // ferme la tranche au milieu de la section
                    out.add(chunk.toMessage(operationId, false, updates, group));
                    chunk = new Chunk();
                    from = i;
                }
                chunk.index(state);
                chunk.bytes += 6;
            }
            // This adds the rest of the section. An empty range is ignored by addSection.
            chunk.addSection(s, from, s.n);
        }

        // The final message is always emitted with last = true, even when it is empty. An empty
        // builder yields exactly one message.
        out.add(chunk.toMessage(operationId, true, updates, group));
        return out;
    }
}
