package fr.jalronor.blockedit.client.brush;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Les images PNG déposées dans {@code blockedit/heightmaps/} du dossier de
 * jeu : des cartes de hauteur. Chargées en niveaux de gris, gardées en mémoire
 * tant que le fichier ne change pas sur le disque.
 */
public final class Heightmaps {

    private record Cached(long modified, int width, int height, float @Nullable [] gray) {
    }

    private static final Map<String, Cached> CACHE = new HashMap<>();
    private static List<String> names = List.of();
    private static long listed;

    private Heightmaps() {
    }

    /** Le dossier des cartes de hauteur. */
    public static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("blockedit").resolve("heightmaps");
    }

    /**
     * Les noms (triés) des fichiers PNG du dossier. Le dossier n'est relu
     * qu'au plus toutes les deux secondes, sauf si {@code force}.
     */
    public static List<String> list(boolean force) {
        long now = System.currentTimeMillis();
        // Without force, calls within 2000 ms of the last listing return the same list.
        if (!force && now - listed < 2000) {
            return names;
        }
        listed = now;
        Path dir = folder();
        try {
            // The folder is created so it exists for the player to fill. Any I/O failure yields an
            // empty list.
            Files.createDirectories(dir);
            try (Stream<Path> files = Files.list(dir)) {
                names = files.map(p -> p.getFileName().toString())
                        .filter(n -> n.toLowerCase().endsWith(".png"))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .toList();
            }
        } catch (IOException e) {
            names = List.of();
        }
        return names;
    }

    /**
     * La hauteur lue au point relatif (u, v), chaque axe ramené dans [0, 1],
     * interpolée entre pixels. Négative quand la carte est introuvable ou
     * illisible.
     */
    public static double sample(String name, double u, double v) {
        Cached c = load(name);
        if (c == null || c.gray == null) {
            // Valid heights lie in [0, 1], so a negative value can only mean the map is
            // unavailable.
            return -1.0;
        }
        // For example, with a width of 256 and u = 0.5: fx = 127.5, x0 = 127, x1 = 128, and tx =
        // 0.5.
        double fx = Math.clamp(u, 0.0, 1.0) * (c.width - 1);
        double fy = Math.clamp(v, 0.0, 1.0) * (c.height - 1);
        int x0 = (int) fx;
        int y0 = (int) fy;
        // At u = 1, x0 is already the last column, so x1 stays on it.
        int x1 = Math.min(x0 + 1, c.width - 1);
        int y1 = Math.min(y0 + 1, c.height - 1);
        double tx = fx - x0;
        double ty = fy - y0;
        double top = c.gray[y0 * c.width + x0] * (1 - tx) + c.gray[y0 * c.width + x1] * tx;
        double bottom = c.gray[y1 * c.width + x0] * (1 - tx) + c.gray[y1 * c.width + x1] * tx;
        return top * (1 - ty) + bottom * ty;
    }

    private static @Nullable Cached load(String name) {
        Path file = folder().resolve(name);
        long modified;
        try {
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return null;
        }
        Cached cached = CACHE.get(name);
        if (cached != null && cached.modified == modified) {
            return cached;
        }
        // Even an unreadable image is cached under its modification time, so it is not decoded
        // again until the file changes.
        cached = new Cached(modified, 0, 0, null);
        try {
            BufferedImage img = ImageIO.read(file.toFile());
            if (img != null) {
                int w = img.getWidth();
                int h = img.getHeight();
                float[] gray = new float[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int argb = img.getRGB(x, y);
                        // The luminance weights give 0 for black and 1 for white.
                        double lum = (0.299 * ((argb >> 16) & 0xFF) + 0.587 * ((argb >> 8) & 0xFF)
                                + 0.114 * (argb & 0xFF)) / 255.0;
                        // La transparence abaisse la hauteur.
                        gray[y * w + x] = (float) (lum * (argb >>> 24) / 255.0);
                    }
                }
                cached = new Cached(modified, w, h, gray);
            }
        } catch (IOException ignored) {
            // Image illisible : l'entrée vide reste en cache jusqu'à la
            // prochaine modification du fichier.
        }
        CACHE.put(name, cached);
        return cached;
    }
}
