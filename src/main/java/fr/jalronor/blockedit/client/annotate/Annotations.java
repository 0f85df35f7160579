package fr.jalronor.blockedit.client.annotate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.client.share.Shared;
import fr.jalronor.blockedit.client.world.WorldFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Annotations de chantier : repères posés sur/dans le décor, par monde et par dimension,
 * persistées en JSON. Textes (billboard face caméra) et dessins (lignes/flèches/cadres) via la
 * file gizmo du moteur ; les images ({@link ImageLibrary}) sont soumises comme géométrie
 * personnalisée.
 */
public final class Annotations {

    public enum Type {
        TEXT("Texte"), DRAW("Dessin"), LINE("Ligne"), ARROW("Flèche"), BOX("Cadre"), IMAGE("Image");

        public final String label;

        Type(String label) {
            this.label = label;
        }
    }

    /**
     * Interprétation de {@code points} selon le type :
     * TEXT — 1 point (le texte fait face à la caméra) ;
     * DRAW — polyligne à main levée ; LINE/ARROW — 2 points ; BOX — 2 coins (volume) ;
     * IMAGE — centre de la face, avec {@code face} = normale et {@code size} = largeur.
     */
    public record Annotation(Type type, String dimension, int color, float size, String text,
                             List<Vec3> points, Direction face, Direction up) {
    }

    public static boolean visible = true;

    /**
     * Annotations of every dimension in the current world's file. sync() reloads the list when the
     * level changes.
     */
    private static final List<Annotation> list = new ArrayList<>();
    private static @Nullable ClientLevel loadedLevel;
    private static @Nullable Path file;

    private Annotations() {
    }

    /** Enregistre la soumission des images et des étiquettes de la règle. */
    public static void init() {
        LevelRenderEvents.COLLECT_SUBMITS.register(Annotations::submitImages);
        LevelRenderEvents.COLLECT_SUBMITS.register(Ruler::submitLabels);
    }

    // ---- données

    /** Annotations de toutes les dimensions (l'appelant filtre sur {@link #dimension()}). */
    public static List<Annotation> all() {
        // sync() runs first so the list always matches the current level.
        sync();
        return list;
    }

    public static void add(Annotation a) {
        sync();
        list.add(a);
        save();
    }

    /** Supprime une annotation déjà récupérée via {@link #all()} (ou {@link #nearest}). */
    public static void remove(Annotation a) {
        // List.remove uses record equality, so only the first annotation equal in every field is
        // removed.
        if (list.remove(a)) save();
    }

    /** Supprime la dernière annotation de la dimension courante. */
    public static void removeLast() {
        String dim = dimension();
        // The search runs from the end so the most recently added annotation of this dimension
        // goes first; other dimensions are untouched.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).dimension.equals(dim)) {
                list.remove(i);
                save();
                return;
            }
        }
    }

    public static void clear() {
        String dim = dimension();
        if (list.removeIf(a -> a.dimension.equals(dim))) save();
    }

    public static String dimension() {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level the dimension is "", and no stored annotation is in that dimension.
        return level == null ? "" : level.dimension().identifier().toString();
    }

    /** Annotation la plus proche du rayon (eye, dir) dans {@code reach}, ou null (gomme au viseur). */
    public static @Nullable Annotation nearest(Vec3 eye, Vec3 dir, double reach) {
        String dim = dimension();
        Annotation best = null;
        // The search starts at reach, so only anchors strictly closer than reach can win.
        double bestDist = reach;
        for (Annotation a : all()) {
            if (!a.dimension.equals(dim)) continue;
            for (Vec3 p : anchors(a)) {
                Vec3 rel = p.subtract(eye);
                // Clamping t at 0 measures points behind the eye from the eye itself. dir must be
                // a unit vector for d to be a distance in blocks.
                double t = Math.max(0, rel.dot(dir));
                double d = rel.subtract(dir.scale(t)).length();
                if (d < bestDist) {
                    bestDist = d;
                    best = a;
                }
            }
        }
        return best;
    }

    /**
     * Supprime toute annotation de la dimension courante dont un point d'ancrage est à
     * l'intérieur du volume borné par le quad {@code corners} (relatifs à l'œil, dans l'ordre,
     * 4 coins) prolongé dans la direction {@code center}. Retourne le nombre supprimé.
     */
    public static int removeInside(Vec3 eye, Vec3[] corners, Vec3 center) {
        Vec3[] normals = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            // Each pair of adjacent corners, taken relative to the eye, spans a side plane of the
            // pyramid that starts at the eye. The flip makes every normal point toward center.
            Vec3 n = corners[i].cross(corners[(i + 1) % 4]);
            normals[i] = n.dot(center) < 0 ? n.reverse() : n; // normale orientée vers l'intérieur du volume
        }
        String dim = dimension();
        // all() runs sync() before the count, so the list is not reloaded between the count and
        // removeIf.
        int before = all().size();
        list.removeIf(a -> a.dimension.equals(dim)
            && anchors(a).stream().anyMatch(p -> {
                Vec3 rel = p.subtract(eye);
                // An anchor must lie in front of the eye and on the inner side of all four planes.
                if (rel.dot(center) <= 0) return false;
                for (Vec3 n : normals) {
                    if (n.dot(rel) < 0) return false;
                }
                return true;
            }));
        int removed = before - list.size();
        if (removed > 0) save();
        return removed;
    }

    /** Points testés par la gomme : les points bruts, et pour les types « linéaires » aussi des
     *  points intermédiaires échantillonnés dessus — sinon une grande ligne (ex: flèche de
     *  50 blocs) ne serait effaçable qu'en visant près d'un de ses 2 seuls points d'extrémité,
     *  jamais n'importe où le long de son tracé. */
    private static List<Vec3> anchors(Annotation a) {
        List<Vec3> out = new ArrayList<>(a.points);
        if (a.type == Type.BOX && a.points.size() == 2) {
            // Les 8 coins du volume rendu, pas seulement les deux points posés.
            AABB box = box(a);
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i choose min or max on X, Y and Z: i=5 gives (maxX, minY,
                // maxZ).
                out.add(new Vec3((i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY,
                    (i & 4) == 0 ? box.minZ : box.maxZ));
            }
        } else if ((a.type == Type.LINE || a.type == Type.ARROW) && a.points.size() == 2) {
            // Seven extra samples at each eighth of the segment. With both ends that makes 9
            // points, so a 50-block arrow has one every 6.25 blocks.
            for (int i = 1; i < 8; i++) {
                out.add(a.points.get(0).lerp(a.points.get(1), i / 8.0));
            }
        }
        return out;
    }

    /** Boîte englobante du volume d'un BOX : les blocs entre les deux coins, faces entières. */
    public static AABB box(Annotation a) {
        Vec3 p = a.points.get(0), q = a.points.get(1);
        // The box is widened to whole blocks: corner centres at x=0.5 and x=2.5 give 0..3, three
        // blocks wide.
        return new AABB(Math.floor(Math.min(p.x, q.x)), Math.floor(Math.min(p.y, q.y)), Math.floor(Math.min(p.z, q.z)),
            Math.floor(Math.max(p.x, q.x)) + 1, Math.floor(Math.max(p.y, q.y)) + 1, Math.floor(Math.max(p.z, q.z)) + 1);
    }

    // ---- rendu gizmo

    /** Rendu des annotations de la dimension courante. */
    public static void renderWorld() {
        if (!visible) return;
        String dim = dimension();
        for (Annotation a : all()) {
            if (!a.dimension.equals(dim)) continue;
            render(a, a.color);
        }
    }

    /** Rendu d'une annotation quelconque (stockée ou fantôme) dans la couleur donnée. */
    public static void render(Annotation a, int color) {
        // Lines are at least 1 wide even for smaller sizes.
        float width = Math.max(1, a.size);
        switch (a.type) {
            case TEXT -> Gizmos.billboardText(a.text, a.points.getFirst(),
                TextGizmo.Style.forColorAndCentered(color).withScale(0.16f * a.size));
            case DRAW -> {
                for (int i = 1; i < a.points.size(); i++) {
                    Gizmos.line(a.points.get(i - 1), a.points.get(i), color, width);
                }
            }
            case LINE -> {
                if (a.points.size() == 2) Gizmos.line(a.points.get(0), a.points.get(1), color, width);
            }
            case ARROW -> {
                if (a.points.size() == 2) Gizmos.arrow(a.points.get(0), a.points.get(1), color, width);
            }
            case BOX -> {
                if (a.points.size() == 2) Gizmos.cuboid(box(a), GizmoStyle.stroke(color, width));
            }
            case IMAGE -> {
                // L'image elle-même est soumise à part ; en attendant sa texture,
                // mince cadre carré à la largeur du panneau.
                if (ImageLibrary.get(a.text) == null) {
                    // With aspect 1.0 the placeholder is a size×size square.
                    Vec3[] c = imageCorners(a, 1.0);
                    Gizmos.rect(c[0], c[1], c[2], c[3], GizmoStyle.stroke(color, 2));
                }
            }
        }
    }

    // ---- rendu des images

    /** Coins de l'image à plat sur la face (ordre bas-gauche, bas-droite, haut-droite, haut-gauche vu
     *  de face), légèrement décollés du mur pour éviter le z-fighting. {@code aspect} = hauteur/largeur. */
    public static Vec3[] imageCorners(Annotation a, double aspect) {
        Vec3 normal = a.face.getUnitVec3();
        Vec3 up = a.up.getUnitVec3();
        // right = up × normal is the viewer's right when facing the face: a north face with up=UP
        // gives -X.
        Vec3 right = up.cross(normal);
        Vec3 c = a.points.getFirst().add(normal.scale(0.01));
        // size is the width and height follows the aspect: size 4 with aspect 0.5 gives 4×2.
        double hw = a.size / 2.0;
        double hh = a.size * aspect / 2.0;
        return new Vec3[]{
            c.add(right.scale(-hw)).add(up.scale(-hh)),
            c.add(right.scale(hw)).add(up.scale(-hh)),
            c.add(right.scale(hw)).add(up.scale(hh)),
            c.add(right.scale(-hw)).add(up.scale(hh))
        };
    }

    /** Soumet les images posées comme géométrie personnalisée, puis l'aperçu de placement. */
    private static void submitImages(LevelRenderContext context) {
        // When annotations are hidden, the placement preview is hidden too, because it is
        // submitted from this method.
        if (!visible) return;
        String dim = dimension();
        Vec3 cam = context.levelState().cameraRenderState.pos;
        for (Annotation a : all()) {
            if (a.type != Type.IMAGE || !a.dimension.equals(dim)) continue;
            ImageLibrary.Image image = ImageLibrary.get(a.text);
            if (image == null) continue;
            submitImage(context, image, imageCorners(a, (double) image.height() / image.width()), cam, a.color);
        }
        AnnotationTool.submitPreview(context, cam);
    }

    /** Soumet un quad image (image posée ou aperçu) aux coins {@code c} dans l'ordre bas-gauche
     *  → bas-droite → haut-droite → haut-gauche. */
    static void submitImage(LevelRenderContext context, ImageLibrary.Image image, Vec3[] c, Vec3 cam, int color) {
        float[][] v = new float[4][3];
        for (int i = 0; i < 4; i++) {
            // Positions are made relative to the camera before the float cast, which keeps
            // precision at large world coordinates.
            v[i] = new float[]{(float) (c[i].x - cam.x), (float) (c[i].y - cam.y), (float) (c[i].z - cam.z)};
        }
        // v is flipped: the bottom corners take v=1 and the top corners v=0.
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}}; // quad dans l'ordre des coins
        // Keeps only the alpha and forces RGB to white so the texture colours are not tinted:
        // 0x80FF4040 becomes 0x80FFFFFF.
        int argb = (color & ~0xFFFFFF) | 0xFFFFFF; // blanc ; l'opacité vient de l'alpha de la couleur
        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), RenderTypes.text(image.id()),
            (pose, buffer) -> {
                for (int i = 0; i < 4; i++) {
                    // UV2 240,240 is full brightness, so images ignore world lighting.
                    buffer.addVertex(pose, v[i][0], v[i][1], v[i][2]).setUv(uv[i][0], uv[i][1]).setUv2(240, 240).setColor(argb);
                }
                for (int i = 3; i >= 0; i--) { // émis aussi dans l'ordre inverse (recto-verso)
                    buffer.addVertex(pose, v[i][0], v[i][1], v[i][2]).setUv(uv[i][0], uv[i][1]).setUv2(240, 240).setColor(argb);
                }
            });
    }

    // ---- persistance

    private static void sync() {
        ClientLevel level = Minecraft.getInstance().level;
        // The same level object means nothing to reload.
        if (level == loadedLevel) return;
        Path next = level == null ? null : WorldFiles.file("annotations");
        // The level is recorded before the file check, so a level that maps to the same file keeps
        // the current list.
        loadedLevel = level;
        if (Objects.equals(next, file)) return;
        file = next;
        // The list is emptied before loading. A null file (no level) leaves it empty.
        list.clear();
        if (file != null) load(file);
    }

    private static void load(Path path) {
        if (!Files.exists(path)) return;
        try {
            // fromJson must finish before anything is added, so a malformed file adds no entries,
            // logs a warning and is left untouched on disk (changes stay in memory).
            list.addAll(fromJson(Files.readString(path, StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            file = null;
            BlockEdit.LOGGER.warn("Annotations illisibles ({}) : {}", path.getFileName(), e.getMessage());
        }
    }

    private static List<Annotation> fromJson(String json) {
        List<Annotation> out = new ArrayList<>();
        // The root must be a JSON array; anything else throws and is handled by the caller.
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject o = element.getAsJsonObject();
            List<Vec3> points = new ArrayList<>();
            for (JsonElement p : o.getAsJsonArray("points")) {
                JsonArray xyz = p.getAsJsonArray();
                points.add(new Vec3(xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble(), xyz.get(2).getAsDouble()));
            }
            // Entries without points are skipped because rendering reads the first point.
            if (points.isEmpty()) continue;
            out.add(new Annotation(
                Type.valueOf(o.get("type").getAsString()),
                o.get("dimension").getAsString(),
                o.get("color").getAsInt(),
                o.get("size").getAsFloat(),
                o.has("text") ? o.get("text").getAsString() : "",
                List.copyOf(points),
                Direction.byName(o.has("face") ? o.get("face").getAsString() : "up") instanceof Direction f ? f : Direction.UP,
                Direction.byName(o.has("up") ? o.get("up").getAsString() : "north") instanceof Direction u ? u : Direction.NORTH));
        }
        return out;
    }

    // ---- partage collaboratif

    /** Partage les annotations de la dimension courante. */
    public static void share() {
        String dim = dimension();
        List<Annotation> here = all().stream().filter(a -> a.dimension.equals(dim)).toList();
        if (here.isEmpty()) return;
        // Drops the 10-character "minecraft:" prefix from the share name.
        String name = (dim.startsWith("minecraft:") ? dim.substring(10) : dim) + " \u00b7 " + here.size() + " annotation(s)";
        Shared.upload("annotations", name, dim, toJson(here).getBytes(StandardCharsets.UTF_8));
    }

    /** Fusionne un partage téléchargé. @return le nombre d'annotations importées. */
    public static int importShared(byte[] data) {
        sync();
        try {
            // The whole share is parsed before merging, so a malformed one adds nothing and
            // returns 0. No duplicate check is made, so importing the same share twice adds
            // everything twice.
            List<Annotation> added = fromJson(new String(data, StandardCharsets.UTF_8));
            list.addAll(added);
            save();
            return added.size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static void save() {
        // Without a file (no level, or an unreadable file) changes stay in memory only.
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, toJson(list), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BlockEdit.LOGGER.warn("Annotations non sauvegardées : {}", e.getMessage());
        }
    }

    private static String toJson(List<Annotation> annotations) {
        JsonArray array = new JsonArray();
        for (Annotation a : annotations) {
            JsonObject o = new JsonObject();
            o.addProperty("type", a.type.name());
            o.addProperty("dimension", a.dimension);
            o.addProperty("color", a.color);
            o.addProperty("size", a.size);
            // Empty text is omitted; fromJson reads a missing text as "".
            if (!a.text.isEmpty()) o.addProperty("text", a.text);
            JsonArray points = new JsonArray();
            for (Vec3 p : a.points) {
                JsonArray xyz = new JsonArray();
                // Coordinates are rounded to the millimetre: 1.23456 is stored as 1.235.
                xyz.add(Math.round(p.x * 1000) / 1000.0);
                xyz.add(Math.round(p.y * 1000) / 1000.0);
                xyz.add(Math.round(p.z * 1000) / 1000.0);
                points.add(xyz);
            }
            o.add("points", points);
            // face and up are written only for images. Other types reload with UP/NORTH, the same
            // values the tool gives them.
            if (a.type == Type.IMAGE) {
                o.addProperty("face", a.face.getSerializedName());
                o.addProperty("up", a.up.getSerializedName());
            }
            array.add(o);
        }
        return array.toString();
    }
}
