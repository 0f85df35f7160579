package fr.jalronor.blockedit.client.annotate;

import fr.jalronor.blockedit.client.draw.DrawFill;
import fr.jalronor.blockedit.client.editor.EditorTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Le mode « Annotation » : pose des annotations sur le décor (texte, dessin, ligne, flèche,
 * cadre, image) ou les gomme. Le placement se lit dans l'aperçu monde (voir {@link #renderWorld}) :
 * tracé fantôme qui suit le glisser, texte ou image fantôme qui suit le viseur.
 */
public final class AnnotationTool {

    /**
     * ERASE carries no type, so its label falls back to "Gomme", and code that checks mode.type ==
     * null treats it as the mode that never builds or places an annotation.
     */
    public enum Mode {
        TEXT(Annotations.Type.TEXT), DRAW(Annotations.Type.DRAW), LINE(Annotations.Type.LINE),
        ARROW(Annotations.Type.ARROW), BOX(Annotations.Type.BOX), IMAGE(Annotations.Type.IMAGE),
        ERASE(null);

        public final Annotations.@Nullable Type type;
        public final String label;

        Mode(Annotations.@Nullable Type type) {
            this.type = type;
            this.label = type == null ? "Gomme" : type.label;
        }
    }

    /** Palette fixe ; seul l'indice de couleur est stocké. */
    public static final int[] COLORS = {
        0xFFFFFFFF, 0xFFFF4040, 0xFFFF9020, 0xFFFFE040, 0xFF40E040, 0xFF40E0FF, 0xFF4080FF, 0xFFE040FF, 0xFF202020
    };
    public static final String[] COLOR_NAMES = {"Blanc", "Rouge", "Orange", "Jaune", "Vert", "Cyan", "Bleu", "Magenta", "Noir"};

    public static final int SIZE_MAX = 32;
    public static final int TEXT_MAX = 80;

    private static final int DRAW_POINTS_MAX = 4000;
    private static final double DRAW_STEP = 0.20;    // 20 cm minimum entre deux points d'un dessin
    /** Distance (blocs) maximale entre le rayon du viseur et l'annotation gommée. */
    private static final double ERASE_REACH = 0.8;

    public static Mode mode = Mode.TEXT;
    public static int color = 1;
    public static int size = 3;
    public static String text = "";
    public static String image = "";
    public static int imageOpacity = 100; // % — devient l'alpha de la couleur de l'image

    private static @Nullable List<Vec3> stroke; // points en cours (null = rien en cours)
    private static @Nullable BlockHitResult hovered; // bloc visé maintenant (aperçu monde)
    private static Vec3 hoverDir = new Vec3(0, 0, -1);   // regard en cours (aperçu d'image)

    private AnnotationTool() {
    }

    /** Couleur courante en ARGB opaque. */
    public static int argb() {
        // floorMod keeps any stored index inside the palette, even a negative or out-of-range one:
        // with 9 colours, 10 maps to 1 and -1 maps to 8.
        return COLORS[Math.floorMod(color, COLORS.length)];
    }

    public static boolean inStroke() {
        return stroke != null;
    }

    /** Bloc visé + direction de regard mis à jour chaque frame (pour l'aperçu monde). */
    public static void hover(@Nullable BlockHitResult hit, @Nullable Vec3 dir) {
        hovered = hit;
        if (dir != null) {
            hoverDir = dir;
        }
    }

    /** Début d'un tracé ; texte et image se posent immédiatement. */
    public static void pressed(@Nullable BlockHitResult hit, Vec3 eye, Vec3 dir) {
        switch (mode) {
            case TEXT -> {
                if (hit != null && !text.isBlank()) {
                    // Blank text places nothing. The anchor sits 0.4 blocks above the surface
                    // point, the same offset the ghost preview uses.
                    Annotations.add(annotation(Annotations.Type.TEXT, List.of(surface(hit).add(0, 0.4, 0)),
                        Direction.UP, Direction.NORTH));
                }
            }
            // Both corners start on the clicked block, so a click with no drag still gives a
            // one-block box.
            case BOX -> {
                // Les coins du cadre se calent sur les centres de blocs plutôt que sur les surfaces.
                if (hit != null) stroke = new ArrayList<>(List.of(Vec3.atCenterOf(hit.getBlockPos()), Vec3.atCenterOf(hit.getBlockPos())));
            }
            case IMAGE -> {
                if (hit != null && !image.isEmpty()) {
                    Annotations.add(imageAt(hit, dir));
                }
            }
            case ERASE -> {
                Annotations.Annotation a = Annotations.nearest(eye, dir, ERASE_REACH);
                if (a != null) Annotations.remove(a);
            }
            default -> {
                // The start point is seeded twice so dragged() can always overwrite index 1 and
                // released() can spot a stroke that never moved.
                if (hit != null) stroke = new ArrayList<>(List.of(surface(hit), surface(hit)));
            }
        }
    }

    /** Mise à jour du tracé en cours (ajout de points en dessin, second point sinon). */
    public static void dragged(@Nullable BlockHitResult hit) {
        if (stroke == null || hit == null) return;
        Vec3 p = mode == Mode.BOX ? Vec3.atCenterOf(hit.getBlockPos()) : surface(hit);
        if (mode == Mode.DRAW) {
            // Drawing stops growing at 4000 points, and new points closer than 0.20 blocks to the
            // previous one are dropped.
            if (stroke.size() < DRAW_POINTS_MAX && p.distanceTo(stroke.getLast()) >= DRAW_STEP) stroke.add(p);
        } else {
            // Line, arrow and box keep exactly two points; only the end point follows the drag.
            stroke.set(1, p);
        }
    }

    /** Fin d'un tracé (relâcher) → annotation posée. Un tracé quasi nul de deux points est
     *  ignoré, sauf pour le cadre (un seul bloc reste un cadre valide). */
    public static void released() {
        List<Vec3> points = stroke;
        // The stroke is cleared before any early return, so every release ends the stroke.
        stroke = null;
        if (points == null || mode.type == null) return;
        // A two-point stroke shorter than 0.1 blocks counts as a click and places nothing.
        if (mode != Mode.BOX && points.size() == 2 && points.get(0).distanceTo(points.get(1)) < 0.1) return;
        // This duplicate is only removed once the drag has added points, so a drawing always keeps
        // at least two points.
        if (mode == Mode.DRAW && points.size() > 2) points.remove(1); // doublon du point de départ
        Annotations.add(annotation(mode.type, List.copyOf(points), Direction.UP, Direction.NORTH));
    }

    public static void cancel() {
        stroke = null;
    }

    /** Point d'annotation posé sur la face visée, pas enfoncé dans le décor. */
    private static Vec3 surface(BlockHitResult hit) {
        // Moves the point 0.03 blocks out along the face normal.
        return hit.getLocation().add(hit.getDirection().getUnitVec3().scale(0.03));
    }

    private static Annotations.Annotation annotation(Annotations.Type type, List<Vec3> points, Direction face, Direction up) {
        // For images the opacity becomes the alpha over white: 100 % gives round(255.0)=255, so
        // 0xFFFFFFFF; 10 % gives round(25.5)=26, so alpha 0x1A.
        int c = type == Annotations.Type.IMAGE ? (Math.round(imageOpacity * 2.55f) << 24) | 0xFFFFFF : argb();
        return new Annotations.Annotation(type, Annotations.dimension(), c, size,
            type == Annotations.Type.IMAGE ? image : (type == Annotations.Type.TEXT ? text.strip() : ""), points, face, up);
    }

    /** Image posée sur la face visée ; au sol ou au plafond, orientée selon le regard. */
    private static Annotations.Annotation imageAt(BlockHitResult hit, Vec3 dir) {
        Direction face = hit.getDirection();
        // On floors and ceilings the image top points along the horizontal look direction; on
        // walls it always points up.
        Direction up = face.getAxis().isVertical()
            ? Direction.getApproximateNearest(dir.x, 0, dir.z) // haut de l'image dans le sens du regard
            : Direction.UP;
        // Block centre plus 0.5 along the normal gives the centre of the hit face.
        Vec3 center = Vec3.atCenterOf(hit.getBlockPos()).add(face.getUnitVec3().scale(0.5));
        return annotation(Annotations.Type.IMAGE, List.of(center), face, up);
    }

    /** Aperçu monde : le tracé en cours et, en mode texte, le placement fantôme sous le viseur. */
    public static void renderWorld() {
        if (stroke != null && mode.type != null) {
            Annotations.render(annotation(mode.type, stroke, Direction.UP, Direction.NORTH), argb());
        }
        if (stroke == null && mode == Mode.TEXT && hovered != null && !text.isBlank()) {
            Annotations.render(annotation(Annotations.Type.TEXT, List.of(surface(hovered).add(0, 0.4, 0)), Direction.UP, Direction.NORTH),
                argb() & 0x80FFFFFF);
        }
    }

    /** Aperçu fantôme des images (en cours de placement, pas encore posées). */
    static void submitPreview(LevelRenderContext context, Vec3 cam) {
        // The image ghost shows only while the annotation tool is active, the aim is on a block,
        // and an image name is set.
        if (mode != Mode.IMAGE || hovered == null || image.isEmpty() || !EditorTools.isTool(EditorTools.Tool.ANNOTATE)) return;
        ImageLibrary.Image img = ImageLibrary.get(image);
        if (img == null) return;
        Annotations.Annotation a = imageAt(hovered, hoverDir);
        Annotations.submitImage(context, img, Annotations.imageCorners(a, (double) img.height() / img.width()), cam, 0x80FFFFFF);
    }

    /** Ligne d'état dans le HUD. */
    public static String status() {
        return "Annotation \u00b7 " + mode.label + " \u00b7 rel\u00e2cher = poser \u00b7 \u00c9chap = annuler";
    }

    /** Persistance des réglages de l'outil. */
    public static void load(Properties p) {
        try {
            // An unknown mode name keeps the current mode.
            mode = Mode.valueOf(p.getProperty("annotate-mode", "TEXT"));
        } catch (IllegalArgumentException ignored) {
        }
        // Loaded values are clamped to their ranges: colour to a palette index, size 1..32,
        // opacity 10..100 %.
        color = DrawFill.intProp(p, "annotate-color", 1, 0, COLORS.length - 1);
        size = DrawFill.intProp(p, "annotate-size", 3, 1, SIZE_MAX);
        imageOpacity = DrawFill.intProp(p, "annotate-image-opacity", 100, 10, 100);
        image = p.getProperty("annotate-image", "");
        Annotations.visible = Boolean.parseBoolean(p.getProperty("annotations-visible", "true"));
        Ruler.visible = Boolean.parseBoolean(p.getProperty("ruler-visible", "true"));
    }

    public static void save(Properties p) {
        p.setProperty("annotate-mode", mode.name());
        p.setProperty("annotate-color", "" + color);
        p.setProperty("annotate-size", "" + size);
        p.setProperty("annotate-image-opacity", "" + imageOpacity);
        p.setProperty("annotate-image", image);
        p.setProperty("annotations-visible", "" + Annotations.visible);
        p.setProperty("ruler-visible", "" + Ruler.visible);
    }
}
