package fr.jalronor.blockedit.client.annotate;

import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.NativeImage;

import fr.jalronor.blockedit.BlockEdit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Images de référence : les fichiers {@code .png} du dossier
 * {@code blockedit/images}, chargés et convertis en texture à la demande (et
 * rechargés quand le fichier change sur le disque).
 */
public final class ImageLibrary {
    /** Une image chargée : texture GPU, plus ses dimensions d'origine. */
    public record Image(Identifier id, int width, int height) {}

    /**
     * Cache entry: modified is the file's time in ms, or -1 if it could not be read; checked is
     * when that time was last compared; image is null when loading failed.
     */
    private record Loaded(long modified, long checked, @Nullable Image image) {}

    private static final Map<String, Loaded> LOADED = new HashMap<>();
    private static List<String> names = List.of();
    private static long listedAt;
    /**
     * Texture id counter, never reused, so a reloaded file gets a new id while its old texture is
     * released.
     */
    private static int ids;

    private ImageLibrary() {}

    public static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("blockedit").resolve("images");
    }

    /** Noms des {@code .png} du dossier, rescannés au plus toutes les deux secondes. */
    public static List<String> list(boolean force) {
        long now = System.currentTimeMillis();
        // Within 2000 ms of the last scan, the previous list is returned even if the folder has
        // changed since.
        if (!force && now - listedAt < 2000) return names;
        listedAt = now;
        Path dir = folder();
        List<String> found = new ArrayList<>();
        try {
            // Creating the folder first means a missing folder gives an empty list instead of a
            // warning.
            Files.createDirectories(dir);
            try (Stream<Path> files = Files.list(dir)) {
                files.filter(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                        .forEach(f -> found.add(f.getFileName().toString()));
            }
        } catch (IOException e) {
            BlockEdit.LOGGER.warn("Dossier d'images illisible : {}", e.getMessage());
        }
        // Case-insensitive, so "b.png" and "A.png" list as A, b.
        found.sort(String.CASE_INSENSITIVE_ORDER);
        names = List.copyOf(found);
        return names;
    }

    /**
     * L'image {@code name}, chargée si besoin. La date de modification du
     * fichier est revérifiée au plus une fois par seconde ; si elle a changé,
     * l'ancienne texture est libérée et le fichier relu.
     */
    public static @Nullable Image get(String name) {
        if (name.isEmpty()) return null;
        long now = System.currentTimeMillis();
        Loaded known = LOADED.get(name);
        // Within one second of the last check, the cached result is returned, including a cached
        // null.
        if (known != null && now - known.checked < 1000) return known.image;
        Path file = folder().resolve(name);
        long modified;
        try {
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            // A missing file gets -1; while it stays missing, the equality check below keeps the
            // null entry without retrying.
            modified = -1;
        }
        if (known != null && known.modified == modified) {
            LOADED.put(name, new Loaded(modified, now, known.image));
            return known.image;
        }
        // The old texture is released before reloading so a changed file does not leave its
        // previous texture registered.
        if (known != null && known.image != null)
            Minecraft.getInstance().getTextureManager().release(known.image.id);
        Image image = null;
        if (modified >= 0) {
            try (InputStream in = Files.newInputStream(file)) {
                NativeImage img = NativeImage.read(in);
                Identifier id = Identifier.fromNamespaceAndPath("blockedit", "image/" + ids++);
                image = new Image(id, img.getWidth(), img.getHeight());
                Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, img));
            } catch (IOException e) {
                BlockEdit.LOGGER.warn("Image illisible {} : {}", name, e.getMessage());
            }
        }
        // Failures are cached too, so a bad file is read again only when its modification time
        // changes.
        LOADED.put(name, new Loaded(modified, now, image));
        return image;
    }

    /** Dossier ouvert dans l'explorateur (créé au besoin par le rescan). */
    public static void openFolder() {
        list(true);
        Blaze3D.openPath(folder());
    }
}
