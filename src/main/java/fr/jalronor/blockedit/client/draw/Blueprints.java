/*
 * Keeps a local library of .schem blueprints under the game directory, each paired with a .png
 * isometric photo beside it. list scans the folder, parses metadata from each file's compressed
 * NBT, and reuses its result for 2 seconds. save, delete and importShared change files and then
 * force a rescan with list(true). META caches parsed entries by relative path and file time, and
 * THUMBS caches loaded photo textures. thumbnail(Stamp) draws the photo in software with the quad
 * and shade helpers, and thumbnail(Entry) loads it back as a registered texture.
 */
package fr.jalronor.blockedit.client.draw;

import com.mojang.blaze3d.platform.NativeImage;

import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.client.share.Shared;
import fr.jalronor.blockedit.client.tools.ToolSlot;
import fr.jalronor.blockedit.protocol.ByteReader;
import fr.jalronor.blockedit.protocol.ByteWriter;
import fr.jalronor.blockedit.protocol.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The blueprint library: .schem files with metadata and an isometric thumbnail. */
public final class Blueprints {

    public static final String PREFIX = "blueprint:";

    // Side of the square thumbnail, in pixels.
    private static final int THUMB = 128;

    /**
     * path is relative to folder() with forward slashes, and category is its first folder ("" at
     * the root). size is zero when the file can't be read, and modified is the file time in ms
     * that validates the META cache.
     */
    public record Entry(String path, String name, String category, List<String> tags,
                        Vec3i size, long modified) {
        public String key() { return PREFIX + path; }

        /**
         * A blank query matches every entry. Otherwise the trimmed query is matched
         * case-insensitively as a substring of the name, the category or any tag, so " Tour "
         * matches a name "Grande tour".
         */
        public boolean matches(String query) {
            if (query.isBlank()) return true;
            String q = query.trim().toLowerCase(Locale.ROOT);
            return name.toLowerCase(Locale.ROOT).contains(q)
                    || category.toLowerCase(Locale.ROOT).contains(q)
                    || tags.stream().anyMatch(t -> t.toLowerCase(Locale.ROOT).contains(q));
        }
    }

    /**
     * Parsed entries keyed by relative path; an entry is reused while its file time is unchanged.
     */
    private static final Map<String, Entry> META = new HashMap<>();
    /**
     * Last photo state per relative path, including when the disk was last checked.
     */
    private static final Map<String, Thumb> THUMBS = new HashMap<>();
    /**
     * The last scan's sorted, immutable result, returned while the 2-second window lasts.
     */
    private static List<Entry> entries = List.of();
    private static long listed;
    /**
     * Grows on every photo load, so each registered texture gets a new id even when the same file
     * is reloaded.
     */
    private static int thumbIds;
    /**
     * The path armed by a first delete call and the time it was armed; a second call must match
     * both.
     */
    private static @Nullable String pendingDelete;
    private static long pendingDeleteSince;

    public static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("blockedit").resolve("blueprints");
    }

    /**
     * A call without force returns the cached list if the last scan was under 2000 ms ago. Walk
     * depth 2 covers root files and files one folder down; deeper files are never listed.
     */
    public static List<Entry> list(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - listed < 2000) return entries;
        listed = now;
        Path dir = folder();
        List<Entry> out = new ArrayList<>();
        try {
            // Creating the folder first keeps the walk from failing before anything was ever
            // saved.
            Files.createDirectories(dir);
            // Folders are categories; one level deep is enough.
            try (var files = Files.walk(dir, 2)) {
                for (Path p : files
                        .filter(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".schem"))
                        .toList()) {
                    Entry e = entry(dir, p);
                    if (e != null) out.add(e);
                }
            }
        } catch (IOException ignored) {}
        // Sorts by category, then by name, both ignoring case; root entries (category "") come
        // first.
        out.sort((a, b) -> a.category.equalsIgnoreCase(b.category)
                ? a.name.compareToIgnoreCase(b.name)
                : a.category.compareToIgnoreCase(b.category));
        // If the walk throws, whatever was collected, possibly nothing, still replaces the cache.
        entries = List.copyOf(out);
        return entries;
    }

    /** The category folders found in the library, with an empty entry for the root. */
    public static List<String> categories() {
        List<String> out = new ArrayList<>();
        out.add("");
        try (var dirs = Files.list(folder())) {
            dirs.filter(Files::isDirectory)
                    .map(d -> d.getFileName().toString())
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(out::add);
        } catch (IOException ignored) {}
        return out;
    }

    /** Parses (and caches against modification time) one .schem file's metadata. */
    private static @Nullable Entry entry(Path dir, Path file) {
        // Normalising separators keeps keys and the category split the same on every platform.
        String rel = dir.relativize(file).toString().replace('\\', '/');
        long modified;
        try {
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return null;
        }
        Entry cached = META.get(rel);
        // A cache hit on an unchanged file time skips decompressing the NBT.
        if (cached != null && cached.modified == modified) return cached;
        String fileName = file.getFileName().toString();
        // The list filter already ensures a ".schem" suffix in any case, so cutting its length
        // always leaves the bare name.
        String name = fileName.substring(0, fileName.length() - ".schem".length());
        String category = rel.contains("/") ? rel.substring(0, rel.indexOf('/')) : "";
        List<String> tags = List.of();
        Vec3i size = Vec3i.ZERO;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // Accepts files that wrap their data in a "Schematic" compound as well as files that
            // keep it at the root.
            CompoundTag schem = root.getCompound("Schematic").orElse(root);
            // Masking reads the shorts as unsigned, so a stored short of -1 gives a width of
            // 65535.
            size = new Vec3i(schem.getShortOr("Width", (short) 0) & 0xFFFF,
                    schem.getShortOr("Height", (short) 0) & 0xFFFF,
                    schem.getShortOr("Length", (short) 0) & 0xFFFF);
            CompoundTag meta = schem.getCompoundOrEmpty("Metadata");
            name = meta.getStringOr("Name", name);
            ListTag tagList = meta.getListOrEmpty("Tags");
            List<String> t = new ArrayList<>();
            for (int i = 0; i < tagList.size(); i++) {
                // Elements that are not strings are skipped.
                tagList.getString(i).ifPresent(t::add);
            }
            tags = List.copyOf(t);
        } catch (Exception ignored) {
            // A malformed file stays listed under its file name.
        }
        // An entry is cached even after a parse failure, so a broken file is not re-read until its
        // file time changes.
        Entry e = new Entry(rel, name, category, tags, size, modified);
        META.put(rel, e);
        return e;
    }

    /** Saves the selection (or else the clipboard) as a blueprint with a photo. */
    public static boolean save(String name, String category, String tags) {
        // A complete selection wins; otherwise a non-empty clipboard is wrapped as a stamp. The
        // "nothing to save" message appears only when the selection is incomplete.
        Stamp stamp = Selection.isComplete() ? SchematicExport.captureSelection()
                : Clipboard.isEmpty() ? null
                : new Stamp("presse-papier", Clipboard.size(), Clipboard.states());
        if (stamp == null) {
            if (!Selection.isComplete()) ToolSlot.overlay("§cRien à enregistrer (sélection ou presse-papier).");
            return false;
        }
        return save(stamp, name, category, tags);
    }

    /** Saves a specific new stamp as a blueprint with a photo. */
    public static boolean save(Stamp stamp, String name, String category, String tags) {
        // File and category names go through SchematicExport.safeName, and confirmOverwrite can
        // cancel before anything is written.
        String file = SchematicExport.safeName(name);
        Path dir = category.isBlank() ? folder() : folder().resolve(SchematicExport.safeName(category));
        Path path = dir.resolve(file + ".schem");
        if (!SchematicExport.confirmOverwrite(path)) return false;
        CompoundTag meta = new CompoundTag();
        // A blank name falls back to the sanitised file name.
        meta.putString("Name", name.isBlank() ? file : name.trim());
        meta.putLong("Date", System.currentTimeMillis());
        ListTag tagList = new ListTag();
        // Tags are split on commas, trimmed, and stripped of empties and duplicates: "a, b,,a"
        // becomes [a, b].
        java.util.Arrays.stream(tags.split(","))
                .map(String::trim).filter(t -> !t.isEmpty()).distinct()
                .forEach(t -> tagList.add(StringTag.valueOf(t)));
        meta.put("Tags", tagList);
        try {
            Files.createDirectories(dir);
            NbtIo.writeCompressed(SchematicExport.schem(stamp, meta), path);
            // try-with-resources frees the image's native memory after the PNG is written.
            try (NativeImage img = thumbnail(stamp)) {
                img.writeToFile(dir.resolve(file + ".png"));
            }
        } catch (IOException e) {
            ToolSlot.overlay("§cEnregistrement impossible : " + e.getMessage());
            return false;
        }
        // Forcing the rescan makes the new file visible at once despite the 2-second cache.
        list(true);
        ToolSlot.overlay("§aBlueprint enregistré : §f" + file);
        return true;
    }

    /** Deletes with an arm-then-confirm: both calls on the same entry, inside 4 s. */
    public static boolean delete(Entry e) {
        long now = System.currentTimeMillis();
        // Arms the delete when the entry differs from the armed one or over 4000 ms have passed. A
        // repeat after 3 s deletes; a repeat after 5 s only re-arms.
        if (!e.path.equals(pendingDelete) || now - pendingDeleteSince > 4000) {
            pendingDelete = e.path;
            pendingDeleteSince = now;
            ToolSlot.overlay("§eSupprimer « " + e.name + " » ? Recommencer pour confirmer");
            return false;
        }
        // The armed state is cleared before touching files, so a failed delete must be armed
        // again.
        pendingDelete = null;
        Path file = folder().resolve(e.path);
        try {
            Files.deleteIfExists(file);
            Files.deleteIfExists(thumbPath(file));
        } catch (IOException ex) {
            ToolSlot.overlay("§cSuppression impossible : " + ex.getMessage());
            return false;
        }
        // Dropping and releasing the texture keeps the deleted photo from staying registered.
        Thumb t = THUMBS.remove(e.path);
        if (t != null && t.id != null) Minecraft.getInstance().getTextureManager().release(t.id);
        list(true);
        ToolSlot.overlay("§aBlueprint supprimé : §f" + e.name);
        return true;
    }

    /** Sends a blueprint to the server library (travels as one "file": schem + png). */
    public static void share(Entry e) {
        Path file = folder().resolve(e.path);
        try {
            byte[] schem = Files.readAllBytes(file);
            Path thumb = thumbPath(file);
            byte[] png = Files.exists(thumb) ? Files.readAllBytes(thumb) : new byte[0];
            String info = e.category + "|"
                    + e.size.getX() + "×" + e.size.getY() + "×" + e.size.getZ()
                    + "|" + String.join(", ", e.tags);
            Shared.upload("blueprint", e.name, info,
                    new ByteWriter().bytes(schem).bytes(png).toByteArray());
        } catch (IOException ex) {
            ToolSlot.overlay("§cPartage impossible : " + ex.getMessage());
        }
    }

    /** Unpacks a received shared-blueprint payload into the local library (serveur/). */
    public static void importShared(String name, byte[] data) {
        try {
            ByteReader r = new ByteReader(data);
            byte[] schem = r.bytes();
            byte[] png = r.bytes();
            Path dir = folder().resolve("serveur");
            Files.createDirectories(dir);
            String base = SchematicExport.safeName(name);
            String file = base;
            // Picks the first free name: "Tour", then "Tour (2)", "Tour (3)" and so on.
            for (int i = 2; Files.exists(dir.resolve(file + ".schem")); i++) file = base + " (" + i + ")";
            Files.write(dir.resolve(file + ".schem"), schem);
            // An empty photo array writes no .png, so thumbnail(Entry) reports no photo.
            if (png.length > 0) Files.write(dir.resolve(file + ".png"), png);
            list(true); // rescans now so the new file (and its category) shows up
            ToolSlot.overlay("§aBlueprint récupéré : §fserveur/" + file);
        } catch (IOException | ProtocolException ex) {
            ToolSlot.overlay("§cBlueprint illisible : " + ex.getMessage());
        }
    }

    /** The `.png` photo path beside a `.schem` file. */
    private static Path thumbPath(Path schem) {
        String n = schem.getFileName().toString();
        // Swaps the six-character ".schem" suffix for ".png" beside the original file.
        return schem.resolveSibling(n.substring(0, n.length() - ".schem".length()) + ".png");
    }

    /** The photo texture of an entry — null when `.png` doesn't exist or is broken. */
    public static @Nullable Identifier thumbnail(Entry e) {
        Thumb known = THUMBS.get(e.path);
        long now = System.currentTimeMillis();
        if (known != null && now - known.checked < 2000) return known.id;
        Path png = thumbPath(folder().resolve(e.path));
        long modified;
        try {
            modified = Files.getLastModifiedTime(png).toMillis();
        } catch (IOException ex) {
            // -1 is cached as "no photo", so a missing file is retried only after the 2-second
            // window.
            modified = -1; // no photo
        }
        Thumb t = known;
        // An unchanged file time only renews the check time and keeps the loaded texture.
        if (t != null && t.modified == modified) {
            THUMBS.put(e.path, new Thumb(modified, now, t.id, t.texture));
            return t.id;
        }
        // Any older texture is released before a changed photo is loaded.
        if (t != null && t.id != null) Minecraft.getInstance().getTextureManager().release(t.id);
        Identifier id = null;
        DynamicTexture texture = null;
        if (modified >= 0) {
            try (InputStream in = Files.newInputStream(png)) {
                NativeImage img = NativeImage.read(in);
                id = Identifier.fromNamespaceAndPath("blockedit", "blueprint/" + (thumbIds++));
                Identifier label = id;
                texture = new DynamicTexture(label::toString, img);
                Minecraft.getInstance().getTextureManager().register(id, texture);
            } catch (IOException ex) {
                // A read failure caches a null id against that file time, so the file is not
                // re-read until it changes.
                id = null;
            }
        }
        THUMBS.put(e.path, new Thumb(modified, now, id, texture));
        return id;
    }

    /**
     * Renders the stamp blocks isometrically: painter's order via the x+y+z
     * plane sweep (back → front), top/east/south face shading, colors from
     * the block palette. Transparent background.
     */
    static NativeImage thumbnail(Stamp stamp) {
        Vec3i s = stamp.size();
        NativeImage img = new NativeImage(THUMB, THUMB, true);
        double cos = Math.cos(Math.PI / 6), sin = 0.5;
        // Isometric projection, anchor (0,0,0): u = (x-z)cos, v = (x+z)sin - y.
        double uMin = -s.getZ() * cos, uMax = s.getX() * cos;
        double vMin = -s.getY(), vMax = (s.getX() + s.getZ()) * sin;
        double scale = (THUMB - 8) / Math.max(uMax - uMin, vMax - vMin);
        double ou = (THUMB - (uMax - uMin) * scale) / 2 - uMin * scale;
        double ov = (THUMB - (vMax - vMin) * scale) / 2 - vMin * scale;

        Map<net.minecraft.world.level.block.Block, Integer> colors = new HashMap<>();
        int sum = s.getX() + s.getY() + s.getZ();
        // Draws the planes x+y+z = d in increasing order, so nearer cubes, which have a larger d,
        // paint over farther ones.
        for (int d = 0; d <= sum; d++) {
            for (int x = 0; x < s.getX(); x++) {
                for (int y = 0; y < s.getY(); y++) {
                    int z = d - x - y;
                    if (z < 0 || z >= s.getZ()) continue;
                    BlockState st = stamp.get(x, y, z);
                    if (empty(st)) continue;
                    // A face is drawn only when it lies on the boundary or its neighbour is empty;
                    // fully enclosed blocks are skipped.
                    boolean top = y + 1 >= s.getY() || empty(stamp.get(x, y + 1, z));
                    boolean east = x + 1 >= s.getX() || empty(stamp.get(x + 1, y, z));
                    boolean south = z + 1 >= s.getZ() || empty(stamp.get(x, y, z + 1));
                    if (!top && !east && !south) continue;
                    // Colours are cached per block type, so the palette search runs once per type
                    // per thumbnail.
                    int rgb = colors.computeIfAbsent(st.getBlock(), b -> color(st));
                    if (top) quad(img, new double[][]{{x, y + 1, z}, {x + 1, y + 1, z},
                            {x + 1, y + 1, z + 1}, {x, y + 1, z + 1}}, shade(rgb, 1.0), cos, sin, scale, ou, ov);
                    if (east) quad(img, new double[][]{{x + 1, y, z}, {x + 1, y + 1, z},
                            {x + 1, y + 1, z + 1}, {x + 1, y, z + 1}}, shade(rgb, 0.78), cos, sin, scale, ou, ov);
                    if (south) quad(img, new double[][]{{x, y, z + 1}, {x + 1, y, z + 1},
                            {x + 1, y + 1, z + 1}, {x, y + 1, z + 1}}, shade(rgb, 0.62), cos, sin, scale, ou, ov);
                }
            }
        }
        return img;
    }

    private static boolean empty(@Nullable BlockState st) {
        return st == null || st.isAir();
    }

    /** A block's flat color: the palette one when available, else the map color. */
    private static int color(BlockState st) {
        for (fr.jalronor.blockedit.client.context.BlockColors.Entry e
                : fr.jalronor.blockedit.client.context.BlockColors.all()) {
            if (e.block() == st.getBlock()) return e.rgb();
        }
        return st.getMapColor(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                net.minecraft.core.BlockPos.ZERO).col;
    }

    /**
     * Scales each channel by f and forces full alpha: 0x80C040 at 0.5 gives 0xFF406020.
     */
    private static int shade(int rgb, double f) {
        int r = (int) (((rgb >> 16) & 0xFF) * f);
        int g = (int) (((rgb >> 8) & 0xFF) * f);
        int b = (int) ((rgb & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Fills a convex quad given its 3D corners (ordered around the face). */
    private static void quad(NativeImage img, double[][] corners, int argb,
                             double cos, double sin, double scale, double ou, double ov) {
        double[] u = new double[4], v = new double[4];
        for (int i = 0; i < 4; i++) {
            u[i] = ou + (corners[i][0] - corners[i][2]) * cos * scale;
            v[i] = ov + ((corners[i][0] + corners[i][2]) * sin - corners[i][1]) * scale;
        }
        int x0 = Math.max(0, (int) Math.floor(min(u[0], u[1], u[2], u[3])));
        int x1 = Math.min(THUMB - 1, (int) Math.ceil(max(u[0], u[1], u[2], u[3])));
        int y0 = Math.max(0, (int) Math.floor(min(v[0], v[1], v[2], v[3])));
        int y1 = Math.min(THUMB - 1, (int) Math.ceil(max(v[0], v[1], v[2], v[3])));
        for (int py = y0; py <= y1; py++) {
            for (int px = x0; px <= x1; px++) {
                // All edge functions same sign (either winding) → inside.
                double cx = px + 0.5, cy = py + 0.5;
                boolean pos = false, neg = false;
                for (int i = 0; i < 4; i++) {
                    // & 3 wraps the last corner back to the first, closing the quad.
                    int j = (i + 1) & 3;
                    double e = (u[j] - u[i]) * (cy - v[i]) - (v[j] - v[i]) * (cx - u[i]);
                    if (e > 1e-9) pos = true;
                    if (e < -1e-9) neg = true;
                }
                // A pixel is inside when no edge value is strictly positive or none is strictly
                // negative. This works for either winding, and the 1e-9 tolerance counts pixels on
                // an edge as inside.
                if (!pos || !neg) img.setPixel(px, py, argb);
            }
        }
    }

    private static double min(double a, double b, double c, double d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    private static double max(double a, double b, double c, double d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    private Blueprints() {}

    /**
     * modified is -1 when there is no photo, and checked is the time of the last disk check.
     */
    private record Thumb(long modified, long checked, @Nullable Identifier id, @Nullable DynamicTexture texture) {}
}
