package fr.jalronor.blockedit.client.brush;

import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/**
 * Outils fluides : remplissage d'une zone libre et boule de fluide (eau, lave,
 * neige) dont chaque goutte tombe et glisse jusqu'au creux le plus proche.
 */
public final class Fluids {

    private Fluids() {
    }

    public enum Liquid {
        WATER("Eau"),
        LAVA("Lave"),
        SNOW("Neige");

        public final String label;

        Liquid(String label) {
            this.label = label;
        }

        BlockState state() {
            return switch (this) {
                case WATER -> Blocks.WATER.defaultBlockState();
                case LAVA -> Blocks.LAVA.defaultBlockState();
                case SNOW -> Blocks.SNOW_BLOCK.defaultBlockState();
            };
        }
    }

    private static final Direction[] AROUND = {Direction.DOWN, Direction.NORTH, Direction.SOUTH,
            Direction.WEST, Direction.EAST, Direction.UP};
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST,
            Direction.SOUTH, Direction.WEST};

    /** Nombre maximal de gouttes d'une boule de fluide. */
    static final int BALL_MAX = 12_000;

    /** Borne de la recherche d'un creux lors de la glissade d'une goutte. */
    private static final int SLIDE_MAX = 1024;

    /** Qu'un fluide peut venir occuper. */
    private static boolean free(BlockState state) {
        FluidState fluid = state.getFluidState();
        // Flowing fluid counts as free but a source block does not, so existing sources stop the
        // fill and are never overwritten.
        return state.canBeReplaced() && (fluid.isEmpty() || !fluid.isSource());
    }

    /**
     * Remplissage : propagation par voisins depuis {@code start} à travers les
     * blocs libres, bornée par le rayon et, hors mode volume, par la hauteur
     * de départ.
     */
    static void flood(ClientLevel level, BlockPos start, Long2ObjectLinkedOpenHashMap<BlockState> into,
                      List<BlockState> blocks, boolean limited) {
        if (!level.isLoaded(start) || !free(level.getBlockState(start))) {
            return;
        }
        int r = Brush.radius;
        // Outside volume mode, nothing above the starting height is entered, so the fill stays
        // level like a pool surface.
        int top = Brush.floodVolume ? Integer.MAX_VALUE : start.getY();
        boolean open = false;
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        seen.add(start.asLong());
        queue.enqueue(start.asLong());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            long key = queue.dequeueLong();
            p.set(key);
            BlockState st = level.getBlockState(p);
            int dx = p.getX() - start.getX();
            int dy = p.getY() - start.getY();
            int dz = p.getZ() - start.getZ();
            // A position refused by the mask, or already in the map, is not written but still
            // spreads. A refused put stops the whole fill.
            if (!into.containsKey(key) && ToolMask.test(level, p, st)
                    && !Brush.put(into, key, Brush.pick(blocks, p, key, dx, dy, dz, r), limited)) {
                return;
            }
            for (Direction d : AROUND) {
                n.setWithOffset(p, d);
                if (n.getY() > top || level.isOutsideBuildHeight(n) || !level.isLoaded(n)) {
                    continue;
                }
                long nk = n.asLong();
                if (seen.contains(nk) || !free(level.getBlockState(n))) {
                    continue;
                }
                // Un bloc libre hors du rayon : la zone n'est pas fermée.
                if (!Brush.inside(n.getX() - start.getX(), n.getY() - start.getY(), n.getZ() - start.getZ(), r)) {
                    open = true;
                    continue;
                }
                seen.add(nk);
                queue.enqueue(nk);
            }
        }
        if (open && limited) {
            ToolSlot.overlay("§eRemplissage : zone ouverte, limitée par le rayon");
        }
    }

    /**
     * Boule de fluide : chaque bloc libre de la forme devient une goutte qui
     * tombe puis glisse vers un creux voisin avant d'être posée.
     */
    static void ball(ClientLevel level, BlockPos c, Long2ObjectLinkedOpenHashMap<BlockState> into,
                     boolean limited) {
        BlockState fluid = Brush.liquid.state();
        // Snow slides at most one block sideways, whatever the configured spread.
        int spread = Brush.liquid == Liquid.SNOW ? 1 : Brush.fluidSpread;
        List<BlockPos> units = Brush.shapeAround(level, c).stream()
                .filter(spot -> free(Brush.state(level, into, spot)))
                .sorted(Comparator.comparingInt(Vec3i::getY))
                .toList();
        if (units.size() > BALL_MAX) {
            if (limited) {
                ToolSlot.overlay("§eBoule de fluide : limitée à " + BALL_MAX + " blocs");
            }
            // The list is sorted by height, so the cut keeps the lowest drops.
            units = units.subList(0, BALL_MAX);
        }
        // Gouttes triées par hauteur : celles du bas se posent d'abord.
        LongOpenHashSet placed = new LongOpenHashSet();
        for (BlockPos unit : units) {
            BlockPos.MutableBlockPos p = unit.mutable();
            if (!free(level, into, placed, p)) {
                continue;
            }
            // La goutte tombe, puis glisse vers un creux voisin plus bas tant
            // qu'il y en a un.
            while (true) {
                // Each step moves down before testing, so the fall ends on the first blocked spot,
                // or stops at the world's minimum height.
                while (p.getY() > level.getMinY() && free(level, into, placed, p.move(Direction.DOWN))) {
                }
                // The step back up undoes the move onto the blocked spot. It is skipped when the
                // fall stopped at the minimum height without moving.
                if (!free(level, into, placed, p)) {
                    p.move(Direction.UP);
                }
                BlockPos drop = slide(level, into, placed, p, spread);
                if (drop == null) {
                    break;
                }
                p.set(drop);
            }
            long key = p.asLong();
            // The spot counts as taken even if the mask then refuses it, so later drops do not
            // land there.
            placed.add(key);
            // Le masque se juge sur le bloc existant du monde.
            if (ToolMask.test(level, p, level.getBlockState(p))
                    && !Brush.put(into, key, fluid, limited)) {
                return;
            }
        }
    }

    private static boolean free(ClientLevel level, Long2ObjectLinkedOpenHashMap<BlockState> into,
                                LongOpenHashSet placed, BlockPos p) {
        return !placed.contains(p.asLong()) && !level.isOutsideBuildHeight(p)
                && level.isLoaded(p) && free(Brush.state(level, into, p));
    }

    /**
     * Cherche, à l'horizontale et dans la limite de {@code spread}, une case
     * libre au-dessus d'une case libre : la goutte peut y descendre. Null s'il
     * n'y en a pas.
     */
    private static @Nullable BlockPos slide(ClientLevel level, Long2ObjectLinkedOpenHashMap<BlockState> into,
                                            LongOpenHashSet placed, BlockPos from, int spread) {
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(from.asLong());
        seen.add(from.asLong());
        // Sens de départ tiré de la position : sur un terrain plat, aucune
        // direction n'est privilégiée.
        int turn = (int) (HashCommon.mix(from.asLong()) & 3L);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        // At most 1024 positions are visited per slide, whatever the spread.
        while (!queue.isEmpty() && seen.size() < SLIDE_MAX) {
            p.set(queue.dequeueLong());
            for (int i = 0; i < 4; i++) {
                Direction d = HORIZONTAL[(i + turn) & 3];
                n.setWithOffset(p, d);
                long nk = n.asLong();
                // L'étalement borne la glissade autour du point de départ.
                if (Math.abs(n.getX() - from.getX()) + Math.abs(n.getZ() - from.getZ()) > spread
                        || !seen.add(nk) || !free(level, into, placed, n)) {
                    continue;
                }
                // The search is breadth-first, so the first spot returned is among the nearest
                // ones.
                if (free(level, into, placed, n.below())) {
                    return n.immutable();
                }
                queue.enqueue(nk);
            }
        }
        return null;
    }
}
