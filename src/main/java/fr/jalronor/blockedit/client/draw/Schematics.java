/*
 * Lists schematic files and decodes them into Stamps. load resolves the path (the schematics
 * folder, or the blueprints folder for names prefixed "blueprint:"), checks a cache keyed by that
 * name and the file's modification time, and then decodes by extension: ".nbt" through structure,
 * anything else through schem. Failed decodes are cached as null too, so a broken file is not
 * parsed again until its modification time changes. list keeps a sorted name list that is
 * refreshed at most every 2 s unless forced.
 */
package fr.jalronor.blockedit.client.draw;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Accès aux fichiers blockedit/schematics (.schem / .nbt) : liste et import en
 * Stamp. Le préfixe "blueprint:" lit dans le dossier des blueprints.
 *
 * Deux formats :
 *  - .schem : Sponge v2 ou v3 (gzip).
 *  - .nbt : structure vanilla (gzip) — export par le bloc Structure de Minecraft.
 */
public final class Schematics {
    /**
     * Modification time seen when the file was read, and the decoded result, null if decoding
     * failed.
     */
    private record Cached(long modified, @Nullable Stamp stamp) {
    }

    /** Plafond d'import : 16 millions de cellules, comme à l'export. */
    private static final long VOLUME_MAX = 16_000_000L;

    /**
     * Keyed by the exact string passed to load, prefix included.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();
    private static List<String> names = List.of();
    private static long listed;

    private Schematics() {
    }

    public static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("blockedit").resolve("schematics");
    }

    /** Noms de fichiers (.schem, .nbt) triés, rafraîchis toutes les 2 s. */
    public static List<String> list(boolean force) {
        long now = System.currentTimeMillis();
        // Same 2000 ms throttle as Profiles.list.
        if (force || now - listed >= 2000) {
            listed = now;
            Path dir = folder();
            try {
                Files.createDirectories(dir);
                try (Stream<Path> files = Files.list(dir)) {
                    // Names keep their extension, since load picks the decoder from it.
                    names = files
                            .map(p -> p.getFileName().toString())
                            .filter(n -> n.endsWith(".schem") || n.endsWith(".nbt"))
                            .sorted(String.CASE_INSENSITIVE_ORDER)
                            .toList();
                }
            } catch (IOException e) {
                names = List.of();
            }
        }

        return names;
    }

    /** Charge un schéma en Stamp (cache par date de modification). */
    public static @Nullable Stamp load(String name) {
        Path file = name.startsWith("blueprint:")
                ? Blueprints.folder().resolve(name.substring("blueprint:".length()))
                : folder().resolve(name);
        long modified;
        try {
            // A missing or unreadable file returns null without touching the cache.
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return null;
        }

        Cached cached = CACHE.get(name);
        // A matching modification time returns the cached result, null included.
        if (cached != null && cached.modified() == modified) {
            return cached.stamp();
        }

        Stamp stamp;
        try {
            // No size limit is applied while reading; the decoders check the volume instead.
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            String fileName = file.getFileName().toString();
            // The label drops the last extension, e.g. "house.v2.schem" gives "house.v2"; a name
            // without a dot throws here and ends as null.
            String label = fileName.substring(0, fileName.lastIndexOf('.'));
            stamp = name.endsWith(".nbt") ? structure(label, tag) : schem(label, tag);
        } catch (Exception e) {
            stamp = null;
        }

        CACHE.put(name, new Cached(modified, stamp));
        return stamp;
    }

    /** Structure vanilla : palette + blocks[{pos,state}], valeurs via les getters safe. */
    private static @Nullable Stamp structure(String name, CompoundTag tag) {
        ListTag size = tag.getListOrEmpty("size");
        // Missing size entries read as 0, so the zero checks reject the file.
        Vec3i s = new Vec3i(size.getIntOr(0, 0), size.getIntOr(1, 0), size.getIntOr(2, 0));
        if (s.getX() <= 0 || s.getY() <= 0 || s.getZ() <= 0) return null;
        if ((long) s.getX() * s.getY() * s.getZ() > VOLUME_MAX) return null;

        ListTag paletteTag = tag.getListOrEmpty("palette");
        // Multi-palette structures store several palettes under "palettes"; only the first is
        // used.
        if (paletteTag.isEmpty()) paletteTag = tag.getListOrEmpty("palettes").getListOrEmpty(0); // palettes en multi-palette

        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, paletteTag.getCompoundOrEmpty(i)));
        }

        BlockState[] states = new BlockState[(int) ((long) s.getX() * s.getY() * s.getZ())];
        ListTag blocks = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompoundOrEmpty(i);
            ListTag pos = b.getListOrEmpty("pos");
            // Defaults of -1 make entries with missing fields fail the bounds test and be skipped.
            int x = pos.getIntOr(0, -1);
            int y = pos.getIntOr(1, -1);
            int z = pos.getIntOr(2, -1);
            int id = b.getIntOr("state", -1);

            if (x >= 0 && y >= 0 && z >= 0 && x < s.getX() && y < s.getY() && z < s.getZ()
                    && id >= 0 && id < palette.size()) {
                BlockState state = palette.get(id);
                // Structure void is left null, so those cells stay empty in the Stamp.
                if (!state.is(Blocks.STRUCTURE_VOID)) {
                    states[Stamp.index(s, x, y, z)] = state;
                }
            }
        }

        return new Stamp(name, s, states);
    }

    private static @Nullable Stamp schem(String name, CompoundTag tag) {
        // Sponge v3 nests everything under "Schematic", while v2 keeps its fields at the root,
        // hence the fallback to the tag itself.
        CompoundTag root = tag.getCompound("Schematic").orElse(tag);
        // Masking reads the short as unsigned, so a stored -32768 means 32768; the volume check
        // follows.
        int w = root.getShortOr("Width", (short) 0) & 0xFFFF;
        int h = root.getShortOr("Height", (short) 0) & 0xFFFF;
        int l = root.getShortOr("Length", (short) 0) & 0xFFFF;
        if (w == 0 || h == 0 || l == 0) return null;
        if ((long) w * h * l > VOLUME_MAX) return null;

        // Files without a version are treated as v2.
        int version = root.getIntOr("Version", 2);
        boolean v3 = version >= 3;

        // En v3 tout vit sous "Blocks" ; en v2 les blocs sont à la racine.
        CompoundTag blocks = v3 ? root.getCompoundOrEmpty("Blocks") : root;
        CompoundTag paletteTag = blocks.getCompoundOrEmpty("Palette");
        // A missing array gives zero bytes, leaving every cell empty.
        byte[] data = blocks.getByteArray(v3 ? "Data" : "BlockData").orElse(new byte[0]);

        Map<Integer, BlockState> palette = new HashMap<>();
        for (String key : paletteTag.keySet()) {
            try {
                // Maps each palette ID to its state; a key with no int value is stored under -1.
                palette.put(paletteTag.getIntOr(key, -1), BlockStateParser.parseForBlock(
                        BuiltInRegistries.BLOCK, key, false).blockState());
            } catch (Exception ignored) {
                // entrée non parsable : la cellule (s'il y en a) reste vide
            }
        }

        Vec3i s = new Vec3i(w, h, l);
        BlockState[] states = new BlockState[(int) ((long) w * h * l)];
        // index counts cells; decoding stops when the data or the cells run out, so extra bytes
        // are ignored and short data leaves trailing cells empty.
        for (int i = 0, index = 0; i < data.length && index < states.length; index++) {
            int value = 0;
            int shift = 0;
            byte b;
            // Reverses the writer's varint: for example 0xAC then 0x02 gives 0x2C | (2 << 7) =
            // 300, and a truncated sequence stops at the end of the data.
            do {
                b = data[i++];
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0 && i < data.length);

            // IDs with no palette entry, such as those whose key failed to parse, leave the cell
            // empty.
            BlockState state = palette.get(value);
            if (state != null) {
                // Splits index = x + z*w + y*w*l. With w=4 and l=3, index 17 gives x=1,
                // z=(17/4)%3=1, y=17/12=1.
                int x = index % w;
                int z = (index / w) % l;
                int y = index / (w * l);
                states[Stamp.index(s, x, y, z)] = state;
            }
        }

        return new Stamp(name, s, states);
    }
}
