package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.FreeRotation;
import fr.jalronor.blockedit.client.ops.Transform;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongObjectBiConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Réseaux paramétrés (sous-outil du menu Dessin). Le presse-papier est posé en
 * plusieurs exemplaires, le long d'une droite, sur un cercle, ou suivant le
 * Chemin.
 *
 * <p><b>Mode Chemin</b> : le clic ne pose rien. On trace d'abord la courbe
 * avec l'outil <em>Chemin</em> (sans l'appliquer) ; le réseau s'affiche en
 * fantôme dessus, et Entrée le pose. Les copies sont espacées le long de la
 * courbe et suivent sa direction horizontale si « Orienter les copies » est
 * coché.</p>
 *
 * <p><b>Orientation commune</b> ({@link #quarter}) : pivote chaque copie de
 * quarts de tour autour de son centre, dans tous les modes.</p>
 *
 * <p>Chaque copie est tournée par {@link FreeRotation}. Les copies sont
 * fusionnées dans une seule table, donc un réseau se confirme en un seul appel à
 * {@link DrawFill#apply}.</p>
 */
public final class ArrayTool {
    public static final int COUNT_MAX = 360;
    public static final int SPACING_MAX = 256;
    public static final int RADIUS_MAX = 512;

    private ArrayTool() {}

    public enum Mode {
        LINE("En ligne"), CIRCLE("En cercle"), PATH("Le long du Chemin");
        public final String label;

        Mode(String l) {
            label = l;
        }
    }

    public enum CircleMode {
        COUNT("Nombre de copies"), STEP("Une copie tous les x°");
        public final String label;

        CircleMode(String l) {
            label = l;
        }
    }

    public static Mode mode = Mode.LINE;

    public static int count = 5; // LINE et CIRCLE en mode COUNT

    // LINE : décalage entre copies.
    public static int stepX = 8, stepY = 0, stepZ = 0;

    // CIRCLE
    public static int radius = 16;
    public static CircleMode circleMode = CircleMode.COUNT;
    public static int angleStep = 30; // mode STEP, degrés
    public static int amplitude = 180; // mode STEP : jusqu'à combien de degrés
    public static int startAngle = 0; // les deux modes

    // PATH : distance entre copies le long de la courbe, et leur orientation.
    public static int spacing = 8;
    public static boolean orient = true;

    /** Orientation commune des copies, en quarts de tour (0..3). */
    public static int quarter = 0;

    private static final int ORIGIN = 0xFFFFD040;
    private static final int LINE_COLOR = 0x80FFD040;

    private static @Nullable BlockPos origin;

    // Fusion de toutes les copies, en coordonnées monde.
    private static final Long2ObjectLinkedOpenHashMap<BlockState> blocks = new Long2ObjectLinkedOpenHashMap<>();
    private static long blocksKey; // rappelle à quoi correspond `blocks`
    private static int copies;

    public static boolean isPending() {
        // Path mode needs a curve of at least two points; the other modes need an origin.
        return !Clipboard.isEmpty() && (mode == Mode.PATH ? PathTool.curve().size() >= 2 : origin != null);
    }

    public static int copies() {
        return copies;
    }

    public static boolean hasOrigin() {
        return origin != null;
    }

    /** Pose l'origine devant la face visée. N'applique rien — le réseau reste en fantôme. */
    public static void click(@Nullable BlockHitResult hit) {
        if (hit == null)
            return;
        if (mode == Mode.PATH) {
            ToolSlot.overlay("§eRéseau le long du Chemin : tracez le chemin avec l'outil Chemin (sans l'appliquer)");
            return;
        }
        // The origin is the block touching the clicked face, not the clicked block.
        origin = hit.getBlockPos().relative(hit.getDirection());
    }

    public static void cancel() {
        origin = null;
        blocks.clear();
        // Clearing the key along with the map makes the next update rebuild.
        blocksKey = 0;
    }

    /** Pose le réseau. */
    public static void confirm() {
        if (!isPending())
            return;
        // Rebuilt here because settings may have changed since the last frame.
        update();
        if (blocks.isEmpty())
            return;
        // Cleared only when the apply succeeds, so a refused apply leaves the ghost in place.
        if (DrawFill.apply(blocks, "Réseau " + mode.label + " · " + copies + " copies", null))
            cancel();
    }

    /** Une copie : où se pose le centre bas de sa boîte d'occupation, et son lacet. */
    private record Copy(Vec3 base, double yaw) {
    }

    /** Les copies du réseau, en coordonnées monde. */
    private static List<Copy> layout() {
        List<Copy> out = new ArrayList<>();
        // Les copies sont d'abord orientées comme l'original, puis toutes
        // ensemble : l'orientation commune vient s'ajouter par-dessus le lacet
        // de chacune.
        double q = Math.toRadians(90 * quarter);
        switch (mode) {
            case LINE -> {
                Vec3 o = Vec3.atBottomCenterOf(origin);
                // Copy i is shifted by i times the step: step 8 on X gives 0, 8, 16, and so on.
                for (int i = 0; i < count; i++)
                    out.add(new Copy(o.add(i * stepX, i * stepY, i * stepZ), q));
            }
            case CIRCLE -> {
                Vec3 c = Vec3.atBottomCenterOf(origin);
                List<Double> angles = new ArrayList<>();
                if (circleMode == CircleMode.COUNT) {
                    for (int i = 0; i < count; i++)
                        angles.add(startAngle + 360.0 * i / count);
                } else {
                    // At 360° or more the turn is full, so the closing copy is dropped to avoid
                    // stacking on the first (step 30 gives 12). Otherwise both ends count:
                    // amplitude 180, step 30 gives 7 copies from 0 to 180.
                    int n = amplitude >= 360 ? Math.max(1, 360 / angleStep) : amplitude / angleStep + 1;
                    // Capped at 360 copies, like COUNT_MAX.
                    for (int i = 0; i < Math.min(n, 360); i++)
                        angles.add((double) startAngle + i * angleStep);
                }
                for (double deg : angles) {
                    double a = Math.toRadians(deg);
                    // When oriented, each copy turns by its own angle on the circle, and the
                    // common quarter is added on top.
                    out.add(new Copy(c.add(forward(a).scale(radius)), (orient ? a : 0) + q));
                }
            }
            case PATH -> {
                List<Vec3> pts = PathTool.curve();
                double next = 0;
                double walked = 0;
                for (int i = 0; i < pts.size(); i++) {
                    if (i > 0)
                        walked += pts.get(i).distanceTo(pts.get(i - 1));
                    // Copies land only on curve samples: the first sample is always taken, then
                    // the first one at least spacing further along, so real gaps round up to the
                    // next sample. The epsilon keeps a sample that sits exactly at the target
                    // despite float drift.
                    if (walked + 1.0E-6 < next)
                        continue;
                    next = walked + spacing;
                    Vec3 p = pts.get(i);
                    // Direction = vers les points voisins.
                    Vec3 t = pts.get(Math.min(i + 1, pts.size() - 1)).subtract(pts.get(Math.max(i - 1, 0)));
                    // A near-vertical direction has no usable heading, so that copy keeps yaw 0
                    // before the common quarter.
                    double yaw = orient && t.horizontalDistanceSqr() > 1.0E-6 ? yawFor(t) : 0;
                    // On aligne la copie sur le sol du bloc traversé par la courbe.
                    out.add(new Copy(new Vec3(p.x, Math.floor(p.y), p.z), yaw + q));
                }
            }
        }
        return out;
    }

    /** Direction horizontale d'un angle sur le cercle (0° = -Z). */
    private static Vec3 forward(double a) {
        // Angle 0 leaves -Z unchanged, and positive angles rotate it by -a about Y.
        return FreeRotation.NONE.rotated(Direction.Axis.Y, -a).toSource(new Vec3(0, 0, -1));
    }

    /** Lacet qui aligne -Z sur une direction horizontale, selon le sens de rotation de {@link #forward}. */
    static double yawFor(Vec3 t) {
        // Reads the rotation sense from forward() itself, so yawFor stays consistent with it. t =
        // (0, 0, -1) gives atan2(0, 1) = 0.
        Vec3 q = forward(Math.PI / 2);
        double sign = q.x > 0 ? 1 : -1;
        return Math.atan2(sign * t.x, -t.z);
    }

    /**
     * Fusionne les copies dans {@link #blocks}. Recalculé seulement si la
     * géométrie du réseau ou le contenu du presse-papier a changé.
     */
    private static void update() {
        BlockState[] states = Clipboard.states();
        if (states == null)
            return;
        List<Copy> layout = layout();
        // The key covers every copy's base and yaw, the identity of the clipboard array and its
        // size, so a new clipboard of the same size or any setting that moves or turns a copy
        // forces a rebuild.
        long key = Objects.hash(layout, System.identityHashCode(states), Clipboard.size());
        if (key == blocksKey)
            return;
        blocksKey = key;
        blocks.clear();
        copies = layout.size();
        Vec3i src = Clipboard.size();
        int sy = src.getY();
        int sz = src.getZ();
        // Le presse-papier est indexé X d'abord, puis Y, puis Z.
        FreeRotation.SourceGrid grid = (x, y, z) -> {
            // Flat index with X slowest. For size (4, 3, 2), block (1, 2, 1) sits at (1*3+2)*2+1 =
            // 11.
            BlockState s = states[(x * sy + y) * sz + z];
            return s == null || s.isAir() ? null : s;
        };
        for (Copy c : layout) {
            // Lacet nul : identité stricte.
            FreeRotation rot = Math.abs(c.yaw) < 1.0E-9
                    ? FreeRotation.NONE
                    : FreeRotation.NONE.rotated(Direction.Axis.Y, c.yaw);
            // Size and block placement take the same branch, so min always matches the footprint
            // that is written.
            Transform exact = rot.exact();
            Vec3i dst = exact != null ? exact.size(src) : rot.size(src, Transform.IDENTITY);
            // Centers the rotated footprint on the base. With base x 10.5, width 3 gives
            // floor(9.5) = 9, so blocks 9..11; width 4 also gives 9, so blocks 9..12.
            BlockPos min = new BlockPos(
                    (int) Math.floor(c.base.x - dst.getX() / 2.0 + 0.5),
                    (int) Math.floor(c.base.y + 1.0E-6),
                    (int) Math.floor(c.base.z - dst.getZ() / 2.0 + 0.5));
            // Where copies overlap, a later copy overwrites the block of an earlier one.
            BiConsumer<BlockPos, BlockState> put = (pos, state) -> blocks
                    .put(min.offset(pos).asLong(), state);
            if (exact != null)
                FreeRotation.NONE.apply(src, exact, grid, put);
            else
                rot.apply(src, Transform.IDENTITY, grid, put);
            // Garde-fou mémoire : le client ne doit pas exploser pour un réglage.
            if (blocks.size() > 1_000_000)
                break;
        }
    }

    public static void renderWorld() {
        if (mode != Mode.PATH && origin != null)
            Gizmos.cuboid(new AABB(origin), GizmoStyle.stroke(ORIGIN, 3)).setAlwaysOnTop();
        if (mode == Mode.PATH) {
            List<Vec3> pts = PathTool.curve();
            for (int i = 1; i < pts.size(); i++)
                Gizmos.line(pts.get(i - 1), pts.get(i), LINE_COLOR, 2).setAlwaysOnTop();
        }
        if (!isPending())
            return;
        update();
        GhostRenderer.show("array", blocksKey, BlockPos.ZERO, () -> {
            GhostSet set = new GhostSet();
            blocks.forEach((LongObjectBiConsumer<BlockState>) (p, s) -> set.add(BlockPos.of(p), s));
            return set;
        });
    }

    public static String status() {
        if (Clipboard.isEmpty())
            return "Presse-papier vide (Ctrl+C)";
        if (mode == Mode.PATH)
            return PathTool.curve().size() < 2
                    ? "Tracez un chemin (outil Chemin)"
                    : copies + " copies · Entrée = poser";
        return origin == null
                ? "Clic G = origine"
                : copies + " copies · Entrée = poser · Échap = abandonner";
    }

    // ---- persistance -----------------------------------------------------

    public static void load(Properties p) {
        try {
            // One bad name resets both modes together.
            mode = Mode.valueOf(p.getProperty("array-mode", "LINE"));
            circleMode = CircleMode.valueOf(p.getProperty("array-circle-mode", "COUNT"));
        } catch (IllegalArgumentException e) {
            mode = Mode.LINE;
            circleMode = CircleMode.COUNT;
        }
        count = Math.clamp(Integer.parseInt(p.getProperty("array-count", "5")), 1, COUNT_MAX);
        stepX = Integer.parseInt(p.getProperty("array-step-x", "8"));
        stepY = Integer.parseInt(p.getProperty("array-step-y", "0"));
        stepZ = Integer.parseInt(p.getProperty("array-step-z", "0"));
        radius = Math.clamp(Integer.parseInt(p.getProperty("array-radius", "16")), 0, RADIUS_MAX);
        angleStep = Math.clamp(Integer.parseInt(p.getProperty("array-angle-step", "30")), 1, 360);
        amplitude = Math.clamp(Integer.parseInt(p.getProperty("array-amplitude", "180")), 1, 360);
        // Brought into 0..359, so -90 loads as 270.
        startAngle = Math.floorMod(Integer.parseInt(p.getProperty("array-start-angle", "0")), 360);
        spacing = Math.clamp(Integer.parseInt(p.getProperty("array-spacing", "8")), 1, SPACING_MAX);
        orient = Boolean.parseBoolean(p.getProperty("array-orient", "true"));
        quarter = Math.floorMod(Integer.parseInt(p.getProperty("array-quarter", "0")), 4);
    }

    public static void save(Properties p) {
        p.setProperty("array-mode", mode.name());
        p.setProperty("array-circle-mode", circleMode.name());
        p.setProperty("array-count", "" + count);
        p.setProperty("array-step-x", "" + stepX);
        p.setProperty("array-step-y", "" + stepY);
        p.setProperty("array-step-z", "" + stepZ);
        p.setProperty("array-radius", "" + radius);
        p.setProperty("array-angle-step", "" + angleStep);
        p.setProperty("array-amplitude", "" + amplitude);
        p.setProperty("array-start-angle", "" + startAngle);
        p.setProperty("array-spacing", "" + spacing);
        p.setProperty("array-orient", "" + orient);
        p.setProperty("array-quarter", "" + quarter);
    }
}
