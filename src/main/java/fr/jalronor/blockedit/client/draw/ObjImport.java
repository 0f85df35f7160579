package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.client.brush.Brush;
import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.clipboard.Placement;
import fr.jalronor.blockedit.client.context.BlockColors;
import fr.jalronor.blockedit.client.editor.EditorPalette;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * État et cycle de vie de l'import de modèles 3D depuis un dossier dédié
 * ({@code blockedit/models/}) : fichier converti en direct (modifier un
 * réglage revoxélise automatiquement), orientation, taille, matériau,
 * choix des couleurs, origine, palette.
 */
public final class ObjImport {
    /**
     * Upper bound for height everywhere it is set. X/Z sizes use their own bound of 2048.
     */
    public static final int HEIGHT_MAX = 1024;

    /** Blocs valides par défaut en plus des laines, bétons, planches et terres cuites. */
    private static final Set<String> DEFAULT_EXTRA = Set.of(
            "stone", "cobblestone", "mossy_cobblestone", "stone_bricks", "mossy_stone_bricks",
            "smooth_stone", "andesite", "polished_andesite", "diorite", "polished_diorite",
            "granite", "polished_granite", "cobbled_deepslate", "polished_deepslate",
            "deepslate_bricks", "deepslate_tiles", "tuff", "polished_tuff", "tuff_bricks", "calcite",
            "bricks", "mud_bricks", "packed_mud", "sandstone", "smooth_sandstone",
            "red_sandstone", "smooth_red_sandstone", "quartz_block", "smooth_quartz",
            "prismarine", "prismarine_bricks", "dark_prismarine", "purpur_block",
            "end_stone_bricks", "blackstone", "polished_blackstone", "polished_blackstone_bricks",
            "nether_bricks", "red_nether_bricks", "snow_block", "obsidian",
            "copper_block", "gold_block", "iron_block", "lapis_block",
            "emerald_block", "diamond_block", "redstone_block");

    /** Origines proposées à la conversion. */
    public static final List<Clipboard.Origin> ORIGINS = List.of(
            Clipboard.Origin.BOTTOM, Clipboard.Origin.CENTER, Clipboard.Origin.TOP);

    /** Hauteur de départ (blocs). */
    public static final int HEIGHT_DEFAULT = 64;

    /** Hauteur cible de la bounding box, en blocs (axe Y). */
    public static int height = HEIGHT_DEFAULT;
    /** Rotation additionnelle autour de Y. */
    public static int yaw;
    /** Rotation additionnelle autour de X. */
    public static int pitch;
    /** Rotation additionnelle autour de Z. */
    public static int roll;
    /** Taille X/Z liée à la hauteur (proportions préservées). */
    public static boolean linked = true;
    /** Taille X/Z en blocs quand non liée (ignorée si liée). */
    private static int sizeX, sizeZ;
    /** Fichier dont le modèle en cache sert au calcul des dimensions. */
    private static @Nullable String extFile;
    /** Modèle chargé de {@link #extFile}, gardé pour recalculer ses dimensions
     *  sans relire le fichier ; {@code null} si illisible. */
    private static @Nullable ObjModel extModel;
    /** Chargement du modèle de {@link #extFile} en cours en tâche de fond. */
    private static volatile boolean extLoading;
    /** Orientation pour laquelle {@link #ext} a été calculé. */
    private static ObjVoxelizer.@Nullable Orientation extOrientation;
    /**
     * Model extents indexed X, Y, Z in the orientation extOrientation.
     */
    private static float @Nullable [] ext;
    /** Modèle en Z-up plutôt que Y-up. */
    public static boolean zUp;
    /** Intérieur rempli pour les parties fermées (sinon coque). */
    public static boolean fill;
    /** Substitution des blocs pleins par des formes. */
    public static boolean shapes;

    /** Comment chaque bloc est choisi à partir du modèle voxélisé. */
    public enum Source {
        /**
         * The label is the text shown for each source.
         */
        MATERIAL("Matériau unique"), COLORS("Couleurs du modèle"), AUTOSHADE("Autoshade");
        public final String label;
        Source(String label) { this.label = label; }
    }
    public static Source source = Source.MATERIAL;
    /** Groupe de palette utilisé par l'autoshade ; {@code null} = groupe courant. */
    public static @Nullable String shadeGroup;
    /** Point d'ancrage du volume importé. */
    public static Clipboard.Origin origin = Clipboard.Origin.BOTTOM;

    /** Bloc unique utilisé en {@link Source#MATERIAL}. */
    public static Block material = Blocks.STONE;
    /** Blocs cochés pour les couleurs du modèle — {@code null} = défauts. */
    private static Set<Block> palette;
    /** Défauts en cache. */
    private static Set<Block> defauts;
    /** Groupe de palette des blocs autorisés ; {@code null} = blocs cochés. */
    public static @Nullable String paletteGroup;

    /** Conversion en cours — évite d'en lancer une seconde pendant ce temps. */
    private static volatile boolean busy;
    /** États du mode EN DIRECT — {@code null} sinon. */
    private static BlockState @Nullable [] liveStates;
    /** Fichier converti en direct. */
    private static String liveFile;
    /** Signature des réglages déjà convertis. */
    private static int appliedKey;

    /** Modèle mis en cache par chemin + date de modification. */
    @Nullable private static ObjModel model;
    /**
     * Path and modification time of the cached model; a change to either forces a reload.
     */
    @Nullable private static Path modelPath;
    private static long modelModified;

    /** Cache du listage du dossier (voir {@link #list(boolean)}). */
    private static List<String> names = List.of();
    /**
     * Time of the last listing, in milliseconds.
     */
    private static long listed;

    private ObjImport() {}

    /** Dossier des modèles 3D. */
    public static Path folder() {
        // The folder sits under the game directory; list() creates it when missing.
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("blockedit").resolve("models");
    }

    /** Fichiers importables, triés. Relu au plus une fois toutes les 2 s
     *  sauf si {@code force}. */
    public static List<String> list(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - listed < 2000) return names;
        // The timestamp is taken before the I/O, so a failing listing is also retried at most
        // every 2 s.
        listed = now;
        try {
            Files.createDirectories(folder());
            try (Stream<Path> files = Files.list(folder())) {
                names = files.map(p -> p.getFileName().toString())
                        .filter(ObjImport::supported)
                        .sorted(String.CASE_INSENSITIVE_ORDER).toList();
            }
        } catch (IOException e) {
            // An unreadable folder shows as an empty list.
            names = List.of();
        }
        return names;
    }

    private static boolean supported(String name) {
        // dot > 0 excludes names that are only an extension, such as ".obj". The extension is
        // matched in lower case.
        int dot = name.lastIndexOf('.');
        return dot > 0 && ObjModel.EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** Une conversion est-elle en cours ? */
    public static boolean busy() {
        return busy;
    }

    /** Le bloc est-il dans la palette ? */
    public static boolean inPalette(Block block) {
        return palette().contains(block);
    }

    /** Cocher/décocher un bloc. */
    public static void toggle(Block block) {
        // The set is copied so the cached defaults are never mutated when no explicit palette
        // exists yet.
        Set<Block> set = new HashSet<>(palette());
        if (!set.remove(block)) set.add(block);
        palette = set;
    }

    /** Tout cocher ({@code true}) ou tout décocher. */
    public static void setAll(boolean on) {
        // A fresh set leaves the defaults cache untouched.
        palette = new HashSet<>();
        if (on) for (BlockColors.Entry e : BlockColors.all()) palette.add(e.block());
    }

    /** Revient aux défauts de palette. */
    public static void resetPalette() {
        palette = null;
    }

    /** Nombre de blocs cochés (ou de défauts). */
    public static int paletteSize() {
        return palette().size();
    }

    /** Blocs cochés, ou défauts (cache). */
    static Set<Block> palette() {
        if (palette != null) return palette;
        if (defauts == null) {
            defauts = new HashSet<>();
            for (BlockColors.Entry e : BlockColors.all())
                if (isDefault(BuiltInRegistries.BLOCK.getKey(e.block()).getPath())) defauts.add(e.block());
        }
        return defauts;
    }

    private static boolean isDefault(String id) {
        // && binds tighter than ||, so the glazed exclusion applies only to the _terracotta
        // suffix.
        return id.endsWith("_wool") || id.endsWith("_concrete") || id.endsWith("_planks")
                || id.equals("terracotta")
                || id.endsWith("_terracotta") && !id.endsWith("glazed_terracotta")
                || DEFAULT_EXTRA.contains(id);
    }

    /**
     * Importe un modèle ; {@code then} est exécuté une fois le résultat
     * placé dans le presse-papiers.
     */
    public static void start(String file, Runnable then) {
        if (busy) {
            ToolSlot.overlay("§eConversion déjà en cours…");
            return;
        }
        launch(file, then);
    }

    /** Mode EN DIRECT : le volume suspendu est-il encore le résultat du
     *  dernier import ? */
    public static boolean live() {
        // This is an identity check. Live mode holds only while the clipboard still contains the
        // exact array produced by the last import and a placement is active.
        return liveStates != null && Clipboard.states() == liveStates && Placement.isActive();
    }

    /** Molette sur le viewport en mode live : pas de 1 bloc (Maj = 10) sur
     *  la hauteur ; les tailles X/Z fixes suivent en proportion. Consomme
     *  l'événement si le suspendu est en direct. */
    public static boolean scroll(double amount) {
        if (!live() || amount == 0) return false;
        int step = Minecraft.getInstance().hasShiftDown() ? 10 : 1;
        int old = height;
        height = Math.clamp(height + (amount > 0 ? step : -step), 1, HEIGHT_MAX);
        if (!linked) { // taille X/Z fixes : s'adaptent au changement de hauteur
            // Fixed sizes scale by the height ratio. Example: height 64 → 74 with sizeX 32 gives f
            // = 1.15625 and sizeX 37. old is at least 1 since height is always clamped to 1 or
            // more.
            double f = (double) height / old;
            if (sizeX > 0) sizeX = Math.clamp((int) Math.round(sizeX * f), 1, 2048);
            if (sizeZ > 0) sizeZ = Math.clamp((int) Math.round(sizeZ * f), 1, 2048);
        }
        return true;
    }

    /** Revoxélisation automatique au tick quand un réglage a changé. */
    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> tick());
    }

    private static void tick() {
        // Once the held volume has been replaced or dropped, live mode ends and tick() stops
        // reconverting.
        if (liveStates != null && !live()) liveStates = null; // suspendu parti
        if (busy || liveStates == null || key() == appliedKey) return;
        launch(liveFile, null);
    }

    /** Signature de tous les réglages qui changent le résultat. */
    private static int key() {
        int pal = switch (source) {
            case MATERIAL -> 0;
            case COLORS -> { EditorPalette.Group g = group(); yield Objects.hash(paletteGroup, g != null ? g.blocks : palette()); }
            // Groupe d'ombrage, soleil et rotation du volume suspendu.
            case AUTOSHADE -> Objects.hash(shadeGroup().name, shadeGroup().blocks,
                    Brush.sunAzimuth, Brush.sunElevation,
                    Placement.transform(), Placement.fine().key());
        };
        // sizeX/sizeZ count as 0 while linked, so editing them in that state does not trigger a
        // reconversion. MATERIAL ignores the palette, and AUTOSHADE includes the sun and the
        // placement rotation because localSun() depends on them.
        return Objects.hash(height, linked, linked ? 0 : sizeX, linked ? 0 : sizeZ,
                yaw, pitch, roll, zUp, fill, shapes, source, origin, material, pal);
    }

    /** Lance la conversion en tâche de fond — {@code then} nul : mise à
     *  jour du mode en direct. */
    private static void launch(String file, @Nullable Runnable then) {
        Path path = folder().resolve(file);
        // A vanished file ends live mode instead of retrying each tick.
        if (!Files.isRegularFile(path)) {
            ToolSlot.overlay("§cFichier introuvable : " + file);
            liveStates = null; // plus de fichier : fin du direct
            return;
        }
        ObjVoxelizer.Settings settings = new ObjVoxelizer.Settings(
                height, zUp, fill, shapes, source, material, paletteEntries(), List.copyOf(shadeGroup().blocks),
                localSun(), orientation(), linked ? 0 : sizeX, linked ? 0 : sizeZ);
        Clipboard.Origin o = origin;
        int key = key();

        busy = true;
        if (then != null) ToolSlot.overlay("§7Conversion de " + file + "…");
        Minecraft mc = Minecraft.getInstance();

        // The settings and the key are captured on the client thread before this thread starts. A
        // setting changed during the conversion therefore gives a new key(), and tick() starts
        // another run once busy clears.
        Thread thread = new Thread(() -> {
            try {
                ObjVoxelizer.Result r = ObjVoxelizer.run(model(path), settings);
                // The result is applied on the client thread, so busy, appliedKey, Clipboard and
                // liveStates are only written there.
                mc.execute(() -> {
                    busy = false;
                    appliedKey = key;
                    // busy and appliedKey are updated even when the result is discarded. Otherwise
                    // tick() could never start again.
                    if (then == null && !live()) return; // direct abandonné entre-temps
                    if (r.blocks() == 0) {
                        ToolSlot.overlay("§cAucun bloc produit.");
                        return;
                    }
                    Vec3i oldSize = Clipboard.isEmpty() ? null : Clipboard.size();
                    Clipboard.Origin oldOrigin = Clipboard.origin();
                    Clipboard.set(r.size(), r.states(), o);
                    liveStates = r.states();
                    liveFile = file;
                    if (then != null) {
                        then.run();
                    } else if (oldSize != null) {
                        // Taille changée en direct : le placement suit le
                        // nouveau contenu.
                        Placement.contentChanged(oldSize, oldOrigin);
                    }
                    Vec3i s = r.size();
                    // The warning appears only when filling was requested and some parts are open.
                    String warn = r.open() && settings.fill() ? " §e(parties non fermées : intérieur non rempli)" : "";
                    ToolSlot.overlay("§aModèle 3D : §f" + file + " §7(" + s.getX() + "×" + s.getY()
                            + "×" + s.getZ() + ", " + r.blocks() + " blocs ; molette = taille)" + warn);
                });
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // OOM inclus : fichiers trop gros signalés au joueur.
                BlockEdit.LOGGER.warn("Import OBJ {} : {}", file, e.toString());
                String msg = e instanceof OutOfMemoryError ? "mémoire insuffisante" : e.getMessage();
                // appliedKey is set on failure too, so tick() does not retry the same failing
                // settings every tick. It runs again only once a setting changes.
                mc.execute(() -> { busy = false; appliedKey = key;
                    ToolSlot.overlay("§cImport du modèle 3D impossible : " + msg); });
            }
        }, "BlockEdit OBJ");
        // The worker does not keep the game process alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    /** Orientation courante du modèle. */
    private static ObjVoxelizer.Orientation orientation() {
        return new ObjVoxelizer.Orientation(zUp, yaw, pitch, roll);
    }

    /** Taille du modèle dans l'orientation réglée, sans conversion. Le
     *  chargement du fichier se fait sur un fil de fond au premier appel pour
     *  ce fichier, les dimensions suivent ensuite l'orientation réglée.
     *  {@code null} tant que ça charge ou si le fichier est illisible. */
    public static int @Nullable [] dims(String file) {
        // Only one background load runs at a time. If another file is asked for meanwhile, null is
        // returned until that load lands, and a later call then starts the load for the new file.
        if (!file.equals(extFile)) {
            if (!extLoading) {
                extLoading = true;
                Path path = folder().resolve(file);
                Thread t = new Thread(() -> {
                    ObjModel m;
                    try {
                        m = model(path);
                    } catch (IOException | RuntimeException | OutOfMemoryError err) {
                        m = null; // illisible
                    }
                    ObjModel result = m;
                    Minecraft.getInstance().execute(() -> {
                        extFile = file;
                        extModel = result;
                        extOrientation = null;
                        extLoading = false;
                    });
                }, "BlockEdit OBJ");
                t.setDaemon(true);
                t.start();
            }
            return null; // première lecture du fichier en cours
        }
        if (extModel == null) return null; // fichier illisible
        ObjVoxelizer.Orientation o = orientation();
        // Extents are recomputed only when the orientation changes. ext is therefore always valid
        // for extOrientation while extModel is non-null.
        if (!o.equals(extOrientation)) { // les dimensions suivent l'orientation
            ext = o.extents(extModel.pos);
            extOrientation = o;
        }
        // The negated test also rejects NaN. A model with no height gives no dimensions.
        if (!(ext[1] > 1e-9)) return null;
        // A fixed size of 0 (the default from load) falls back to the proportional side even when
        // unlinked.
        int x = linked || sizeX <= 0 ? ObjVoxelizer.side(ext[0], ext[1], height) : sizeX;
        int z = linked || sizeZ <= 0 ? ObjVoxelizer.side(ext[2], ext[1], height) : sizeZ;
        return new int[] { x, height, z };
    }

    /** Règle une dimension (0=X, 1=Y/hauteur visée, 2=Z). Liées : X/Z
     *  passent par la hauteur, dérivée des proportions du modèle. */
    public static void setSize(String file, int axis, int blocks) {
        int[] d = dims(file);
        if (axis == 1 || d == null) { height = Math.clamp(blocks, 1, HEIGHT_MAX); return; }
        if (blocks == d[axis]) return;
        blocks = Math.clamp(blocks, 1, 2048);
        if (!linked) {
            if (axis == 0) sizeX = blocks; else sizeZ = blocks;
            return; // fixes : rien d'autre à suivre
        }
        // d being non-null means dims() has just filled ext for the current orientation.
        float e = ext[axis];
        if (!(e > 1e-9)) return;
        // Au moins un pas vers le haut ou le bas, même si l'arrondi
        // proportionnel redonne la même hauteur.
        int h = Math.round(blocks * ext[1] / e);
        // The direction of the nudge follows whether the request grows or shrinks the current size
        // on that axis.
        if (h == height) h += blocks > d[axis] ? 1 : -1;
        height = Math.clamp(h, 1, HEIGHT_MAX);
    }

    /** Bascule liée / taille X/Z fixes. Passage en mode fixe : reprend les
     *  dimensions courantes du modèle (pas de saut de taille à la bascule). */
    public static void toggleLinked(String file) {
        // dims() depends on linked, so the current sizes are read before flipping it.
        int[] d = dims(file);
        linked = !linked;
        if (!linked && d != null) { sizeX = d[0]; sizeZ = d[2]; }
    }

    /** Remet hauteur, liaison et rotations par défaut ; en direct, la
     *  rotation du placement est aussi réinitialisée. */
    public static void reset() {
        height = HEIGHT_DEFAULT;
        linked = true;
        roll = yaw = pitch = 0;
        if (live()) Placement.resetRotation();
    }

    /** Redimensionne en direct par une face du volume : l'axe du modèle que
     *  la face pointe change de {@code steps} blocs, le côté opposé restant
     *  en place. */
    public static void resizeFace(Direction face, int steps) {
        if (!live() || steps == 0) return;
        int[] d = dims(liveFile);
        if (d == null) return;
        // The world face direction is brought back into model space (fine adjustment, then
        // transform). The dominant component picks the axis, and ties prefer X, then Y.
        Vec3 v = Placement.transform().toSource(
                Placement.fine().toSource(new Vec3(face.getStepX(), face.getStepY(), face.getStepZ())));
        int axis = Math.abs(v.x) >= Math.abs(v.y) && Math.abs(v.x) >= Math.abs(v.z) ? 0
                : Math.abs(v.y) >= Math.abs(v.z) ? 1 : 2;
        // The sign is opposite to the face, so the far side stays put. The new size itself arrives
        // at a later tick, once the reconversion finishes.
        Placement.keepSide(face.getAxis(), face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? -1 : 1);
        setSize(liveFile, axis, d[axis] + steps);
    }

    /** Direction du soleil (azimut/élévation) dans le repère du modèle : en
     *  direct, la rotation du placement est annulée pour que l'ombrage suive
     *  le monde. */
    private static Vec3 localSun() {
        double az = Math.toRadians(Brush.sunAzimuth);
        double el = Math.toRadians(Brush.sunElevation);
        // az = 0, el = 0 gives (0, 0, 1); az = 90 gives (-1, 0, 0); el = 90 gives (0, 1, 0).
        Vec3 sun = new Vec3(-Math.sin(az) * Math.cos(el), Math.sin(el), Math.cos(az) * Math.cos(el));
        if (!live()) return sun;
        // Undoing the placement rotation keeps the shading tied to the world sun when the volume
        // is rotated.
        return Placement.transform().toSource(Placement.fine().toSource(sun)).normalize();
    }

    /**
     * Enregistre l'import en direct comme plan, avec la rotation et les
     * retouches du placement appliquées.
     */
    public static void saveBlueprint() {
        if (!live()) {
            ToolSlot.overlay("§cAucun import de modèle 3D en cours.");
            return;
        }
        Vec3i src = Clipboard.size();
        Vec3i out = Placement.fine().size(src, Placement.transform());
        BlockState[] content = Clipboard.states();
        BlockState[] states = new BlockState[out.getX() * out.getY() * out.getZ()];
        // Flat index layout is x-major: (x × sizeY + y) × sizeZ + z. For 2×3×4, (1, 2, 3) →
        // (1×3+2)×4+3 = 23, the last of 24 cells.
        Placement.fine().apply(src, Placement.transform(),
                (x, y, z) -> content[(x * src.getY() + y) * src.getZ() + z],
                (pos, state) -> states[(pos.getX() * out.getY() + pos.getY()) * out.getZ() + pos.getZ()] = state);
        // The extension is stripped case-insensitively to name the blueprint.
        String name = liveFile.replaceFirst("(?i)\\.(obj|stl|gltf|glb)$", "");
        Blueprints.save(new Stamp(name, out, states), name, "OBJ", "obj");
    }

    /** Charge le modèle (mis en cache par fichier et date de modification). */
    private static synchronized ObjModel model(Path path) throws IOException {
        long modified = Files.getLastModifiedTime(path).toMillis();
        if (model == null || !path.equals(modelPath) || modified != modelModified) {
            // If load throws, model stays null and the next call reloads.
            model = null; // libère l'ancien modèle pendant le chargement
            model = ObjModel.load(path);
            modelPath = path;
            modelModified = modified;
        }
        return model;
    }

    /** Blocs autorisés pour les couleurs du modèle : ceux du groupe de
     *  palette s'il existe, les blocs cochés {@link #palette()} sinon,
     *  restreints aux blocs connus de {@link BlockColors}. */
    public static List<BlockColors.Entry> paletteEntries() {
        List<BlockColors.Entry> out = new ArrayList<>();
        EditorPalette.Group g = group();
        Set<Block> chosen = new HashSet<>();
        if (g != null) for (BlockState st : g.blocks) chosen.add(st.getBlock());
        else chosen = palette();
        // Entries follow the order of BlockColors.all(), not set order. Group blocks unknown to
        // BlockColors are dropped.
        for (BlockColors.Entry e : BlockColors.all())
            if (chosen.contains(e.block())) out.add(e);
        return out;
    }

    /** Groupe utilisé par l'autoshade : celui choisi s'il existe encore,
     *  sinon le groupe courant. */
    public static EditorPalette.Group shadeGroup() {
        if (shadeGroup != null) {
            for (EditorPalette.Group g : EditorPalette.groups())
                if (g.name.equals(shadeGroup)) return g;
        }
        return EditorPalette.current();
    }

    /** Le groupe de palette choisi s'il existe encore, sinon {@code null}
     *  (blocs cochés). */
    public static EditorPalette.@Nullable Group group() {
        if (paletteGroup == null) return null;
        for (EditorPalette.Group g : EditorPalette.groups())
            if (g.name.equals(paletteGroup)) return g;
        return null;
    }

    public static void load(Properties p) {
        height = Math.clamp(Integer.parseInt(p.getProperty("obj-height", "64")), 1, HEIGHT_MAX);
        linked = Boolean.parseBoolean(p.getProperty("obj-linked", "true"));
        sizeX = Math.clamp(Integer.parseInt(p.getProperty("obj-size-x", "0")), 0, 2048);
        sizeZ = Math.clamp(Integer.parseInt(p.getProperty("obj-size-z", "0")), 0, 2048);
        yaw = Integer.parseInt(p.getProperty("obj-yaw", "0"));
        pitch = Integer.parseInt(p.getProperty("obj-pitch", "0"));
        roll = Integer.parseInt(p.getProperty("obj-roll", "0"));
        zUp = Boolean.parseBoolean(p.getProperty("obj-z-up", "false"));
        fill = Boolean.parseBoolean(p.getProperty("obj-fill", "false"));
        shapes = Boolean.parseBoolean(p.getProperty("obj-shapes", "false"));
        // Ancien interrupteur « couleurs du modèle » : vrai → source couleurs.
        source = Source.valueOf(p.getProperty("obj-source",
                Boolean.parseBoolean(p.getProperty("obj-colors", "false")) ? "COLORS" : "MATERIAL"));
        shadeGroup = p.getProperty("obj-shade-group");
        String o = p.getProperty("obj-origin", "BOTTOM");
        // Origine hors des choix proposés : défaut.
        origin = Clipboard.Origin.valueOf(o);
        // A valid Origin value that is not offered in ORIGINS falls back to BOTTOM.
        if (!ORIGINS.contains(origin)) origin = Clipboard.Origin.BOTTOM;
        Identifier id = Identifier.tryParse(p.getProperty("obj-material", "minecraft:stone"));
        material = id != null ? BuiltInRegistries.BLOCK.getValue(id) : Blocks.STONE;
        // An id not in the block registry resolves to air, so this also covers unknown ids.
        if (material == Blocks.AIR) material = Blocks.STONE;
        paletteGroup = p.getProperty("obj-palette-group");
        String list = p.getProperty("obj-palette");
        // A present key replaces the defaults even if none of its ids survive. Unknown ids are
        // skipped.
        if (list != null) {
            palette = new HashSet<>();
            for (String s : list.split(",")) {
                Identifier b = Identifier.tryParse(s.trim());
                if (b != null && BuiltInRegistries.BLOCK.containsKey(b))
                    palette.add(BuiltInRegistries.BLOCK.getValue(b));
            }
        }
    }

    public static void save(Properties p) {
        p.setProperty("obj-height", "" + height);
        p.setProperty("obj-linked", "" + linked);
        p.setProperty("obj-size-x", "" + sizeX);
        p.setProperty("obj-size-z", "" + sizeZ);
        p.setProperty("obj-yaw", "" + yaw);
        p.setProperty("obj-pitch", "" + pitch);
        p.setProperty("obj-roll", "" + roll);
        p.setProperty("obj-z-up", "" + zUp);
        p.setProperty("obj-fill", "" + fill);
        p.setProperty("obj-shapes", "" + shapes);
        p.setProperty("obj-source", source.name());
        // Absent keys read back as null, meaning the current group or the checked blocks.
        if (shadeGroup != null) p.setProperty("obj-shade-group", shadeGroup);
        p.setProperty("obj-origin", origin.name());
        p.setProperty("obj-material", BuiltInRegistries.BLOCK.getKey(material).toString());
        if (paletteGroup != null) p.setProperty("obj-palette-group", paletteGroup);
        // The palette is written only when explicit, so the defaults stay implicit. Ids are sorted
        // to keep the output stable.
        if (palette != null) {
            List<String> ids = new ArrayList<>();
            for (Block b : palette) ids.add(BuiltInRegistries.BLOCK.getKey(b).toString());
            ids.sort(null);
            p.setProperty("obj-palette", String.join(",", ids));
        }
    }
}
