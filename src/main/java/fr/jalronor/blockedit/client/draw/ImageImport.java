package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.clipboard.Placement;
import fr.jalronor.blockedit.client.editor.EditorPalette;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Configuration et conversion des images de son dossier.
 *
 * <p>Trois rendus selon {@link #mode} : la grille {@linkplain ImageConverter pixel
 * art} au sol ({@link Mode#FLOOR}), la même grille au mur vertical
 * ({@link Mode#WALL}), ou le {@linkplain MapArtPlacement map art} sur cartes
 * ({@link Mode#MAP}), annulé dès qu'on quitte ce mode.
 *
 * <p>La conversion (décodage, rééchantillonnage, quantification) tourne dans un
 * thread daemon ; le résultat pixel art remplace le presse-papiers.
 */
public final class ImageImport {

    /** Côté maximal d'une bande pixel art, en blocs. */
    public static final int SIDE_MAX = 1024;

    /** Nombre maximal de cartes par côté du map art. */
    public static final int MAPS_MAX = 8;

    /** Côté d'une carte, en pixels. */
    public static final int MAP_SIZE = 128;

    /**
     * svg and webp go to their own decoders in image(). The rest go through ImageIO, and a null
     * result from it is reported as an unrecognised format.
     */
    private static final Set<String> EXTENSIONS = Set.of(
            "png", "jpg", "jpeg", "bmp", "gif", "tif", "tiff", "svg", "webp");

    /** Destination de la conversion. */
    public enum Mode {
        /** Blocs pleins sur une bande au sol. */
        FLOOR("Pixel art au sol"),
        /** Blocs pleins sur une bande levée en mur vertical. */
        WALL("Pixel art au mur"),
        /** Cartes sur cadres. */
        MAP("Map art (cartes sur cadres)");

        public final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    /**
     * These settings are read and written on the client thread. launch and launchMap copy what the
     * worker needs before starting it.
     */
    public static Mode mode = Mode.FLOOR;
    /** Largeur de la bande pixel art, en blocs. */
    public static int width = 64;
    /** Conserver les proportions d'après les dimensions du fichier. */
    public static boolean linked = true;
    /** Hauteur de la bande, en mode non lié. */
    private static int freeHeight = 64;
    /** Cartes en largeur et en hauteur du map art. */
    public static int mapsX = 1;
    public static int mapsY = 1;
    /** Support du map art posé. */
    public static MapArtPlacement.Support support = MapArtPlacement.Support.WALL;
    /**
     * Conserver le ratio pour le map art : l'image garde ses proportions au
     * lieu d'être étirée sur les cartes (quitte à laisser des zones transparentes).
     */
    public static boolean keepRatio = true;
    /** Coin d'ancrage du map art. */
    public static MapArtPlacement.Anchor anchor = MapArtPlacement.Anchor.TOP_LEFT;
    /** Tramage Floyd–Steinberg. */
    public static boolean dither;

    /** Fichier posé en map art, pour le resynchroniser après un changement de
     *  réglage. */
    private static @Nullable String mapFile;

    /**
     * Set to false only through mc.execute on completion. It is volatile so busy() sees the latest
     * value.
     */
    private static volatile boolean busy;
    /**
     * Dernière image posée en direct par l'import : si la sélection a changé
     * depuis (outil dessin, autre pipe), ne plus y toucher.
     */
    private static BlockState @Nullable [] liveStates;
    private static String liveFile;
    /** Clé des réglages de la dernière conversion terminée. */
    private static int appliedKey;

    private static @Nullable BufferedImage image;
    private static @Nullable Path imagePath;
    private static long imageModified;
    private static @Nullable String sizeFile;
    private static int @Nullable [] imageSize;
    private static volatile boolean sizeLoading;

    private static List<String> names = List.of();
    private static long listed;

    private ImageImport() {
    }

    /** Dossier des images. */
    public static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("blockedit").resolve("images");
    }

    /**
     * Images du dossier au format reconnu, triées ; la liste est réutilisée
     * pendant deux secondes sauf si {@code force}.
     */
    public static List<String> list(boolean force) {
        long now = System.currentTimeMillis();
        // Within two seconds the previous list is returned unless forced. An unreadable folder
        // gives an empty list.
        if (!force && now - listed < 2_000) {
            return names;
        }
        listed = now;
        try {
            Files.createDirectories(folder());
            try (Stream<Path> files = Files.list(folder())) {
                names = files
                        .map(p -> p.getFileName().toString())
                        .filter(ImageImport::supported)
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .toList();
            }
        } catch (IOException e) {
            names = List.of();
        }
        return names;
    }

    private static boolean supported(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 rejects names such as ".png" that consist only of an extension.
        return dot > 0 && EXTENSIONS.contains(
                name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** Une conversion est en cours. */
    public static boolean busy() {
        return busy;
    }

    /**
     * Dimensions en pixels du fichier, lues en arrière-plan ; {@code null} tant
     * qu'elles ne sont pas connues.
     */
    public static int @Nullable [] imageSize(String file) {
        // Holds the result of a finished read, including null after a failed read, so that file is
        // not read again while it stays sizeFile.
        if (file.equals(sizeFile)) {
            return imageSize;
        }
        // Only one read runs at a time. A request for another file meanwhile returns null and is
        // retried by the next call.
        if (!sizeLoading) {
            sizeLoading = true;
            Path path = folder().resolve(file);
            Thread t = new Thread(() -> {
                int[] size;
                try {
                    BufferedImage img = image(path);
                    size = new int[]{img.getWidth(), img.getHeight()};
                } catch (IOException | RuntimeException e) {
                    size = null;
                }
                int[] result = size;
                // Both fields are set on the client thread, so callers on that thread never see a
                // mismatched file and size.
                Minecraft.getInstance().execute(() -> {
                    sizeFile = file;
                    imageSize = result;
                    sizeLoading = false;
                });
            }, "BlockEdit image");
            // A daemon thread, so a pending read does not keep the JVM from exiting.
            t.setDaemon(true);
            t.start();
        }
        return null;
    }

    /**
     * Dimensions de la bande selon les réglages : largeur des réglages, hauteur
     * liée aux proportions ou librement réglée. {@code null} tant que les
     * dimensions du fichier ne sont pas lues.
     */
    public static int @Nullable [] dims(String file) {
        if (mode == Mode.MAP) {
            return new int[]{mapsX * MAP_SIZE, mapsY * MAP_SIZE};
        }
        int[] px = imageSize(file);
        if (px == null) {
            return null;
        }
        // Example: width 64 and a 200×100 file give round(64 × 100 / 200) = 32.
        int h = linked
                ? Math.clamp(Math.round(
                (float) width * px[1] / px[0]), 1, SIDE_MAX)
                : freeHeight;
        return new int[]{width, h};
    }

    /**
     * Règle la hauteur de la bande : libre, ou via la largeur quand les
     * proportions sont liées ({@link #linked}).
     */
    public static void setHeight(String file, int h) {
        h = Math.clamp(h, 1, SIDE_MAX);
        int[] px = imageSize(file);
        if (linked && px != null) {
            int w = Math.clamp(Math.round((float) h * px[0] / px[1]),
                    1, SIDE_MAX);
            int[] d = dims(file);
            // Garantit que le geste soit perceptible malgré l'arrondi.
            if (w == width && d != null && h != d[1]) {
                w += h > d[1] ? 1 : -1;
            }
            width = Math.clamp(w, 1, SIDE_MAX);
        } else {
            freeHeight = h;
        }
    }

    /** Lie ou délie les proportions de la bande pixel art. */
    public static void toggleLinked(String file) {
        // Read before flipping, so it is still the linked height.
        int[] d = dims(file);
        linked = !linked;
        if (!linked && d != null) {
            // Déliée : la hauteur courante devient le point de départ modifiable.
            freeHeight = d[1];
        }
    }

    /**
     * Lance la conversion puis {@code then} sur le thread client, sauf si une
     * conversion est déjà en cours.
     */
    public static void start(String file, Runnable then) {
        if (busy) {
            ToolSlot.overlay("§eConversion déjà en cours…");
            return;
        }
        launch(file, then);
    }

    /** L'image est posée en presse-papiers courant (pixel art) et suit la palette. */
    public static boolean live() {
        // This compares identity, not content: the clipboard must still hold the exact array this
        // import installed.
        return liveStates != null && Clipboard.states() == liveStates
                && Placement.isActive();
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> tick());
    }

    /**
     * Resynchronise tout seul : l'image live suit la palette et les réglages (si
     * le presse-papiers est encore le sien), le map art suit ses réglages. Une
     * seule conversion à la fois.
     */
    private static void tick() {
        // Dropped first, so a resync never overwrites a clipboard set by another tool.
        if (liveStates != null && !live()) {
            liveStates = null;
        }
        if (MapArtPlacement.active() && mode != Mode.MAP) {
            MapArtPlacement.cancel();
        }
        if (!MapArtPlacement.active()) {
            mapFile = null;
        }
        // appliedKey is set after a failure too, so a failing file is not retried every tick, only
        // after a setting changes.
        if (busy || key() == appliedKey) {
            return;
        }
        if (liveStates != null) {
            launch(liveFile, null);
        } else if (mapFile != null) {
            launch(mapFile, null);
        }
    }

    /** Empreinte des réglages (et de la palette en pixel art) d'une conversion. */
    private static int key() {
        EditorPalette.Group g = ObjImport.group();
        if (mode == Mode.MAP) {
            return Objects.hash(mode, mapsX, mapsY, support, keepRatio, dither);
        }
        // freeHeight counts only when unlinked, so editing it while linked triggers no rerun. The
        // palette is included so a palette change resynchronises live pixel art.
        return Objects.hash(mode, width, linked, linked ? 0 : freeHeight,
                dither, ObjImport.paletteGroup,
                g != null ? g.blocks : ObjImport.palette());
    }

    /**
     * Conversion de {@code file} dans le mode courant. {@code then} non nul =
     * résultat installé dans le presse-papiers puis {@code then} exécuté (action
     * explicite) ; nul = resynchronisation silencieuse.
     */
    private static void launch(String file, @Nullable Runnable then) {
        Path path = folder().resolve(file);
        if (!Files.isRegularFile(path)) {
            ToolSlot.overlay("§cFichier introuvable : " + file);
            liveStates = null;
            appliedKey = key();
            return;
        }
        // The key and settings are captured here, before the thread runs. A change made during the
        // conversion yields a new key and another run on a later tick.
        int key = key();
        Mode m = mode;
        if (m == Mode.MAP) {
            launchMap(file, path, key, then != null);
            return;
        }
        int[] d = dims(file);
        int w = width;
        boolean dith = dither;
        List<ImageConverter.Candidate> candidates =
                ImageConverter.pixelArt(ObjImport.paletteEntries());
        busy = true;
        if (then != null) {
            ToolSlot.overlay("§7Conversion de " + file + "…");
        }
        Minecraft mc = Minecraft.getInstance();
        Thread thread = new Thread(() -> {
            try {
                BufferedImage img = image(path);
                // When the size was not known yet, the height is derived from the decoded image
                // the same way dims does.
                int[] size = d != null ? d
                        : new int[]{w, Math.clamp(Math.round(
                        (float) w * img.getHeight() / img.getWidth()),
                        1, SIDE_MAX)};
                ImageConverter.Result r = ImageConverter.run(img,
                        new ImageConverter.Settings(
                                m, size[0], size[1], dith, candidates));
                mc.execute(() -> {
                    busy = false;
                    appliedKey = key;
                    // A silent resync whose image is no longer live is dropped, because another
                    // clipboard has taken its place meanwhile.
                    if (then == null && !live()) {
                        return;
                    }
                    // An empty result leaves the clipboard untouched.
                    if (r.blocks() == 0) {
                        ToolSlot.overlay("§cAucun bloc produit (image transparente ?).");
                        return;
                    }
                    // Captured before set so Placement can adjust the placed content from the
                    // previous size and origin.
                    Vec3i oldSize = Clipboard.isEmpty() ? null : Clipboard.size();
                    Clipboard.Origin oldOrigin = Clipboard.origin();
                    Clipboard.set(r.size(), r.states(), Clipboard.Origin.BOTTOM);
                    // The identity of this array is what live() checks.
                    liveStates = r.states();
                    liveFile = file;
                    if (then != null) {
                        then.run();
                    } else if (oldSize != null) {
                        Placement.contentChanged(oldSize, oldOrigin);
                    }
                    Vec3i s = r.size();
                    ToolSlot.overlay("§aImage : §f" + file + " §7(" + s.getX() + "×" + s.getY()
                            + "×" + s.getZ() + ", " + r.blocks() + " blocs)");
                });
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // OutOfMemoryError is caught as well, since large strips or many maps can exhaust
                // memory. busy must be reset either way, or no conversion could start again.
                BlockEdit.LOGGER.warn("Import image {} : {}", file, e.toString());
                String msg = e instanceof OutOfMemoryError
                        ? "mémoire insuffisante" : e.getMessage();
                mc.execute(() -> {
                    busy = false;
                    appliedKey = key;
                    ToolSlot.overlay("§cImport image impossible : " + msg);
                });
            }
        }, "BlockEdit image");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Map art : convertit et pose (ou resynchronise la pose courante si
     * {@code fresh} est faux).
     */
    private static void launchMap(String file, Path path, int key,
            boolean fresh) {
        int mx = mapsX;
        int my = mapsY;
        boolean ratio = keepRatio;
        boolean dith = dither;
        MapArtPlacement.Support sup = support;
        List<ImageConverter.Candidate> colors = ImageConverter.mapColors();
        busy = true;
        if (fresh) {
            ToolSlot.overlay("§7Conversion de " + file + "…");
        }
        Minecraft mc = Minecraft.getInstance();
        Thread thread = new Thread(() -> {
            try {
                byte[][] tiles = ImageConverter.mapTiles(image(path), mx, my,
                        ratio, dith, colors);
                mc.execute(() -> {
                    busy = false;
                    appliedKey = key;
                    // A resync whose placement was cancelled meanwhile is dropped.
                    if (!fresh && !MapArtPlacement.active()) {
                        return;
                    }
                    mapFile = file;
                    MapArtPlacement.show(tiles, mx, my, sup);
                });
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                BlockEdit.LOGGER.warn("Import image {} : {}", file, e.toString());
                String msg = e instanceof OutOfMemoryError
                        ? "mémoire insuffisante" : e.getMessage();
                mc.execute(() -> {
                    busy = false;
                    appliedKey = key;
                    ToolSlot.overlay("§cImport image impossible : " + msg);
                });
            }
        }, "BlockEdit image");
        thread.setDaemon(true);
        thread.start();
    }

    /** Décodage, avec mise en cache du dernier fichier ouvert. */
    private static synchronized BufferedImage image(Path path) throws IOException {
        // Synchronized because the size thread and a conversion thread can decode at once. The
        // cache holds one image, keyed by path and modification time.
        long modified = Files.getLastModifiedTime(path).toMillis();
        if (image == null || !path.equals(imagePath) || modified != imageModified) {
            image = null; // un échec au décodage ne laisse pas l'ancienne image en cache
            String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
            BufferedImage img = name.endsWith(".svg") ? SvgRasterizer.read(path)
                    : name.endsWith(".webp") ? WebpDecoder.read(path)
                    : ImageIO.read(path.toFile());
            if (img == null) {
                throw new IOException("format non reconnu");
            }
            image = img;
            imagePath = path;
            imageModified = modified;
        }
        return image;
    }

    public static void load(Properties p) {
        try {
            mode = Mode.valueOf(p.getProperty("image-mode", "FLOOR"));
        } catch (IllegalArgumentException e) {
            mode = Mode.FLOOR;
        }
        width = Math.clamp(Integer.parseInt(
                p.getProperty("image-width", "64")), 1, SIDE_MAX);
        linked = Boolean.parseBoolean(p.getProperty("image-linked", "true"));
        freeHeight = Math.clamp(Integer.parseInt(
                p.getProperty("image-height", "64")), 1, SIDE_MAX);
        mapsX = Math.clamp(Integer.parseInt(
                p.getProperty("image-maps-x", "1")), 1, MAPS_MAX);
        mapsY = Math.clamp(Integer.parseInt(
                p.getProperty("image-maps-y", "1")), 1, MAPS_MAX);
        keepRatio = Boolean.parseBoolean(p.getProperty("image-keep-ratio", "true"));
        // Support and anchor share one try, so an invalid value for either resets both to their
        // defaults.
        try {
            support = MapArtPlacement.Support.valueOf(
                    p.getProperty("image-support", "WALL"));
            anchor = MapArtPlacement.Anchor.valueOf(
                    p.getProperty("image-anchor", "TOP_LEFT"));
        } catch (IllegalArgumentException e) {
            support = MapArtPlacement.Support.WALL;
            anchor = MapArtPlacement.Anchor.TOP_LEFT;
        }
        dither = Boolean.parseBoolean(p.getProperty("image-dither", "false"));
    }

    public static void save(Properties p) {
        p.setProperty("image-mode", mode.name());
        p.setProperty("image-width", "" + width);
        p.setProperty("image-linked", "" + linked);
        // Saved in both states. It is the height used when the settings load unlinked.
        p.setProperty("image-height", "" + freeHeight);
        p.setProperty("image-maps-x", "" + mapsX);
        p.setProperty("image-maps-y", "" + mapsY);
        p.setProperty("image-keep-ratio", "" + keepRatio);
        p.setProperty("image-support", support.name());
        p.setProperty("image-anchor", anchor.name());
        p.setProperty("image-dither", "" + dither);
    }
}
