/*
 * Keeps a per-world list of saved player positions and camera angles in memory, mirrored to a JSON
 * file whose path comes from WorldFiles.file("views"). The public methods that read or add first
 * call sync, which reloads the list when the client level changes and resolves to a different
 * file. The methods that change the list then call save, which rewrites the whole file. If the
 * file cannot be parsed, unreadable blocks every save, so the file on disk stays as it was and
 * edits live only in memory. Views can also be turned to and from a space-separated text form for
 * sharing, and replayed by teleporting through the backend.
 */
package fr.jalronor.blockedit.client.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.share.Shared;
import fr.jalronor.blockedit.protocol.Messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Vues enregistrées (position et caméra) du monde courant, rejouables par
 * téléportation. Un fichier par monde.
 */
public final class Views {

    private Views() {}

    public record View(String name, String dimension, double x, double y, double z, float yaw, float pitch) {

        View named(String n) {
            return new View(n, dimension, x, y, z, yaw, pitch);
        }

        /** Dimension lisible (sans le préfixe « minecraft: »). */
        public String shortDimension() {
            // "minecraft:" is 10 characters, so substring(10) drops exactly that prefix:
            // "minecraft:the_nether" gives "the_nether", while dimensions in other namespaces are
            // returned whole.
            return dimension.startsWith("minecraft:") ? dimension.substring(10) : dimension;
        }
    }

    public static final int NAME_MAX = 40;

    /**
     * Holds the views of the file in `file`, in display order; move changes that order and save
     * writes it as is.
     */
    private static final List<View> list = new ArrayList<>();
    /**
     * The level last seen by sync, compared by identity, so any new level object triggers a fresh
     * path check even within the same world.
     */
    private static @Nullable ClientLevel loadedLevel;
    private static @Nullable Path file;
    /** The current file could not be read; nothing is saved over it, so changes stay in memory. */
    private static boolean unreadable;

    public static List<View> list() {
        sync();
        return Collections.unmodifiableList(list);
    }

    /** Enregistre la position actuelle du joueur. */
    public static void addCurrent(String name) {
        sync();
        LocalPlayer p = Minecraft.getInstance().player;
        // With no player, or no world file (neither single-player nor server), nothing is added.
        if (p == null || file == null) return;
        // A blank name gets a default numbered from the new list length: with 3 views, the next
        // one is "Vue 4", whatever names already exist.
        String n = name.isBlank() ? "Vue " + (list.size() + 1) : name.strip();
        list.add(new View(n, p.level().dimension().identifier().toString(),
                p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()));
        save();
    }

    public static void rename(int i, String name) {
        if (i < 0 || i >= list.size() || name.isBlank()) return;
        list.set(i, list.get(i).named(name.strip()));
        save();
    }

    public static void remove(int i) {
        if (i < 0 || i >= list.size()) return;
        list.remove(i);
        save();
    }

    public static void move(int i, int delta) {
        int j = i + delta;
        // Both indices must lie inside the list: moving the first entry with delta -1 gives j =
        // -1, and nothing happens.
        if (i < 0 || i >= list.size() || j < 0 || j >= list.size()) return;
        Collections.swap(list, i, j);
        save();
    }

    /**
     * Partage la vue : info « dimension x y z yaw pitch ».
     */
    public static void share(View v) {
        String info = v.dimension + " " + v.x + " " + v.y + " " + v.z + " " + v.yaw + " " + v.pitch;
        Shared.upload("view", v.name, info, info.getBytes(StandardCharsets.UTF_8));
    }

    /** Décode une entrée « vue » partagée en vue locale, ou null si invalide. */
    public static @Nullable View fromShared(Messages.SharedEntry e) {
        // Expects exactly the six space-separated fields in the order share writes them; any other
        // count, or a field that is not a number, yields null.
        String[] p = e.info().split(" ");
        if (p.length != 6) return null;
        try {
            return new View(e.name(), p[0],
                    Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]),
                    Float.parseFloat(p[4]), Float.parseFloat(p[5]));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Ajoute une copie d'une vue (partagée). */
    public static void addCopy(View v) {
        sync();
        if (file == null) return;
        list.add(v);
        save();
    }

    /** Téléporte le joueur sur la vue. */
    public static void go(View v) {
        Backends.get().teleport(v.dimension, v.x, v.y, v.z, v.yaw, v.pitch);
    }

    // =====================================================================
    // PERSISTANCE
    // =====================================================================

    private static void sync() {
        ClientLevel cl = Minecraft.getInstance().level;
        if (cl == loadedLevel) return;
        // No level means no file; otherwise the path is derived from the single-player save folder
        // or the server address.
        Path next = cl == null ? null : WorldFiles.file("views");
        loadedLevel = cl;
        // A new level that resolves to the same path keeps the current list and skips reloading.
        if (Objects.equals(next, file)) return;
        file = next;
        list.clear();
        if (file != null) load(file);
    }

    private static void load(Path path) {
        // Reset on every load so that an earlier unreadable file does not block saves to this one.
        unreadable = false;
        // A missing file just means an empty list, which the first save will create.
        if (!Files.exists(path)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                list.add(new View(
                        o.get("name").getAsString(), o.get("dimension").getAsString(),
                        o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(),
                        o.get("yaw").getAsFloat(), o.get("pitch").getAsFloat()));
            }
        } catch (IOException | RuntimeException e) {
            // Any read error or malformed entry (missing key, wrong type) stops the loop. Entries
            // already added stay in the list, but the flag blocks every later save.
            BlockEdit.LOGGER.warn("Vues illisibles ({}) : {}", path.getFileName(), e.getMessage());
            unreadable = true;
        }
    }

    private static void save() {
        if (file == null || unreadable) return;
        JsonArray arr = new JsonArray();
        for (View v : list) {
            JsonObject o = new JsonObject();
            o.addProperty("name", v.name);
            o.addProperty("dimension", v.dimension);
            // Coordinates are rounded to three decimals and angles to one: x = 12.34567 becomes
            // 12346 / 1000.0 = 12.346, and yaw 91.27 becomes 913 / 10 = 91.3. The views in memory
            // keep full precision until the next reload.
            o.addProperty("x", Math.round(v.x * 1000) / 1000.0);
            o.addProperty("y", Math.round(v.y * 1000) / 1000.0);
            o.addProperty("z", Math.round(v.z * 1000) / 1000.0);
            o.addProperty("yaw", Math.round(v.yaw * 10) / 10f);
            o.addProperty("pitch", Math.round(v.pitch * 10) / 10f);
            arr.add(o);
        }
        try {
            // Creates the folder on the first save; a write failure is only logged, and the list
            // stays in memory.
            Files.createDirectories(file.getParent());
            Files.writeString(file, arr.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BlockEdit.LOGGER.warn("Vues non sauvegardées : {}", e.getMessage());
        }
    }
}
