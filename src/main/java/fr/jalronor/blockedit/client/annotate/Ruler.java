package fr.jalronor.blockedit.client.annotate;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jalronor.blockedit.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Mesure de distances : les points cliqués sont dessinés en Gizmos dans le
 * monde avec la longueur de chaque segment et le total.
 */
public final class Ruler {
    private static final int POINT = 0xFF40E0FF;
    private static final int SEGMENT = 0xFF40E0FF;
    private static final int LABEL = 0xFFFFFFFF;
    /** Échelle des étiquettes 3D. */
    private static final float LABEL_SCALE = 0.04f;
    private static final int LABEL_BACKGROUND = 0x99000000;
    /** Étiquettes du cadre en cours, accumulées par renderWorld, puis dessinées par submitLabels. */
    private static final List<Label> labels = new ArrayList<>();

    /**
     * Scale is per label so the total can be drawn larger than segment labels.
     */
    private record Label(Vec3 pos, String text, int color, float scale) {}

    public static boolean visible = true;
    /**
     * Points in click order; each consecutive pair forms a segment.
     */
    private static final List<BlockPos> points = new ArrayList<>();

    private Ruler() {}

    public static boolean isPending() {
        return !points.isEmpty();
    }

    /**
     * The live list, not a copy: changes made through it affect the ruler.
     */
    public static List<BlockPos> points() {
        return points;
    }

    public static void click(@Nullable BlockHitResult hit) {
        // A null hit adds nothing.
        if (hit != null) points.add(hit.getBlockPos());
    }

    /** Retire le dernier point (annulation pas à pas). */
    public static void removeLast() {
        if (!points.isEmpty()) points.removeLast();
    }

    public static void clear() {
        points.clear();
    }

    public static double segment(int i) {
        // Measured between block centers: adjacent blocks give 1.00, diagonal neighbours in a
        // plane 1.41.
        return Vec3.atCenterOf(points.get(i)).distanceTo(Vec3.atCenterOf(points.get(i + 1)));
    }

    public static double total() {
        double sum = 0;
        // Sum over the size - 1 segments; 0 with zero or one point.
        for (int i = 0; i + 1 < points.size(); i++) sum += segment(i);
        return sum;
    }

    /**
     * Le delta signé entre le premier et le dernier point. Zéro tant qu'il n'y
     * en a pas deux.
     */
    public static BlockPos span() {
        // Last minus first, signed: from (10, 64, 5) to (7, 64, 9) gives (-3, 0, 4).
        return points.size() < 2 ? BlockPos.ZERO : points.getLast().subtract(points.getFirst());
    }

    /** Distance formatée en blocs, au centième. */
    public static String format(double length) {
        return String.format(Locale.ROOT, "%.2f", length);
    }

    public static void renderWorld() {
        // Nothing is queued when hidden, so submitLabels finds an empty list.
        if (!visible || points.isEmpty()) return;
        for (int i = 0; i < points.size(); i++) {
            // Trait plus épais sur le dernier point pour se repérer pendant la saisie.
            Gizmos.cuboid(new AABB(points.get(i)).inflate(0.03), GizmoStyle.stroke(POINT, i == points.size() - 1 ? 3f : 2f))
                    .setAlwaysOnTop();
            if (i == 0) continue;
            Vec3 a = Vec3.atCenterOf(points.get(i - 1));
            Vec3 b = Vec3.atCenterOf(points.get(i));
            Gizmos.line(a, b, SEGMENT, 2f).setAlwaysOnTop();
            BlockPos delta = points.get(i).subtract(points.get(i - 1));
            // Center distance, then absolute block counts per axis, e.g. "5.00 (3, 0, 4)".
            String text = format(segment(i - 1)) + " (" + Math.abs(delta.getX()) + ", " + Math.abs(delta.getY()) + ", " + Math.abs(delta.getZ()) + ")";
            // At the segment midpoint, raised 0.45 so it sits above the line.
            labels.add(new Label(a.lerp(b, 0.5).add(0, 0.45, 0), text, LABEL, LABEL_SCALE));
        }
        // With two points the total equals the only segment, so it is shown from three points on.
        if (points.size() > 2)
            labels.add(new Label(Vec3.atCenterOf(points.getLast()).add(0, 1.1, 0), "Total " + format(total()), POINT, LABEL_SCALE * 1.15f));
    }

    /**
     * Dessine les étiquettes dans le monde, face à la caméra, visibles à
     * travers les blocs et sur un fond sombre translucide.
     */
    public static void submitLabels(LevelRenderContext context) {
        if (labels.isEmpty()) return;
        CameraRenderState camera = context.levelState().cameraRenderState;
        Font font = Minecraft.getInstance().font;
        PoseStack pose = context.poseStack();
        for (Label l : labels) {
            pose.pushPose();
            // Positions are given relative to the camera.
            pose.translate((float) (l.pos.x - camera.pos.x), (float) (l.pos.y - camera.pos.y), (float) (l.pos.z - camera.pos.z));
            // Camera orientation makes each label face the viewer.
            pose.rotate(camera.orientation);
            // Negative Y flips the font's downward y axis to world up.
            pose.scale(l.scale, -l.scale, l.scale);
            FormattedCharSequence text = Lang.lit(l.text).getVisualOrderText();
            // Shifted by half the width to center the text on its point; 0xF000F0 gives full
            // brightness.
            context.submitNodeCollector().submitText(pose, -font.width(text) / 2.0F, 0.0F, text, false,
                    Font.DisplayMode.SEE_THROUGH, 0xF000F0, l.color, LABEL_BACKGROUND, 0);
            pose.popPose();
        }
        // Cleared after drawing so the next frame starts empty; without this call, labels would
        // pile up frame after frame.
        labels.clear();
    }

    /** Ligne d'état de la règle. */
    public static String status() {
        return "Règle · " + points.size() + " point(s) · total " + format(total()) + " · Retour = retirer le dernier · Échap = effacer";
    }
}
