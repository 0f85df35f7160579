/*
 * Holds the editor's current tool and its settings as static state. It turns mouse presses, drags,
 * releases, scrolls and key presses on the editor screen into block selections or hands them to
 * the matching draw, annotate, entity or brush tool. A drag is one gesture: pressed records the
 * selection mode in gesture, dragged and released act only while it is set, and released clears it
 * first. The selection algorithms are written here: the cuboid box, polygon and convex corners,
 * the wand flood fill, the sphere brush and the screen-space lasso fill. Previews are drawn from
 * the same state, in the world and as a screen overlay.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.annotate.AnnotationTool;
import fr.jalronor.blockedit.client.annotate.Annotations;
import fr.jalronor.blockedit.client.annotate.Ruler;
import fr.jalronor.blockedit.client.brush.Brush;
import fr.jalronor.blockedit.client.draw.ArrayTool;
import fr.jalronor.blockedit.client.draw.DeformTool;
import fr.jalronor.blockedit.client.draw.ModelTool;
import fr.jalronor.blockedit.client.draw.PathTool;
import fr.jalronor.blockedit.client.draw.ShapeTool;
import fr.jalronor.blockedit.client.draw.StampTool;
import fr.jalronor.blockedit.client.draw.TextTool;
import fr.jalronor.blockedit.client.draw.TreeTool;
import fr.jalronor.blockedit.client.entity.DisplayTool;
import fr.jalronor.blockedit.client.selection.PolySelection;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.client.selection.SelectionOps;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class EditorTools {
    /**
     * Upper bound for brushRadius when scrollRadius steps it.
     */
    public static final int BRUSH_MAX = 16;
    /**
     * The wand flood fill stops polling once this many positions are found, and a warning overlay
     * is shown.
     */
    private static final int WAND_LIMIT = 200_000;
    /**
     * Target number of screen samples over the lasso's bounding box; for example, a 600×400 pixel
     * box gives a step of sqrt(240000 / 60000) = 2 pixels, which is 300×200 samples.
     */
    private static final int LASSO_SAMPLES = 60_000;
    /**
     * Colour passed to the stroke of the box-selection gizmo.
     */
    private static final int PREVIEW = 0xFFFFFFFF;

    /**
     * label and description are the user-facing names and hints; with NONE, presses are ignored.
     */
    public enum Tool {
        BOX("Cuboïde", "Sélection en boîte : clic-glisser d'un coin à l'autre."),
        POLYGON("Polygonale", "Clic G = premier coin, clic D = coins suivants ; Y min/max = coins le plus bas/haut."),
        CONVEX("Convexe", "Clic G = premier coin, clic D = coins suivants ; enveloppe 3D des coins."),
        WAND("Baguette", "Sélectionne les blocs reliés au bloc cliqué."),
        BRUSH("Pinceau", "Peint la sélection sur les blocs (clic-glisser)."),
        LASSO("Lasso", "Trace un contour à l'écran pour sélectionner."),
        PICK("Pipette", "Clic G = bloc actif · Maj = bloc source."),
        PAINT("Peinture", "Brosse : peindre, sculpter, lisser… avec masques."),
        TERRAIN("Terrain", "Brosse de terrain : Autoshade, neige…"),
        SHAPE("Forme", "Pose une forme (sphère, cylindre, cube…)."),
        PATH("Chemin", "Courbe passant par des points, Entrée = appliquer."),
        MODEL("Modelage", "Points 3D reliés en volume ou en surface."),
        TEXT("Texte", "Écrit un texte en blocs."),
        STAMP("Tampon", "Pose le presse-papier ou un fichier au clic."),
        DEFORM("Déformation", "Courber, tordre, effiler, cage de contrôle ou édition proportionnelle de la sélection ; Entrée = appliquer."),
        ARRAY("Réseau", "Copies du presse-papier en ligne, en cercle ou le long d'un Chemin ; Entrée = poser."),
        TREE("Arbres", "Arbres procéduraux : clic G = poser (maintenu = à la chaîne), clic D = épingler l'aperçu."),
        RULER("Règle", "Mesure distances et dimensions."),
        ANNOTATE("Annotation", "Textes, flèches et dessins posés dans le monde."),
        DISPLAY("Display", "Crée et règle les entités Display / Marker."),
        NONE("Aucun", "");

        public final String label;
        public final String description;

        Tool(String label, String description) {
            this.label = label;
            this.description = description;
        }
    }

    /**
     * Current tool; every dispatch method below switches on it.
     */
    public static Tool tool = Tool.BOX;

    public static boolean isSelectionTool() {
        return selecting(tool);
    }

    /**
     * True for the six tools whose result is a block selection rather than a drawn or placed
     * object.
     */
    static boolean selecting(Tool t) {
        return t == Tool.BOX || t == Tool.POLYGON || t == Tool.CONVEX || t == Tool.WAND || t == Tool.BRUSH || t == Tool.LASSO;
    }

    /**
     * Radius of the sphere that brush() marks; scrollRadius keeps it within 0..BRUSH_MAX.
     */
    public static int brushRadius = 2;

    public enum WandMatch {
        SAME("Même bloc"), MATERIAL("Même matériau"), NON_AIR("Non-air"), FLUID("Fluides");

        public final String label;

        WandMatch(String label) {
            this.label = label;
        }

        /**
         * Cycles with wrap-around in both directions; for example, SAME (ordinal 0) with step -1
         * gives floorMod(-1, 4) = 3, which is FLUID.
         */
        WandMatch next(int step) {
            return values()[Math.floorMod(ordinal() + step, values().length)];
        }
    }

    public static WandMatch wandMatch = WandMatch.SAME;
    /**
     * When true the wand visits all 26 neighbours, including edges and corners; otherwise it
     * visits only the 6 face neighbours.
     */
    public static boolean wandDiagonal;

    /**
     * Selection mode captured when a gesture starts; non-null only between a press that began a
     * gesture and its release.
     */
    private static SelectionOps.@Nullable Mode gesture;
    /**
     * Corners of the box being dragged: both are set on press, and only the end follows the
     * cursor.
     */
    private static @Nullable BlockPos boxStart;
    private static @Nullable BlockPos boxEnd;
    /**
     * Block where the brush sphere was last applied in this stroke, so a drag that stays on the
     * same block does not reapply it; cleared on each press.
     */
    private static @Nullable BlockPos lastBrush;
    /**
     * Lasso outline as screen-pixel {x, y} points, in drawing order.
     */
    private static final List<double[]> lasso = new ArrayList<>();
    /**
     * Erase rectangle {x0, y0, x1, y1} in screen pixels; set only while an annotation-erase drag
     * is in progress.
     */
    private static double @Nullable [] eraseRect;
    /**
     * Last ray under the cursor, stored by hoverRay and read by hovered.
     */
    private static @Nullable Vec3 hoverEye;
    private static @Nullable Vec3 hoverDir;

    private EditorTools() {
    }

    public static boolean isTool(Tool t) {
        return tool == t;
    }

    /**
     * True when the current tool has an unfinished operation that Enter, Escape or Backspace can
     * act on; each tool reports its own state.
     */
    static boolean drawPending() {
        return tool == Tool.SHAPE && ShapeTool.isPending() || tool == Tool.PATH && PathTool.isPending()
                || tool == Tool.MODEL && ModelTool.isPending() || tool == Tool.TEXT && TextTool.isPending()
                || tool == Tool.ARRAY && ArrayTool.isPending() || tool == Tool.DEFORM && DeformTool.isPending()
                || tool == Tool.TREE && TreeTool.isPinned()
                || tool == Tool.RULER && Ruler.isPending()
                || tool == Tool.ANNOTATE && AnnotationTool.inStroke();
    }

    /**
     * Returns true when the key was used. Undoing the last annotation or polygon corner with
     * Backspace is checked before drawPending, so it also works when nothing is pending. After
     * that, Enter generally confirms, Escape cancels, and any other key is left for the caller.
     */
    static boolean drawKey(boolean enter, boolean escape, boolean backspace) {
        if (tool == Tool.ANNOTATE && backspace && !AnnotationTool.inStroke()) {
            Annotations.removeLast();
            return true;
        }
        if (cornerTool() && backspace && PolySelection.kind() != null) {
            PolySelection.removeLast();
            return true;
        }
        // Nothing pending, so the key is not consumed.
        if (!drawPending()) return false;
        if (tool == Tool.RULER) {
            if (escape) Ruler.clear();
            else if (backspace) Ruler.removeLast();
            else return false;
            return true;
        }
        if (tool == Tool.ANNOTATE) {
            if (!escape) return false;
            AnnotationTool.cancel();
            return true;
        }
        if (tool == Tool.SHAPE) {
            if (enter) ShapeTool.confirm();
            else if (escape) ShapeTool.cancel();
            else return false;
        } else if (tool == Tool.DEFORM) {
            if (enter) DeformTool.confirm();
            else if (escape) DeformTool.cancel();
            else return false;
        } else if (tool == Tool.TREE) {
            // Escape on the tree tool drops the pinned preview instead of cancelling.
            if (enter) TreeTool.confirm();
            else if (escape) TreeTool.unpin();
            else return false;
        } else if (tool == Tool.ARRAY) {
            if (enter) ArrayTool.confirm();
            else if (escape) ArrayTool.cancel();
            else return false;
        } else if (tool == Tool.TEXT) {
            if (enter) TextTool.confirm();
            else if (escape) TextTool.cancel();
            else return false;
        } else if (tool == Tool.MODEL) {
            if (enter) ModelTool.confirm();
            else if (escape) ModelTool.cancel();
            else if (backspace) ModelTool.removeSelected();
            else return false;
        } else {
            // This branch is reached only by PATH, the last tool that drawPending can report after
            // the branches above.
            if (enter) PathTool.confirm();
            else if (escape) PathTool.cancel();
            else if (backspace) PathTool.removeSelected();
            else return false;
        }
        return true;
    }

    static boolean inGesture() {
        return gesture != null;
    }

    /**
     * Tools that return from the switch never start a gesture, so later drag and release events
     * are ignored for them. Every other case reaches the last line and stores the mode as gesture.
     */
    static void pressed(double mx, double my, int width, int height) {
        if (tool == Tool.NONE) return;
        if (tool == Tool.PICK) {
            pick(mx, my, width, height);
            return;
        }
        Brush.use(tool == Tool.TERRAIN);
        // Read once per press; a mode change during a drag does not affect the stroke.
        SelectionOps.Mode mode = SelectionOps.currentMode();
        BlockHitResult hit = EditorCamera.pick(mx, my, width, height);
        switch (tool) {
            case BOX -> {
                // Without a block under the cursor, no gesture starts and the drag is ignored.
                if (hit == null) return;
                boxStart = boxEnd = hit.getBlockPos();
            }
            case POLYGON, CONVEX -> {
                // A click on an existing corner grabs it; elsewhere it starts a
                // new shape at the block under the cursor.
                int index = pick(PolySelection.corners(), EditorCamera.eye(), EditorCamera.ray(mx, my, width, height));
                // No grabbed corner: the click starts a new shape and returns, so no drag follows.
                if (index < 0) {
                    if (hit != null) PolySelection.first(polyKind(), hit.getBlockPos());
                    return;
                }
                PolySelection.grabbed = index;
            }
            case WAND -> {
                // With fluid matching, the pick is repeated with the extra flag set to true.
                if (wandMatch == WandMatch.FLUID) hit = EditorCamera.pick(mx, my, width, height, true);
                if (hit != null) wand(hit.getBlockPos(), mode);
                return;
            }
            case BRUSH -> {
                // Remplacer vide d'abord la sélection, puis le pinceau ajoute.
                if (mode == SelectionOps.Mode.REPLACE) Selection.clear();
                // Subtract stays subtract and every other mode becomes ADD, so each sphere adds to
                // the stroke.
                if (mode != SelectionOps.Mode.SUBTRACT) mode = SelectionOps.Mode.ADD;
                lastBrush = null;
                // Set before brush() because brush returns early while gesture is null.
                gesture = mode;
                if (hit != null) brush(hit.getBlockPos());
            }
            case LASSO -> {
                lasso.clear();
                // The press position is the first lasso point.
                lasso.add(new double[]{mx, my});
            }
            case PAINT, TERRAIN -> Brush.pressed(hit, EditorCamera.eye(), EditorCamera.ray(mx, my, width, height));
            case SHAPE -> {
                ShapeTool.click(hit);
                return;
            }
            case PATH -> {
                PathTool.click(hit, EditorCamera.eye(), EditorCamera.ray(mx, my, width, height));
                return;
            }
            case MODEL -> {
                ModelTool.click(hit, EditorCamera.eye(), EditorCamera.ray(mx, my, width, height));
                return;
            }
            case TEXT -> {
                TextTool.click(hit, EditorCamera.ray(mx, my, width, height));
                return;
            }
            case STAMP -> {
                StampTool.click(hit);
                // Only with multiple does the press go on to start a gesture, so drags and the
                // release reach StampTool.
                if (!StampTool.multiple) return;
            }
            case DEFORM -> {
                DeformTool.click(hit, EditorCamera.eye(), EditorCamera.ray(mx, my, width, height));
                return;
            }
            case ARRAY -> {
                ArrayTool.click(hit);
                return;
            }
            case TREE -> TreeTool.pressed();
            case RULER -> {
                Ruler.click(hit);
                return;
            }
            case ANNOTATE -> {
                if (AnnotationTool.mode == AnnotationTool.Mode.ERASE) {
                    // Erase mode starts as a zero-size rectangle at the cursor.
                    eraseRect = new double[]{mx, my, mx, my};
                } else {
                    AnnotationTool.pressed(hit, EditorCamera.eye(), EditorCamera.ray(mx, my, width, height));
                    // A press that did not begin a stroke starts no gesture.
                    if (!AnnotationTool.inStroke()) return;
                }
            }
            case DISPLAY -> {
                DisplayTool.click(hit, EditorCamera.eye(), EditorCamera.ray(mx, my, width, height));
                return;
            }
            default -> {
            }
        }
        gesture = mode;
    }

    static void dragged(double mx, double my, int width, int height) {
        if (gesture == null) return;
        switch (tool) {
            case BOX -> {
                BlockHitResult hit = EditorCamera.pick(mx, my, width, height);
                if (hit != null) boxEnd = hit.getBlockPos();
            }
            case POLYGON, CONVEX -> {
                // Snap the grabbed corner onto the block under the cursor.
                BlockHitResult hit = EditorCamera.pick(mx, my, width, height);
                // The corner is moved only when the block under the cursor differs from its
                // current position, so hovering over one block does not call moveCorner again.
                if (hit != null && PolySelection.grabbed >= 0
                        && !hit.getBlockPos().equals(PolySelection.corners().get(PolySelection.grabbed)))
                    PolySelection.moveCorner(PolySelection.grabbed, hit.getBlockPos());
            }
            case BRUSH -> {
                BlockHitResult hit = EditorCamera.pick(mx, my, width, height);
                if (hit != null) brush(hit.getBlockPos());
            }
            case LASSO -> {
                double[] last = lasso.getLast();
                // A point is added only at a Manhattan distance of at least 2 pixels from the last
                // one; a move from (100,100) to (101,100) is dropped, while one to (101,101) is
                // kept.
                if (Math.abs(mx - last[0]) + Math.abs(my - last[1]) >= 2) lasso.add(new double[]{mx, my});
            }
            case PAINT, TERRAIN -> {
                BlockHitResult hit = EditorCamera.pick(mx, my, width, height);
                Brush.dragged(hit, EditorCamera.eye(), EditorCamera.ray(mx, my, width, height));
            }
            case STAMP -> StampTool.dragged(EditorCamera.pick(mx, my, width, height));
            case TREE -> TreeTool.dragged(EditorCamera.pick(mx, my, width, height));
            case ANNOTATE -> {
                if (eraseRect != null) {
                    eraseRect[2] = mx;
                    eraseRect[3] = my;
                } else AnnotationTool.dragged(EditorCamera.pick(mx, my, width, height));
            }
            default -> {
            }
        }
    }

    static void released(int width, int height) {
        if (gesture == null) return;
        SelectionOps.Mode mode = gesture;
        // Cleared before dispatching, so the gesture ends even if the tool's release handler
        // throws.
        gesture = null;
        switch (tool) {
            case BOX -> {
                if (boxStart != null && boxEnd != null) SelectionOps.applyBox(boxStart, boxEnd, mode);
                boxEnd = boxStart = null;
            }
            case LASSO -> {
                // Fewer than three points enclose no area, so the outline is discarded.
                if (lasso.size() >= 3) SelectionOps.apply(lassoBlocks(width, height), mode);
                lasso.clear();
            }
            case PAINT, TERRAIN -> Brush.released();
            case STAMP -> StampTool.released();
            case TREE -> TreeTool.released();
            case ANNOTATE -> {
                if (eraseRect != null) erase(eraseRect, width, height);
                else AnnotationTool.released();
                // Cleared after both branches, so the next press starts in a fresh state.
                eraseRect = null;
            }
            default -> {
            }
        }
    }

    /** Ray under the cursor, used for hover previews. */
    static void hoverRay(@Nullable Vec3 eye, @Nullable Vec3 dir) {
        hoverEye = eye;
        hoverDir = dir;
    }

    /** Index of the box under the hover ray, or -1. */
    public static int hovered(List<BlockPos> boxes) {
        // Outside the editor screen this returns -1, so hover previews stop when another screen is
        // open.
        if (hoverEye == null || hoverDir == null
                || !(Minecraft.getInstance().gui.screen() instanceof EditorScreen)) return -1;
        return pick(boxes, hoverEye, hoverDir);
    }

    /** Nearest box struck by the ray, or -1. */
    public static int pick(List<BlockPos> boxes, Vec3 eye, Vec3 dir) {
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        Vec3 end = eye.add(dir.scale(512));
        for (int i = 0; i < boxes.size(); i++) {
            Optional<Vec3> p = new AABB(boxes.get(i)).inflate(0.1).clip(eye, end);
            if (p.isPresent() && p.get().distanceToSqr(eye) < bestDist) {
                bestDist = p.get().distanceToSqr(eye);
                best = i;
            }
        }
        return best;
    }

    public static boolean cornerTool() {
        return tool == Tool.POLYGON || tool == Tool.CONVEX;
    }

    private static PolySelection.Kind polyKind() {
        return tool == Tool.POLYGON ? PolySelection.Kind.POLYGON : PolySelection.Kind.CONVEX;
    }

    /** Tools for which a short right click adds a point (polygon/convex corner or tree pin). */
    static boolean shortRightClickTool() {
        return cornerTool() || tool == Tool.TREE;
    }

    /**
     * A tree pin is passed even a null hit and TreeTool handles it; a corner needs a block under
     * the cursor.
     */
    static void addCorner(double mx, double my, int width, int height) {
        BlockHitResult hit = EditorCamera.pick(mx, my, width, height);
        if (tool == Tool.TREE) TreeTool.pin(hit);
        else if (hit != null) PolySelection.add(polyKind(), hit.getBlockPos());
    }

    private static void erase(double[] r, int width, int height) {
        // A drag under 4 pixels in Manhattan size counts as a click, which erases through
        // AnnotationTool.pressed with the ray at the start point.
        if (Math.abs(r[2] - r[0]) + Math.abs(r[3] - r[1]) < 4) {
            AnnotationTool.pressed(null, EditorCamera.eye(), EditorCamera.ray(r[0], r[1], width, height));
            return;
        }
        // Rays through the rectangle's four screen corners, taken in order around it, with the
        // centre ray beside them; removeInside returns how many annotations it removed.
        Vec3[] corners = {
                EditorCamera.ray(r[0], r[1], width, height), EditorCamera.ray(r[2], r[1], width, height),
                EditorCamera.ray(r[2], r[3], width, height), EditorCamera.ray(r[0], r[3], width, height)};
        Vec3 center = EditorCamera.ray((r[0] + r[2]) / 2, (r[1] + r[3]) / 2, width, height);
        int n = Annotations.removeInside(EditorCamera.eye(), corners, center);
        ToolSlot.overlay("§7" + n + " annotation(s) effacée(s)");
    }

    /** Radius steppers: paint/terrain radius, brush, path, tree height. */
    static boolean scrollRadius(double amount) {
        // Only the sign is used: any positive amount steps by +1 and any negative amount by -1.
        // Brush and DisplayTool receive the raw amount instead.
        int step = (int) Math.signum(amount);
        if (tool == Tool.PAINT || tool == Tool.TERRAIN) {
            Brush.scroll(amount);
        } else if (tool == Tool.BRUSH) {
            brushRadius = Math.clamp(brushRadius + step, 0, BRUSH_MAX);
        } else if (tool == Tool.PATH) {
            PathTool.radius = Math.clamp(PathTool.radius + step, 0, 16);
        } else if (tool == Tool.DISPLAY) {
            return DisplayTool.scroll(amount);
        } else if (tool == Tool.TREE && TreeTool.scrollHeight) {
            // Shift steps tree height by 5 instead of 1, clamped to 3..96; for example, 94 plus 5
            // gives 99, which is clamped to 96.
            TreeTool.height = Math.clamp(TreeTool.height
                    + step * (Minecraft.getInstance().hasShiftDown() ? 5 : 1), 3, 96);
        } else return false;
        return true;
    }

    // --- Rendering -----------------------------------------------------------

    public static void renderWorld() {
        // Brush, ruler and annotation previews are drawn even when the editor screen is closed;
        // the other tool previews need it open.
        if (tool == Tool.PAINT || tool == Tool.TERRAIN) Brush.renderWorld();
        Ruler.renderWorld();
        Annotations.renderWorld();
        if (Minecraft.getInstance().gui.screen() instanceof EditorScreen) {
            if (tool == Tool.SHAPE) ShapeTool.renderWorld();
            if (tool == Tool.PATH) PathTool.renderWorld();
            if (tool == Tool.MODEL) ModelTool.renderWorld();
            if (tool == Tool.TEXT) TextTool.renderWorld();
            if (tool == Tool.STAMP) StampTool.renderWorld();
            if (tool == Tool.ARRAY) ArrayTool.renderWorld();
            if (tool == Tool.DEFORM) DeformTool.renderWorld();
            if (tool == Tool.TREE) TreeTool.renderWorld();
            if (tool == Tool.ANNOTATE) AnnotationTool.renderWorld();
            if (tool == Tool.DISPLAY) DisplayTool.renderWorld();
        }
        if (gesture == null) return;
        if (tool == Tool.BOX && boxStart != null && boxEnd != null) {
            // The corners are sorted, and the maximum is extended by 1 so whole blocks are
            // covered; start (0,0,0) and end (2,0,-1) give an AABB from (0,0,-1) to (3,1,1).
            BlockPos a = BlockPos.min(boxStart, boxEnd);
            BlockPos b = BlockPos.max(boxStart, boxEnd);
            Gizmos.cuboid(new AABB(a.getX(), a.getY(), a.getZ(), b.getX() + 1, b.getY() + 1, b.getZ() + 1),
                    GizmoStyle.stroke(PREVIEW, 2)).setAlwaysOnTop();
        }
    }

    static void render(GuiGraphicsExtractor g) {
        // The erase rectangle is drawn normalised, so dragging up or left works too.
        if (gesture != null && eraseRect != null) {
            int x0 = (int) Math.min(eraseRect[0], eraseRect[2]), y0 = (int) Math.min(eraseRect[1], eraseRect[3]);
            int x1 = (int) Math.max(eraseRect[0], eraseRect[2]), y1 = (int) Math.max(eraseRect[1], eraseRect[3]);
            g.fill(x0, y0, x1, y1, 0x30FF5050);
            g.outline(x0, y0, x1 - x0, y1 - y0, 0xFFFF5050);
        }
        if (gesture == null || tool != Tool.LASSO || lasso.size() < 2) return;
        for (int i = 0; i < lasso.size(); i++) {
            double[] a = lasso.get(i);
            // The closing segment, from the last point back to the first, is drawn in its own
            // colour.
            double[] b = lasso.get((i + 1) % lasso.size()); // last segment closes the loop
            line(g, a[0], a[1], b[0], b[1], i == lasso.size() - 1 ? 0x80FFFFFF : 0xFFFFD040);
        }
    }

    /**
     * Draws single-pixel fills, one per pixel along the longer axis. max(1, steps) avoids dividing
     * by zero when the endpoints coincide, which draws one pixel. For example, (0,0) to (3,1)
     * gives 3 steps and plots (0,0), (1,0), (2,1) and (3,1).
     */
    private static void line(GuiGraphicsExtractor g, double x0, double y0, double x1, double y1, int color) {
        int steps = (int) Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int x = (int) Math.round(x0 + (x1 - x0) * i / Math.max(1, steps));
            int y = (int) Math.round(y0 + (y1 - y0) * i / Math.max(1, steps));
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    // --- Algorithms ----------------------------------------------------------

    static void pick(double mx, double my, int width, int height) {
        BlockHitResult hit = EditorCamera.pick(mx, my, width, height);
        ClientLevel level = Minecraft.getInstance().level;
        if (hit == null || level == null) return;
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (Minecraft.getInstance().hasShiftDown()) EditorBlocks.setSource(state);
        else EditorBlocks.setActive(state);
    }

    /**
     * Breadth-first fill from start over neighbours that pass the chosen predicate, with the
     * result applied as a single selection. found is both the visited set and the result, and only
     * accepted positions go into it, so a rejected block can be tested again from another
     * neighbour. Unloaded positions are skipped. The limit is checked once per polled position, so
     * found can exceed WAND_LIMIT by at most the neighbour count minus one.
     */
    private static void wand(BlockPos start, SelectionOps.Mode mode) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        BlockState first = level.getBlockState(start);
        Predicate<BlockState> accept = switch (wandMatch) {
            case SAME -> s -> s.is(first.getBlock());
            case MATERIAL -> {
                // Famille de bloc mise en cache par bloc.
                String material = material(first.getBlock());
                Map<Block, String> cache = new HashMap<>();
                // The cache lives for one fill and maps each Block to its family key, so the
                // string work runs once per block type rather than once per visited block.
                yield s -> !s.isAir() && material.equals(cache.computeIfAbsent(s.getBlock(), EditorTools::material));
            }
            case NON_AIR -> s -> !s.isAir();
            case FLUID -> s -> !s.getFluidState().isEmpty() && s.getFluidState().getType().isSame(first.getFluidState().getType());
        };
        // && binds tighter than ||: the fill is refused on air unless matching fluids, and
        // whenever the start block fails its own predicate, such as FLUID clicked on a dry block.
        if (first.isAir() && wandMatch != WandMatch.FLUID || !accept.test(first)) return;
        LongOpenHashSet found = new LongOpenHashSet();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        found.add(start.asLong());
        queue.add(start);
        while (!queue.isEmpty() && found.size() < WAND_LIMIT) {
            BlockPos p = queue.poll();
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        int n = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                        // n counts the non-zero offsets: 1 is a face, 2 an edge, 3 a corner.
                        // Without diagonals only n == 1 is kept.
                        if (n == 0 || !wandDiagonal && n > 1) continue;
                        BlockPos next = p.offset(dx, dy, dz);
                        if (found.contains(next.asLong()) || !level.isLoaded(next)) continue;
                        BlockState state = level.getBlockState(next);
                        if (!accept.test(state)) continue;
                        found.add(next.asLong());
                        queue.add(next);
                    }
        }
        if (found.size() >= WAND_LIMIT)
            ToolSlot.overlay("§eBaguette : limite de " + WAND_LIMIT + " blocs atteinte.");
        SelectionOps.apply(found, mode);
    }

    /** Shape suffixes stripped for the "same material" match; longer variants come before their shorter forms. */
    private static final String[] SHAPE_SUFFIXES = {
            "_wall_hanging_sign", "_hanging_sign", "_wall_sign", "_sign", "_stairs", "_slab", "_wall",
            "_fence_gate", "_fence", "_pressure_plate", "_button", "_trapdoor", "_door",
            "_pane", "_pillar", "_block"};

    /** Family key of a block: shape suffix, plural and "_plank" stripped. */
    static String material(Block block) {
        String id = BuiltInRegistries.BLOCK.getKey(block).getPath();
        for (String suffix : SHAPE_SUFFIXES) {
            if (id.endsWith(suffix) && id.length() > suffix.length()) {
                id = id.substring(0, id.length() - suffix.length());
                break;
            }
        }
        if (id.endsWith("s") && id.length() > 3) id = id.substring(0, id.length() - 1);
        if (id.endsWith("_plank")) id = id.substring(0, id.length() - "_plank".length());
        return id;
    }

    /**
     * Marks every block within the ball dx²+dy²+dz² ≤ r²+r and applies it at once with the
     * gesture's mode. The +r widens the ball: with r = 2 the bound is 6, so (2,1,1) is inside and
     * (2,2,0), at 8, is outside. r = 0 marks only the centre.
     */
    private static void brush(BlockPos center) {
        if (center.equals(lastBrush) || gesture == null) return;
        lastBrush = center;
        int r = brushRadius;
        LongOpenHashSet sphere = new LongOpenHashSet();
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++)
                    if (dx * dx + dy * dy + dz * dz <= r * r + r)
                        sphere.add(BlockPos.asLong(center.getX() + dx, center.getY() + dy, center.getZ() + dz));
        SelectionOps.apply(sphere, gesture);
    }

    /** Scanline fill over a coarse screen grid with an even-odd lasso test. */
    private static LongOpenHashSet lassoBlocks(int width, int height) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] p : lasso) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        double area = (maxX - minX) * (maxY - minY);
        double step = Math.max(1, Math.sqrt(area / LASSO_SAMPLES));
        LongOpenHashSet blocks = new LongOpenHashSet();
        for (double y = minY; y <= maxY; y += step)
            for (double x = minX; x <= maxX; x += step)
                if (insideLasso(x, y)) {
                    BlockHitResult hit = EditorCamera.pick(x, y, width, height);
                    if (hit != null) blocks.add(hit.getBlockPos().asLong());
                }
        return blocks;
    }

    private static boolean insideLasso(double x, double y) {
        boolean inside = false;
        // j starts at the last point, so the closing edge from the last point to the first is
        // tested too.
        for (int i = 0, j = lasso.size() - 1; i < lasso.size(); j = i++) {
            double[] a = lasso.get(i);
            double[] b = lasso.get(j);
            // An edge counts when it straddles the horizontal line through y and crosses it to the
            // right of x; each crossing flips inside. The strict > gives a half-open rule, so a
            // vertex lying exactly on y is counted once. Straddling ensures a[1] ≠ b[1], so the
            // division is never by zero.
            if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) inside = !inside;
        }
        return inside;
    }
}
