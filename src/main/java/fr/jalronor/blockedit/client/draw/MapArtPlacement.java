package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.backend.MapTile;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Pose interactive d'un mapart : la grille entière est visible en surimpression (contour +
 * zone + point d'ancrage), et on la <b>déplace</b> en suivant la cible du clic G,
 * Entrée la pose entière, Échap l'abandonne.
 * L'ancre est un coin ou le centre, choisi à l'import.
 */
public final class MapArtPlacement {
    /** Contour de la grille entière. */
    private static final int OUTLINE = 0xFF40C0FF;
    /** Point d'ancrage. */
    private static final int ANCHOR = 0xFFFFD040;
    /** Remplissage doux de la zone. */
    private static final int FILL = 0x3040C0FF;

    /** Type d'emplacement. */
    public enum Support {
        /** Mapart mural : la grille colle la face du bloc visé. */
        WALL("Au mur"),
        /** Mapart de sol : la grille est calée comme en jeu (bas vers le joueur) par-dessus le bloc visé. */
        FLOOR("Au sol");

        public final String label;

        Support(String label) {
            this.label = label;
        }
    }

    /** Point de la grille placé sur l'emplacement. */
    public enum Anchor {
        TOP_LEFT("Coin haut gauche"),
        TOP_RIGHT("Coin haut droit"),
        BOTTOM_LEFT("Coin bas gauche"),
        BOTTOM_RIGHT("Coin bas droit"),
        CENTER("Centre");

        public final String label;

        Anchor(String label) {
            this.label = label;
        }
    }

    /** Palettes, [j * mapsX + i]. Null = pas de mapart en attente de pose. */
    private static byte[] @Nullable [] tiles;
    private static int mapsX;
    private static int mapsY;
    private static Support support = Support.WALL;
    /** Coin haut-gauche de la grille (vue depuis la caméra), recalculé à chaque visée. */
    private static @Nullable BlockPos topLeft;
    private static Direction direction = Direction.NORTH;

    private MapArtPlacement() {}

    public static boolean active() {
        return tiles != null;
    }

    /** Ouvre la pose. Préserve l'emplacement courant sauf si le support change. */
    static void show(byte[][] newTiles, int newMapsX, int newMapsY, Support newSupport) {
        boolean first = tiles == null;
        // Wall and floor positions can't be swapped, so a support change forces a new aim.
        if (newSupport != support) topLeft = null;
        tiles = newTiles;
        mapsX = newMapsX;
        mapsY = newMapsY;
        support = newSupport;
        // A repeat import with the same support keeps the current spot and only swaps the
        // palettes.
        if (first || topLeft == null) {
            if (!moveTo(ToolSlot.targetHit())) {
                ToolSlot.overlay(newSupport == Support.WALL
                        ? "§eMap art au mur : visez la face d'un mur (clic G)"
                        : "§eMap art au sol : visez le dessus d'un bloc (clic G)");
            }
        }
    }

    /** Abandonne la pose. */
    public static void cancel() {
        tiles = null;
        topLeft = null;
    }

    /** True si l'emplacement a été mis à jour avec ce point de visée. */
    public static boolean moveTo(@Nullable BlockHitResult hit) {
        if (tiles == null || hit == null) return false;
        Direction face = hit.getDirection();
        // The tile goes in the block in front of the aimed face, not in the aimed block itself.
        BlockPos frame = hit.getBlockPos().relative(face);
        if (support == Support.WALL) {
            if (!face.getAxis().isHorizontal()) {
                ToolSlot.overlay("§eMap art au mur : visez la face d'un mur");
                return false;
            }
            direction = face;
        } else {
            if (face != Direction.UP) {
                ToolSlot.overlay("§eMap art au sol : visez le dessus d'un bloc");
                return false;
            }
            LocalPlayer player = Minecraft.getInstance().player;
            // With no player, the grid falls back to NORTH.
            direction = player != null ? player.getDirection() : Direction.NORTH;
        }
        int anchorX = anchorI();
        int anchorY = anchorJ();
        // Shifts back by the anchor's column and row so that tile(anchorI(), anchorJ()) lands on
        // the aimed frame block. For example, with mapsX = 3 and CENTER, topLeft sits one block to
        // the left of the target.
        topLeft = frame.relative(right(), -anchorX).relative(down(), -anchorY);
        status();
        return true;
    }

    /** Colonne du mapart alignée sur la cible selon l'ancre (0 = gauche, mapsX-1 = droite). */
    private static int anchorI() {
        return switch (ImageImport.anchor) {
            case TOP_LEFT, BOTTOM_LEFT -> 0;
            case TOP_RIGHT, BOTTOM_RIGHT -> mapsX - 1;
            // With an even width, the left of the two middle columns is used: mapsX = 4 gives 1.
            case CENTER -> (mapsX - 1) / 2;
        };
    }

    /** Rangée du mapart alignée sur la cible selon l'ancre (0 = haut, mapsY-1 = bas). */
    private static int anchorJ() {
        return switch (ImageImport.anchor) {
            case TOP_LEFT, TOP_RIGHT -> 0;
            case BOTTOM_LEFT, BOTTOM_RIGHT -> mapsY - 1;
            case CENTER -> (mapsY - 1) / 2;
        };
    }

    private static void status() {
        ToolSlot.overlay("§aMap art " + mapsX + " × " + mapsY
                + " cartes §7(clic G = déplacer, Entrée = poser, Échap = abandonner)");
    }

    /** Sens horizontal de la grille, vu depuis la caméra. */
    private static Direction right() {
        // On a wall, direction is the face normal pointing toward the viewer, so counter-clockwise
        // is the viewer's right. On a floor, direction is the player's facing, so clockwise is the
        // player's right.
        return support == Support.WALL ? direction.getCounterClockWise() : direction.getClockWise();
    }

    /** Bas de la grille : vers le bas pour un mur, le côté du joueur pour un sol. */
    private static Direction down() {
        // On a floor, the bottom of the grid is the side toward the player, the opposite of the
        // player's facing.
        return support == Support.WALL ? Direction.DOWN : direction.getOpposite();
    }

    /**
     * Needs topLeft to be non-null, which both callers check first.
     */
    private static BlockPos tile(int i, int j) {
        return topLeft.relative(right(), i).relative(down(), j);
    }

    /** Pose tout le mapart. */
    public static void confirm() {
        if (tiles == null) return;
        if (topLeft == null) {
            ToolSlot.overlay("§eMap art : choisissez d'abord l'emplacement (clic G)");
            return;
        }
        Direction facing = support == Support.WALL ? direction : Direction.UP;
        // Floor maps turn with the player's facing: (get2DDataValue() + 2) % 4, so a data value of
        // 3 gives rotation 1. Wall maps always use rotation 0.
        int rotation = support == Support.WALL ? 0 : (direction.get2DDataValue() + 2) % 4;
        List<MapTile> list = new ArrayList<>();
        for (int j = 0; j < mapsY; j++) {
            for (int i = 0; i < mapsX; i++) {
                // Palettes are stored row by row, so tiles needs at least mapsX * mapsY entries.
                list.add(new MapTile(tile(i, j), facing, rotation, tiles[j * mapsX + i]));
            }
        }
        HistoryLog.label("Map art " + mapsX + " × " + mapsY);
        Backends.get().placeMapArt(list);
        ToolSlot.overlay("§aMap art posé : " + list.size() + " cartes");
        // Clears the state so active() turns false once the tiles are sent.
        cancel();
    }

    /**
     * Surimpression : chaque carte de la zone, le contour englobant, le remplissage et le
     * point d'ancrage — tout rendu par-dessus les murs.
     */
    public static void render() {
        if (tiles == null) return;
        if (topLeft == null) return;
        Direction facing = support == Support.WALL ? direction : Direction.UP;

        AABB whole = null;
        for (int j = 0; j < mapsY; j++) {
            for (int i = 0; i < mapsX; i++) {
                AABB tile = plate(tile(i, j), facing);
                whole = whole == null ? tile : whole.minmax(tile);
                Gizmos.cuboid(tile, GizmoStyle.stroke(OUTLINE, 1.5f)).setAlwaysOnTop();
            }
        }
        Gizmos.cuboid(whole, GizmoStyle.strokeAndFill(OUTLINE, 3f, FILL)).setAlwaysOnTop();
        // Le point d'ancrage.
        Gizmos.cuboid(plate(tile(anchorI(), anchorJ()), facing).inflate(-0.3), GizmoStyle.fill(ANCHOR))
                .setAlwaysOnTop();
        if (support == Support.FLOOR) {
            // Flèche depuis le centre vers le haut de la grille : montre comment la grille se place.
            Vec3 center = whole.getCenter();
            Vec3 up = new Vec3(direction.getStepX(), 0, direction.getStepZ());
            // The arrow is 0.6 blocks per map row and never shorter than 1.5; for example, mapsY =
            // 5 gives 3.
            Gizmos.arrow(center, center.add(up.scale(Math.max(1.5, mapsY * 0.6))), ANCHOR, 4f).setAlwaysOnTop();
        }
    }

    /** Plaque fine affleurant la face du bloc. */
    private static AABB plate(BlockPos pos, Direction facing) {
        AABB box = new AABB(pos);
        // The plate is 1/16 of a block thick.
        double t = 0.0625;
        return switch (facing) {
            // Each plate hugs the side of the frame block that touches the supporting block.
            case EAST -> new AABB(box.minX, box.minY, box.minZ, box.minX + t, box.maxY, box.maxZ);
            case WEST -> new AABB(box.maxX - t, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
            case SOUTH -> new AABB(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.minZ + t);
            case NORTH -> new AABB(box.minX, box.minY, box.maxZ - t, box.maxX, box.maxY, box.maxZ);
            case UP -> new AABB(box.minX, box.minY, box.minZ, box.maxX, box.minY + t, box.maxZ);
            case DOWN -> new AABB(box.minX, box.maxY - t, box.minZ, box.maxX, box.maxY, box.maxZ);
        };
    }
}
