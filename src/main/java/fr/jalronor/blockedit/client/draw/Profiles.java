/*
 * Stores drawing profiles as text files in the game directory, each a grid of block states with
 * one anchor cell. Reading parses a header line and then "x y state" lines through Profile.set,
 * and saving writes the same layout back before storing a copy in the cache and forcing a new
 * folder listing. The cache map, the name list and its timestamp are static state shared by get,
 * save, delete, list and freeName. get keeps whatever read returned, including null, until save or
 * delete replaces or removes that entry.
 */
package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.BlockEdit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Stockage des profils de dessin (blockedit/profiles/X.profile).
 *
 * Format : une ligne "largeur hauteur ancreX ancreY", puis une ligne
 * "x y état" par case non vide.
 *
 * Cache en mémoire : une écriture du jeu met le cache à jour.
 */
public final class Profiles {
    /**
     * Upper bound on width and height, applied by resize and read; a 64×64 grid holds 4096 cells.
     */
    public static final int SIZE_MAX = 64;
    private static final String EXT = ".profile";

    /**
     * Mutable grid stored row-major in one array, with cell (x, y) at index y * width + x; the
     * constructor and resize keep cells.length equal to width * height.
     */
    public static final class Profile {
        public String name;
        public int width;
        public int height;
        public int anchorX;
        public int anchorY;
        /** Ligne par ligne (y), colonne par colonne (x) ; null = case vide. */
        public @Nullable BlockState[] cells;

        public Profile(String name, int width, int height) {
            this.name = name;
            this.width = width;
            this.height = height;
            // anchorY keeps its default of zero, the top row.
            this.anchorX = width / 2; // ancre centrée par défaut
            this.cells = new BlockState[width * height];
        }

        public @Nullable BlockState get(int x, int y) {
            // Out-of-range coordinates return null, the same value as an empty cell, so callers
            // can probe neighbours without their own bounds checks.
            return x < 0 || y < 0 || x >= width || y >= height ? null : cells[y * width + x];
        }

        public void set(int x, int y, @Nullable BlockState state) {
            if (x >= 0 && y >= 0 && x < width && y < height) {
                // Air is stored as null, so blocks() and save never count or write air cells;
                // writes outside the grid are dropped without error.
                cells[y * width + x] = state == null || state.isAir() ? null : state;
            }
        }

        /** Redimensionne en gardant le coin haut-gauche ; l'ancre est ramenée dans les bornes. */
        public void resize(int w, int h) {
            // Sizes are forced into 1..SIZE_MAX, e.g. resize(0, 100) gives a 1×64 grid.
            w = Math.clamp(w, 1, SIZE_MAX);
            h = Math.clamp(h, 1, SIZE_MAX);
            BlockState[] next = new BlockState[w * h];
            // Copies the overlap of the old and new sizes at the same (x, y). For example, going
            // from 4×3 to 2×5 keeps columns 0-1 of rows 0-2, and rows 3-4 start empty.
            for (int y = 0; y < Math.min(h, height); y++) {
                for (int x = 0; x < Math.min(w, width); x++) {
                    next[y * w + x] = cells[y * width + x];
                }
            }

            width = w;
            height = h;
            cells = next;
            // Clamping after width and height change keeps the anchor on a real cell, e.g. anchorX
            // 7 becomes 1 when the width drops to 2.
            anchorX = Math.clamp(anchorX, 0, w - 1);
            anchorY = Math.clamp(anchorY, 0, h - 1);
        }

        public Profile copy(String newName) {
            Profile p = new Profile(newName, width, height);
            p.anchorX = anchorX;
            p.anchorY = anchorY;
            // The cloned array gives the copy its own cells, so later set calls on either profile
            // do not reach the other; the BlockState elements themselves are shared.
            p.cells = cells.clone();
            return p;
        }

        public int blocks() {
            int n = 0;
            for (BlockState s : cells) {
                if (s != null) n++;
            }

            return n;
        }
    }

    /** Cache par nom (profils lus ou enregistrés). */
    private static final Map<String, Profile> CACHE = new HashMap<>();
    /**
     * Last folder listing and the time in milliseconds when it was taken.
     */
    private static List<String> names = List.of();
    private static long listed;

    private Profiles() {
    }

    public static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("blockedit").resolve("profiles");
    }

    /** Noms triés (sans extension), rafraîchis toutes les 2 s. */
    public static List<String> list(boolean force) {
        long now = System.currentTimeMillis();
        // The folder is read again only when forced or when 2000 ms have passed since the last
        // listing; otherwise the previous list is returned.
        if (force || now - listed >= 2000) {
            listed = now;
            try {
                // Creating the folder first keeps Files.list from failing on first use.
                Files.createDirectories(folder());
                try (Stream<Path> files = Files.list(folder())) {
                    names = files
                            .map(p -> p.getFileName().toString())
                            .filter(n -> n.endsWith(EXT))
                            .map(n -> n.substring(0, n.length() - EXT.length()))
                            .sorted(String.CASE_INSENSITIVE_ORDER)
                            .toList();
                }
            } catch (IOException e) {
                // On an I/O failure the list stays empty until the next refresh.
                names = List.of();
            }
        }

        return names;
    }

    public static @Nullable Profile get(String name) {
        // containsKey rather than a null check, so a missing or unreadable profile that was cached
        // as null is not read from disk again.
        if (CACHE.containsKey(name)) {
            return CACHE.get(name);
        }

        Profile p = read(name);
        CACHE.put(name, p);
        return p;
    }

    private static @Nullable Profile read(String name) {
        Path file = folder().resolve(name + EXT);
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            if (lines.isEmpty()) {
                return null;
            }

            // A header with fewer than two fields or non-numeric values throws a RuntimeException,
            // which the outer catch turns into a null result for the whole profile.
            String[] head = lines.getFirst().trim().split("\\s+");
            Profile p = new Profile(name, Math.clamp(Integer.parseInt(head[0]), 1, SIZE_MAX),
                    Math.clamp(Integer.parseInt(head[1]), 1, SIZE_MAX));

            // Anchor fields are optional: a two-field header keeps the constructor defaults, and
            // given anchors are clamped into the grid.
            if (head.length >= 4) {
                p.anchorX = Math.clamp(Integer.parseInt(head[2]), 0, p.width - 1);
                p.anchorY = Math.clamp(Integer.parseInt(head[3]), 0, p.height - 1);
            }

            for (String line : lines.subList(1, lines.size())) {
                // The limit of 3 keeps the block-state text whole even if it holds spaces; blank
                // lines and lines with fewer than three fields are skipped.
                String[] t = line.trim().split("\\s+", 3);
                if (t.length < 3) continue;
                // A bad coordinate or unknown block state drops only that line, and set ignores
                // coordinates outside the grid.
                try {
                    p.set(Integer.parseInt(t[0]), Integer.parseInt(t[1]),
                            BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, t[2], false).blockState());
                } catch (Exception ignored) {
                }
            }

            return p;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static boolean save(Profile p) {
        // Characters not allowed in file names are replaced, and the result is written back into
        // the profile so its name matches the file; a name that is empty after cleaning is
        // refused.
        String name = clean(p.name);
        if (name.isEmpty()) return false;
        p.name = name;

        List<String> lines = new ArrayList<>();
        // Header first, then one line per non-empty cell in row order: the same layout read
        // parses.
        lines.add(p.width + " " + p.height + " " + p.anchorX + " " + p.anchorY);
        for (int y = 0; y < p.height; y++) {
            for (int x = 0; x < p.width; x++) {
                BlockState s = p.get(x, y);
                if (s != null) lines.add(x + " " + y + " " + BlockStateParser.serialize(s));
            }
        }

        try {
            Files.createDirectories(folder());
            Files.write(folder().resolve(name + EXT), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            BlockEdit.LOGGER.warn("Profil {} : {}", name, e.toString());
            return false;
        }

        // The cache holds a copy, so later in-memory edits to p do not change what get returns
        // until the next save.
        CACHE.put(name, p.copy(name));
        // A forced listing makes the new name visible at once.
        list(true);
        return true;
    }

    public static void delete(String name) {
        try {
            // A missing file is not an error, and other I/O errors are ignored; the cache entry
            // and listing are refreshed either way.
            Files.deleteIfExists(folder().resolve(clean(name) + EXT));
        } catch (IOException ignored) {
        }

        CACHE.remove(name);
        list(true);
    }

    /** "Base" ou "Base 2", "Base 3", libre dans le dossier. */
    public static String freeName(String base) {
        // A forced listing makes names saved a moment ago count as taken.
        List<String> existing = list(true);
        String name = clean(base);

        // Tries the cleaned base first, then "base 2", "base 3" and so on, comparing without case.
        // With "Base" and "base 2" on disk, "Base" and "Base 2" both match, so "Base 3" is
        // returned. If every name up to 998 is taken, "Base 999" is returned unchecked.
        for (int i = 2; i < 1000; i++) {
            String candidate = name;
            if (existing.stream().noneMatch(n -> n.equalsIgnoreCase(candidate))) {
                return candidate;
            }
            name = clean(base) + " " + i;
        }

        return name;
    }

    public static String clean(String name) {
        // Backslash, slash, colon, star, question mark, double quote, angle brackets and pipe
        // become underscores, then surrounding whitespace is removed; e.g. " a/b " becomes "a_b".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").strip();
    }
}
