package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.capabilities.ShapeVariants;
import fr.jalronor.blockedit.client.editor.EditorTools;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.FreeRotation;
import fr.jalronor.blockedit.client.ops.Transform;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongObjectBiConsumer;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Outil Texte : tant qu'il est en attente, le texte s'affiche en fantôme à
 * l'ancre, se déplace et pivote, puis s'applique avec Entrée. L'ensemble de
 * blocs n'est reconstruit que lorsque {@code blocksKey} change.
 */
public final class TextTool {
    public enum Plane {
        UPRIGHT("Debout"),
        FLAT("Au sol");

        public final String label;

        Plane(String label) {
            this.label = label;
        }
    }

    /** Bornes des réglages. */
    public static final int HEIGHT_MAX = 128;

    public static final int DEPTH_MAX = 32;
    public static final int LENGTH_MAX = 64;
    private static final int FRAME = 0xFF40FF80;

    public static String text = "Texte";
    /** Police système choisie ; {@code null} = police du jeu. */
    public static @Nullable String font;
    public static int height = 7;
    public static int depth = 1;
    public static boolean bold;
    public static boolean italic;
    /** Debout face au joueur ou à plat au sol. */
    public static Plane plane = Plane.UPRIGHT;
    /** Empile les lettres de haut en bas. */
    public static boolean vertical;
    /** Adoucit les bords droits avec des escaliers et des dalles. */
    public static boolean smooth;
    /** Bloc voisin de la face cliquée. */
    private static @Nullable BlockPos anchor;
    private static Direction facing = Direction.NORTH;
    /** Crans de 15° autour de Y, en plus de l'orientation. */
    private static int fineSteps;
    /**
     * Reste non entier du décalage de l'ancre après un quart de tour, en X et
     * en Z, reporté au quart suivant pour que le texte pivote autour de son
     * centre sans dériver.
     */
    private static double pivotRestX;

    private static double pivotRestZ;
    private static final Long2ObjectLinkedOpenHashMap<BlockState> steps = new Long2ObjectLinkedOpenHashMap<>();
    private static final Long2ObjectLinkedOpenHashMap<BlockState> blocks = new Long2ObjectLinkedOpenHashMap<>();
    private static long blocksKey;
    private static AABB box = new AABB(0, 0, 0, 1, 1, 1);
    private static TextBitmap.@Nullable Bitmap bitmap;
    private static int bitmapKey;

    /** Instantané des réglages, pour rouvrir le texte depuis l'historique. */
    private static final class Snapshot implements HistoryLog.Reopen {
        /**
         * Field initialisers read the static settings when the snapshot is built, which is at
         * confirm time.
         */
        private final BlockPos anchor = TextTool.anchor;
        private final Direction facing = TextTool.facing;
        private final int fineSteps = TextTool.fineSteps;
        private final String text = TextTool.text;
        private final @Nullable String font = TextTool.font;
        private final int height = TextTool.height;
        private final int depth = TextTool.depth;
        private final boolean bold = TextTool.bold;
        private final boolean italic = TextTool.italic;
        private final Plane plane = TextTool.plane;
        private final boolean vertical = TextTool.vertical;
        private final boolean smooth = TextTool.smooth;
        private final DrawFill.State fill = DrawFill.State.capture();

        @Override
        public void reopen() {
            TextTool.anchor = anchor;
            TextTool.facing = facing;
            TextTool.fineSteps = fineSteps;
            TextTool.text = text;
            TextTool.font = font;
            TextTool.height = height;
            TextTool.depth = depth;
            TextTool.bold = bold;
            TextTool.italic = italic;
            TextTool.plane = plane;
            TextTool.vertical = vertical;
            TextTool.smooth = smooth;
            fill.restore();
            // Forces the next update to rebuild from the restored settings instead of keeping the
            // previous block set.
            TextTool.blocksKey = 0;
            TextTool.reopened = this;
            EditorTools.tool = EditorTools.Tool.TEXT;
        }

        @Override
        public void close() {
            // Only the snapshot that is currently reopened drops the pending text. Closing an
            // older entry leaves another pending text alone.
            if (TextTool.reopened == this) cancel();
        }
    }

    private static @Nullable Snapshot reopened;

    private TextTool() {
    }

    public static boolean isPending() {
        return anchor != null;
    }

    // --- Cycle de vie ----------------------------------------------------------

    /** Place l'ancre contre la face cliquée, orientée selon le regard. */
    public static void click(@Nullable BlockHitResult hit, Vec3 dir) {
        if (hit == null) return;
        anchor = hit.getBlockPos().relative(hit.getDirection());
        facing = Direction.getApproximateNearest(dir.x, 0, dir.z);
        // Looking straight up or down gives no horizontal component, so the facing falls back to
        // NORTH.
        if (facing.getAxis().isVertical()) facing = Direction.NORTH;
        // A new anchor starts without any carried pivot fraction.
        pivotRestX = 0;
        pivotRestZ = 0;
    }

    /** Déplace l'ancre. */
    public static void move(int dx, int dy, int dz) {
        if (anchor != null) anchor = anchor.offset(dx, dy, dz);
    }

    /**
     * Pivote le texte de {@code radians}, arrondi au cran de 15°. Chaque
     * quart de tour complet change l'orientation ; le reste est une rotation
     * libre appliquée au calcul des blocs.
     */
    public static void rotate(double radians) {
        if (anchor == null) return;
        // This brings the box up to date with the current orientation so its centre can be
        // compared after the quarter turn.
        update();
        Vec3 before = box.getCenter();
        // Angles are counted in 15° steps (360 / 24). For example, fineSteps 4 plus a 45° turn
        // gives total 7, which is one quarter turn and fineSteps 1. Floor division keeps negative
        // turns right: -15° from 0 gives total -1, which is three clockwise quarters and fineSteps
        // 5.
        int total = fineSteps + (int) Math.round(Math.toDegrees(radians) / (360.0 / 24));
        int quarters = Math.floorMod(Math.floorDiv(total, 6), 4);
        for (int i = 0; i < quarters; i++) facing = facing.getClockWise();
        fineSteps = Math.floorMod(total, 6);
        // A change below a quarter turn keeps the anchor where it is. The next update still
        // rebuilds, because fineSteps is part of its key.
        if (quarters == 0) return;
        // Forces a rebuild so that the box reflects the new facing before its centre is read.
        blocksKey = 0;
        update();
        Vec3 after = box.getCenter();
        // Décalage qui ramène le centre de la boîte à sa place d'avant le quart.
        double dx = before.x - after.x + pivotRestX;
        double dz = before.z - after.z + pivotRestZ;
        // The anchor only moves by whole blocks, and the fraction is carried over. For example, dx
        // 1.5 moves by 2 and leaves a rest of -0.5.
        long sx = Math.round(dx);
        long sz = Math.round(dz);
        pivotRestX = dx - sx;
        pivotRestZ = dz - sz;
        anchor = anchor.offset((int) sx, 0, (int) sz);
    }

    /** Entrée : applique le texte ; il reste réouvrable depuis l'historique. */
    public static void confirm() {
        if (anchor == null) return;
        update();
        // With no blocks, nothing is applied and the text stays pending.
        if (blocks.isEmpty()) return;
        // The text is cleared only when applying succeeds. Otherwise it stays pending and can be
        // tried again.
        if (DrawFill.apply(blocks, "Texte « " + text + " »", new Snapshot())) cancel();
    }

    /** Abandonne le texte en attente. */
    public static void cancel() {
        anchor = null;
        reopened = null;
        blocks.clear();
        steps.clear();
        blocksKey = 0;
    }

    /** Nombre de blocs que l'application va poser. */
    public static int count() {
        return blocks.size();
    }

    public static AABB box() {
        return box;
    }

    public static String fontLabel() {
        return font == null ? "Police du jeu" : font;
    }

    /** Fait défiler les polices système ; la police du jeu est le premier cran. */
    public static void cycleFont(int delta) {
        String[] fonts = TextBitmap.systemFonts();
        int n = fonts.length + 1;
        // Index 0 is the game font. A saved font that is missing from the system list gives
        // indexOf -1, so it falls back to index 0. For example, with 3 fonts, n is 4 and delta -1
        // from index 0 gives fonts[2].
        int index = font == null ? 0 : Arrays.asList(fonts).indexOf(font) + 1;
        index = Math.floorMod(index + delta, n);
        font = index == 0 ? null : fonts[index - 1];
    }

    // --- Remplissage -------------------------------------------------------------

    private static TextBitmap.Bitmap bitmap() {
        int key = Objects.hash(text, font, height, bold, italic, vertical);
        // The key leaves out depth and plane because they do not change the bitmap.
        if (bitmap == null || key != bitmapKey) {
            // The key is stored before rendering. A font that throws is therefore not retried on
            // every call, and the fallback bitmap is kept until a setting changes.
            bitmapKey = key;
            try {
                bitmap = vertical
                        ? TextBitmap.renderVertical(text, font, height, bold, italic)
                        : TextBitmap.render(text, font, height, bold, italic);
            } catch (Throwable e) {
                // Police défaillante : repli sur la police du jeu, sans italique.
                bitmap = vertical
                        ? TextBitmap.renderVertical(text, null, height, bold, false)
                        : TextBitmap.render(text, null, height, bold, false);
            }
        }
        return bitmap;
    }

    /**
     * Reconstruit l'ensemble de blocs et la boîte englobante quand un réglage
     * change ; la seconde courante fait partie de la clé, d'où au plus une
     * reconstruction par seconde sinon.
     */
    private static void update() {
        if (anchor == null) return;
        long key = Objects.hash(
                anchor,
                facing,
                fineSteps,
                text,
                font,
                height,
                depth,
                bold,
                italic,
                plane,
                vertical,
                smooth,
                DrawFill.hash(),
                Minecraft.getInstance().level,
                System.currentTimeMillis() / 1000);
        if (key == blocksKey) return;
        blocksKey = key;
        TextBitmap.Bitmap b = bitmap();
        // Axes d'écriture : les colonnes vont vers la droite de l'orientation ;
        // le haut du texte monte vers le ciel (debout) ou part en avant (à plat).
        // La profondeur s'étend vers le joueur (debout) ou vers le haut (à plat).
        Direction right = facing.getClockWise();
        int ux = plane == Plane.UPRIGHT ? 0 : facing.getStepX();
        int uy = plane == Plane.UPRIGHT ? 1 : 0;
        int uz = plane == Plane.UPRIGHT ? 0 : facing.getStepZ();
        int tx = plane == Plane.UPRIGHT ? -facing.getStepX() : 0;
        int ty = plane == Plane.UPRIGHT ? 0 : 1;
        int tz = plane == Plane.UPRIGHT ? -facing.getStepZ() : 0;
        LongArrayList positions = new LongArrayList();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int py = 0; py < b.height(); py++) {
            // Rows are counted upward from the baseline. With baseline 6, row 5 gives up 0 and row
            // 6 gives up -1, so descenders go below the anchor.
            int up = b.baseline() - 1 - py;
            for (int px = 0; px < b.width(); px++) {
                if (!b.get(px, py)) continue;
                for (int d = 0; d < depth; d++) {
                    int x = anchor.getX() + right.getStepX() * px + ux * up + tx * d;
                    int y = anchor.getY() + uy * up + ty * d;
                    int z = anchor.getZ() + right.getStepZ() * px + uz * up + tz * d;
                    positions.add(BlockPos.asLong(x, y, z));
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }

        // Lissage : escaliers et dalles posés dans les creux du contour, sur
        // toute la profondeur. Seulement debout et sans rotation fine, les
        // orientations des marches ne suivant pas la rotation libre.
        steps.clear();
        if (smooth && plane == Plane.UPRIGHT && fineSteps == 0) {
            // The loops go one cell past every edge of the bitmap, because the corners just
            // outside the glyphs need shapes too. filled() treats those cells as empty.
            for (int py = -1; py <= b.height(); py++) {
                int up = b.baseline() - 1 - py;
                for (int px = -1; px <= b.width(); px++) {
                    BlockState step = stepShape(b, px, py, right);
                    if (step == null) continue;
                    for (int d = 0; d < depth; d++) {
                        // The up axis is left out here because smoothing only runs upright, where
                        // ux and uz are 0. stepShape rejects filled cells, so no step lands on a
                        // text block.
                        int x = anchor.getX() + right.getStepX() * px + tx * d;
                        int y = anchor.getY() + up;
                        int z = anchor.getZ() + right.getStepZ() * px + tz * d;
                        steps.put(BlockPos.asLong(x, y, z), step);
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        minZ = Math.min(minZ, z);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                        maxZ = Math.max(maxZ, z);
                    }
                }
            }
        }

        if (fineSteps != 0 && !positions.isEmpty()) {
            // Rotation libre : les positions sont tournées dans leur boîte,
            // la boîte résultante restant centrée en X et Z sur l'ancienne.
            BlockPos min = new BlockPos(minX, minY, minZ);
            Vec3i size = new Vec3i(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
            // The lookup only needs to know whether a cell is occupied. Any non-null state marks
            // it, and only the output positions are kept.
            LongOpenHashSet present = new LongOpenHashSet(positions);
            FreeRotation fine = FreeRotation.NONE.rotated(Direction.Axis.Y, Math.toRadians(fineSteps * 15));
            Vec3i out = fine.size(size, Transform.IDENTITY);
            // Integer halving centres the rotated box. For example, width 10 rotated to 14 shifts
            // the minimum by -2. Y is not changed.
            BlockPos dstMin = min.offset((size.getX() - out.getX()) / 2, 0, (size.getZ() - out.getZ()) / 2);
            BlockState mark = Blocks.STONE.defaultBlockState();
            LongArrayList rotated = new LongArrayList();
            fine.apply(
                    size,
                    Transform.IDENTITY,
                    (x, y, z) -> present.contains(BlockPos.asLong(min.getX() + x, min.getY() + y, min.getZ() + z))
                            ? mark
                            : null,
                    (local, state) -> rotated.add(dstMin.offset(local).asLong()));
            positions = rotated;
            minX = dstMin.getX();
            minY = dstMin.getY();
            minZ = dstMin.getZ();
            maxX = minX + out.getX() - 1;
            maxY = minY + out.getY() - 1;
            maxZ = minZ + out.getZ() - 1;
        }

        // With no pixels, the min and max values are still at their sentinels, so the box falls
        // back to the anchor cell. The +1 makes the maximum exclusive, so that whole blocks are
        // enclosed.
        box = positions.isEmpty()
                ? new AABB(anchor)
                : new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        blocks.clear();
        blocks.putAll(DrawFill.fill(positions));
        if (steps.isEmpty()) return;
        // Chaque marche prend le matériau de remplissage de sa cellule ; sans
        // variante de forme pour ce matériau, elle n'est pas posée.
        DrawFill.fill(steps.keySet()).forEach((LongObjectBiConsumer<BlockState>) (pos, material) -> {
            BlockState step = ShapeVariants.convert(steps.get(pos), material.getBlock());
            if (step != null) blocks.put(pos, step);
        });
    }

    private static boolean filled(TextBitmap.Bitmap b, int px, int py) {
        return px >= 0 && py >= 0 && px < b.width() && py < b.height() && b.get(px, py);
    }

    /**
     * Forme à poser dans la case vide (px,py) : escalier dans un coin
     * intérieur du contour, ou dalle au pied d'une diagonale en marches.
     * {@code null} ailleurs.
     */
    private static @Nullable BlockState stepShape(TextBitmap.Bitmap b, int px, int py, Direction right) {
        if (filled(b, px, py)) return null;
        boolean l = filled(b, px - 1, py);
        boolean r = filled(b, px + 1, py);
        boolean u = filled(b, px, py - 1);
        boolean d = filled(b, px, py + 1);
        // Exactement un voisin horizontal et un voisin vertical : coin intérieur.
        if (l != r && u != d) {
            return Blocks.STONE_STAIRS
                    .defaultBlockState()
                    .setValue(StairBlock.FACING, r ? right : right.getOpposite())
                    .setValue(StairBlock.HALF, d ? Half.BOTTOM : Half.TOP);
        }
        // Aucun voisin horizontal, un seul vertical : dalle si la case est au
        // pied d'une marche de diagonale d'un côté ou de l'autre.
        if (!l && !r && u != d) {
            // v points toward the filled vertical neighbour. The loop tests the diagonal to the
            // left (s = -1) and to the right (s = 1).
            int v = d ? 1 : -1;
            for (int s = -1; s <= 1; s += 2) {
                if (!filled(b, px - s, py + v)
                        && filled(b, px + s, py + v)
                        && !filled(b, px + s, py)
                        && filled(b, px + 2 * s, py)
                        && !filled(b, px + s, py - v))
                    return Blocks.STONE_SLAB
                            .defaultBlockState()
                            .setValue(SlabBlock.TYPE, d ? SlabType.BOTTOM : SlabType.TOP);
            }
        }
        return null;
    }

    // --- Rendu -------------------------------------------------------------------

    public static void renderWorld() {
        if (anchor == null) return;
        update();
        if (!blocks.isEmpty()) {
            GhostSet ghosts = GhostRenderer.show("text", blocksKey, BlockPos.ZERO, () -> DrawFill.ghosts(blocks));
            // When the set reports that it is too large, that ghost is withdrawn. The frame is
            // still drawn.
            if (ghosts.tooLarge()) GhostRenderer.retractLast();
        }
        Gizmos.cuboid(box, GizmoStyle.stroke(FRAME, 1.5F)).setAlwaysOnTop();
    }

    public static String status() {
        return "Texte · " + count() + " blocs · Entrée = appliquer · Échap = annuler";
    }

    // --- Derniers réglages ---------------------------------------------------------

    static void load(Properties p) {
        text = p.getProperty("text-text", "Texte");
        // An empty string stands for the game font, mirroring save.
        String f = p.getProperty("text-font", "");
        font = f.isEmpty() ? null : f;
        height = DrawFill.intProp(p, "text-height", 7, 1, HEIGHT_MAX);
        depth = DrawFill.intProp(p, "text-depth", 1, 1, DEPTH_MAX);
        bold = Boolean.parseBoolean(p.getProperty("text-bold", "false"));
        italic = Boolean.parseBoolean(p.getProperty("text-italic", "false"));
        vertical = Boolean.parseBoolean(p.getProperty("text-vertical", "false"));
        smooth = Boolean.parseBoolean(p.getProperty("text-smooth", "false"));
        try {
            // An unknown plane name leaves the current plane unchanged.
            plane = Plane.valueOf(p.getProperty("text-plane", "UPRIGHT"));
        } catch (IllegalArgumentException ignored) {
        }
    }

    static void save(Properties p) {
        p.setProperty("text-text", text);
        p.setProperty("text-font", font == null ? "" : font);
        p.setProperty("text-height", "" + height);
        p.setProperty("text-depth", "" + depth);
        p.setProperty("text-bold", "" + bold);
        p.setProperty("text-italic", "" + italic);
        p.setProperty("text-vertical", "" + vertical);
        p.setProperty("text-smooth", "" + smooth);
        p.setProperty("text-plane", plane.name());
    }
}
