package fr.jalronor.blockedit.client.brush;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.BlockFamilies;
import net.minecraft.data.BlockFamily;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jspecify.annotations.Nullable;

/**
 * Shape manipulation tools: each rewrites blocks of the brush shape around the anchor into the
 * stamp, reading the current result where it is stacked on earlier changes.
 */
public final class Manipulation {
    /**
     * DOWN comes first, so neighbour() takes the block below over any side when several are solid.
     */
    private static final Direction[] AROUND = {Direction.DOWN, Direction.NORTH, Direction.SOUTH,
            Direction.WEST, Direction.EAST, Direction.UP};
    /**
     * Layer extrusion uses only these, so it never reaches above or below the slice.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private static final Long2DoubleOpenHashMap weights = new Long2DoubleOpenHashMap(); // strongest distort weight per position, kept to the max

    private Manipulation() {
    }

    /** Clears the recorded distort weights. */
    static void reset() {
        weights.clear();
    }

    /**
     * Majority-filters the shape around the anchor: a non-solid block mostly surrounded by solid
     * ones takes the best-voted neighbour type, and thinly supported solid blocks fall away.
     * Neighbours count 4/2/1 with distance, each seeing the previous pass and the current result.
     */
    static void smooth(ClientLevel level, BlockPos c, Long2ObjectLinkedOpenHashMap<BlockState> into, boolean limited) {
        // Brush.force sets the number of passes.
        smooth(level, Brush.shapeAround(level, c), into, Brush.force, limited);
    }

    /** {@link #smooth} over an explicit shape and pass count. */
    public static void smooth(ClientLevel level, List<BlockPos> shape, Long2ObjectLinkedOpenHashMap<BlockState> into, int passes, boolean limited) {
        // Each pass reads the stamp as the previous pass left it, because changes are held back
        // until the scan ends.
        for (int pass = 0; pass < passes; pass++) {
            // Changes from this scan are kept apart so later positions in the same pass still see
            // the old states.
            Map<BlockPos, BlockState> changes = new HashMap<>();
            for (BlockPos p : shape) {
                BlockState st = Brush.state(level, into, p);
                boolean solid = Brush.solid(st);
                int sum = 0;
                Map<BlockState, Integer> votes = new HashMap<>();
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            BlockState s = Brush.state(level, into, p.offset(dx, dy, dz));
                            if (Brush.solid(s)) {
                                // Weights by axis steps: 0 → 8 (the block itself), 1 → 4, 2 → 2, 3
                                // → 1. Solid everywhere adds up to 8 + 6·4 + 12·2 + 8·1 = 64, so
                                // 32 is half.
                                int w = 8 >> (Math.abs(dx) + Math.abs(dy) + Math.abs(dz));
                                sum += w;
                                // The block itself adds to the solidity sum but never votes for
                                // its own replacement.
                                if (dx != 0 || dy != 0 || dz != 0) {
                                    votes.merge(s, w, Integer::sum);
                                }
                            }
                        }
                    }
                }
                // Air is always open to smoothing; any other block only when the tool mask lets it
                // through.
                if (st.isAir() || ToolMask.test(level, p, st)) {
                    // A non-solid block adds nothing itself, so it fills only when neighbours
                    // alone pass 32 of a possible 56. On a tied vote, whichever state the hash map
                    // gives first wins.
                    if (!solid && sum > 32 && !votes.isEmpty()) {
                        changes.put(p, Collections.max(votes.entrySet(), Map.Entry.comparingByValue()).getKey());
                    } else if (solid && sum < 32) {
                        changes.put(p, Brush.AIR);
                    }
                }
            }
            for (Map.Entry<BlockPos, BlockState> e : changes.entrySet()) {
                // A refused put ends the whole smoothing, including any passes still to come.
                if (!Brush.put(into, e.getKey().asLong(), e.getValue(), limited)) {
                    return;
                }
            }
        }
    }

    /**
     * Relief: each column's surface height is replaced by the mean height of its neighbours
     * (the current one where the brush already put something), repeatedly — deterministic,
     * no random layers; peaks spread down and dips fill up.
     */
    static void relief(ClientLevel level, BlockPos c) {
        int r = Brush.radius;
        // Only surfaces within r + 8 of the anchor height are looked at, for example y 56..84 for
        // an anchor at 70 with r = 6.
        int hi = c.getY() + r + 8;
        int lo = c.getY() - r - 8;
        Long2IntOpenHashMap heights = new Long2IntOpenHashMap();
        // MIN_VALUE marks a column with no known height, whether not yet read or without a
        // surface.
        heights.defaultReturnValue(Integer.MIN_VALUE);
        for (int pass = 0; pass < Brush.force; pass++) {
            // New heights wait for the end of the pass, so every column averages the same earlier
            // heights.
            Map<Long, Integer> next = new HashMap<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only columns within the brush's horizontal footprint are reshaped, though
                    // the averaging window reaches two columns past it.
                    if (!Brush.inside(dx, 0, dz, r)) continue;
                    int x = c.getX() + dx;
                    int z = c.getZ() + dz;
                    if (Brush.column(level, x, z, hi, lo) == Brush.SKIP) continue;
                    double sum = 0;
                    int n = 0;
                    // Averages the 5×5 window, the column included. Twenty columns at 64 and five
                    // at 69 give 1625 / 25 = 65.
                    for (int i = -2; i <= 2; i++) {
                        for (int j = -2; j <= 2; j++) {
                            int h = height(level, heights, x + i, z + j, hi, lo);
                            if (h != Integer.MIN_VALUE) {
                                sum += h;
                                n++;
                            }
                        }
                    }
                    // A window with no known height leaves the column untouched.
                    if (n > 0) {
                        next.put(BlockPos.asLong(x, 0, z), (int) Math.round(sum / n));
                    }
                }
            }
            for (Map.Entry<Long, Integer> e : next.entrySet()) {
                long k = e.getKey();
                int h = e.getValue();
                heights.put(k, h);
                Brush.Column col = Brush.column(level, BlockPos.getX(k), BlockPos.getZ(k), hi, lo);
                // The column's delta is set to the new height before reshape() reads the column.
                col.delta = h - col.top;
                if (!Brush.reshape(level, BlockPos.getX(k), BlockPos.getZ(k), col, h, true)) {
                    return;
                }
            }
        }
    }

    /** A column's working height: carried over from this pass, already-stamped, or survey. */
    private static int height(ClientLevel level, Long2IntOpenHashMap heights, int x, int z, int hi, int lo) {
        // Only x and z make up the key; y is always 0, so each column has one slot.
        long k = BlockPos.asLong(x, 0, z);
        int h = heights.get(k);
        if (h != Integer.MIN_VALUE) return h;
        Brush.Column col = Brush.columnIfPresent(k);
        // A column the brush already holds counts at its pending height, top plus rounded delta,
        // not the world surface.
        h = col != null ? col.top + (int) Math.round(col.delta) : Brush.surface(level, x, z, hi, lo);
        // Cached for this pass; the next pass overwrites it with the averaged height.
        heights.put(k, h);
        return h;
    }

    /**
     * Distort: warps the shape by sampling existing blocks through a seeded spatial noise
     * displacement field — shape outlines and surfaces ripple while materials stay put.
     */
    static void distort(ClientLevel level, BlockPos c, Long2ObjectLinkedOpenHashMap<BlockState> into, boolean limited) {
        // When limited, the weights persist across anchors until reset: overlapping anchors
        // keep the strongest warp per position instead of compounding.
        Long2DoubleOpenHashMap done = limited ? weights : new Long2DoubleOpenHashMap();
        // At least 1 keeps the falloff defined when the radius is 0.
        int r = Math.max(1, Brush.radius);
        double scale = Brush.noiseScale;
        // Noise minus 0.5 lies in [-0.5, 0.5), so each axis shifts by up to force·w blocks. Force
        // 3 at w 0.75 gives round(2.25) = 2.
        double amp = Brush.force * 2;
        long s = Brush.noiseSeed;
        for (BlockPos p : Brush.shapeAround(level, c)) {
            // Distance as a share of r + 0.5: r = 4 and distance 2.25 give d = 0.5, so w = 0.75.
            double d = Math.sqrt(p.distSqr(c)) / (r + 0.5);
            double w = Math.max(0, 1 - d * d); // fades toward the edge: no hard seam
            long key = p.asLong();
            // Starting from -1 means even a zero-weight position at the rim is warped once.
            if (w <= done.getOrDefault(key, -1.0)) continue; // already warped at least this much
            double x = p.getX() / scale;
            double y = p.getY() / scale;
            double z = p.getZ() / scale;
            // Seeds s, s+1 and s+2 give each axis its own field, so the offset isn't along the
            // diagonal.
            BlockPos src = p.offset(
                    (int) Math.round((Noise.sample(x, y, z, s) - 0.5) * amp * w),
                    (int) Math.round((Noise.sample(x, y, z, s + 1) - 0.5) * amp * w),
                    (int) Math.round((Noise.sample(x, y, z, s + 2) - 0.5) * amp * w));
            // Sources and the mask are read from the world, not the stamp, so warps never feed on
            // one another.
            BlockState old = level.getBlockState(p);
            if (!ToolMask.test(level, p, old)) continue; // outside the selection: not warped in
            // Recorded only after the mask passes, so a masked-out position never takes a weight.
            done.put(key, w);
            BlockState st = level.isLoaded(src) ? level.getBlockState(src) : old;
            // If the stamp already holds the position, the stronger warp is still written, even
            // when it matches the world.
            if (st == old && !into.containsKey(key)) continue; // nothing changes, so don't claim it
            if (!Brush.put(into, key, st, limited)) return;
        }
    }

    /**
     * Roughen: each pass, a hash-picked share (roughness percent) of the shape either loses its
     * exposed solid blocks or, unless inverse, fills replaceable blocks with a solid neighbour.
     */
    static void roughen(ClientLevel level, BlockPos c, Long2ObjectLinkedOpenHashMap<BlockState> into, long seed, boolean limited) {
        boolean removeOnly = Brush.inverse();
        Long2ObjectLinkedOpenHashMap<BlockState> local = new Long2ObjectLinkedOpenHashMap();
        List<BlockPos> shape = Brush.shapeAround(level, c);
        for (int pass = 0; pass < Brush.force; pass++) {
            Map<BlockPos, BlockState> changes = new HashMap<>();
            for (BlockPos p : shape) {
                long key = p.asLong();
                // Low 16 bits of a hash of position, seed and pass; pass 0 leaves the pass term
                // out. Each pass picks a different subset.
                int h = (int) (HashCommon.mix(key ^ seed ^ pass * -7046029254386353131L) & 0xFFFFL);
                // Hash as a percentage in [0, 100): a roughness of 25 keeps about a quarter of the
                // shape.
                if (h / 65536.0 * 100 >= Brush.roughness) continue;
                BlockState st = Brush.state(level, local, p);
                if (!ToolMask.test(level, p, st)) continue;
                if (Brush.solid(st)) {
                    if (exposed(level, local, p, AROUND)) changes.put(p, Brush.AIR);
                } else if (!removeOnly && st.canBeReplaced()) {
                    BlockState n = neighbour(level, local, p, AROUND);
                    if (n != null) changes.put(p, n);
                }
            }
            // Applied after the scan, so exposure within a pass is judged on the previous pass.
            changes.forEach((p, st) -> local.put(p.asLong(), st));
        }
        // Positions the stamp already holds keep their earlier value.
        write(local, into, limited);
    }

    /**
     * Shatter: cell fracture around seeded random points — a solid block turns to air where the
     * gap between its two nearest points is under {@link Brush#shatterWidth}.
     */
    static void shatter(ClientLevel level, BlockPos c, Long2ObjectLinkedOpenHashMap<BlockState> into, boolean limited) {
        double size = Brush.shatterSize;
        for (BlockPos p : Brush.shapeAround(level, c)) {
            long key = p.asLong();
            // Shatter only cuts blocks the stamp doesn't hold yet; it never builds on earlier
            // changes.
            if (into.containsKey(key)) continue;
            BlockState st = level.getBlockState(p);
            if (!Brush.solid(st) || !ToolMask.test(level, p, st)) continue;
            if (Brush.shatterDepth > 0 && !nearSurface(level, p, Brush.shatterDepth)) continue; // cap: interiors stay whole
            boolean flat = Brush.shatterVertical; // flat mode: cells are columns, cuts run vertically top-to-bottom
            // Coordinates in cell units; each cell holds one hashed feature point.
            double px = (p.getX() + 0.5) / size;
            double py = flat ? 0 : (p.getY() + 0.5) / size;
            double pz = (p.getZ() + 0.5) / size;
            int cx = (int) Math.floor(px);
            int cy = (int) Math.floor(py);
            int cz = (int) Math.floor(pz);
            double d1 = Double.MAX_VALUE; // nearest
            double d2 = Double.MAX_VALUE; // second nearest
            for (int i = -1; i <= 1; i++) {
                for (int j = flat ? 0 : -1; j <= (flat ? 0 : 1); j++) {
                    for (int k = -1; k <= 1; k++) {
                        // Disjoint 16-bit slices of one hash give a point's x, y and z offsets
                        // inside its cell.
                        long h = HashCommon.mix(BlockPos.asLong(cx + i, cy + j, cz + k) ^ Brush.shatterSeed);
                        double sx = cx + i + (h & 0xFFFFL) / 65536.0;
                        // In flat mode y is 0 for both block and point, so distance ignores height
                        // and cuts run straight through every layer.
                        double sy = flat ? 0 : cy + j + ((h >>> 16) & 0xFFFFL) / 65536.0;
                        double sz = cz + k + ((h >>> 32) & 0xFFFFL) / 65536.0;
                        double d = Math.sqrt((px - sx) * (px - sx) + (py - sy) * (py - sy) + (pz - sz) * (pz - sz));
                        if (d < d1) {
                            d2 = d1;
                            d1 = d;
                        } else if (d < d2) {
                            d2 = d;
                        }
                    }
                }
            }
            // F2 − F1 is the gap to the cell border in cell units; times size it is in blocks.
            // With size 8, a gap of 0.1 is 0.8 blocks, under a width of 1.
            if ((d2 - d1) * size < Brush.shatterWidth && !Brush.put(into, key, Brush.AIR, limited)) {
                return;
            }
        }
    }

    /**
     * Extrude: each pass grows the shape by filling replaceable blocks next to a solid one with
     * that neighbour, or with inverse strips exposed solid blocks.
     */
    static void extrude(ClientLevel level, BlockPos c, Long2ObjectLinkedOpenHashMap<BlockState> into, boolean limited) {
        boolean remove = Brush.inverse();
        boolean layer = Brush.extrudeLayer; // layer mode: one horizontal slice at the anchor height, not a shell
        Direction[] dirs = layer ? HORIZONTAL : AROUND;
        Long2ObjectLinkedOpenHashMap<BlockState> local = new Long2ObjectLinkedOpenHashMap();
        List<BlockPos> shape = Brush.shapeAround(level, c);
        for (int pass = 0; pass < Brush.force; pass++) {
            Map<BlockPos, BlockState> changes = new HashMap<>();
            for (BlockPos p : shape) {
                // Layer mode skips everything off the anchor's y level.
                if (layer && p.getY() != c.getY()) continue;
                BlockState st = Brush.state(level, local, p);
                if (!ToolMask.test(level, p, st)) continue;
                // Remove and grow are exclusive, since inverse picks exactly one of them per call.
                if (remove && Brush.solid(st) && exposed(level, local, p, dirs)) {
                    changes.put(p, Brush.AIR);
                }
                if (!remove && !Brush.solid(st) && st.canBeReplaced()) {
                    BlockState n = neighbour(level, local, p, dirs);
                    if (n != null) changes.put(p, n);
                }
            }
            changes.forEach((p, st) -> local.put(p.asLong(), st));
        }
        write(local, into, limited);
    }

    /**
     * Modify: rewrites one block-state property across the shape, noise-driven or hand-picked.
     * A value that doesn't exist on the block is skipped, never a crash.
     */
    static void modify(ClientLevel level, BlockPos c, Long2ObjectLinkedOpenHashMap<BlockState> into, boolean limited) {
        if (Brush.modifyVariant) { // variant mode rewrites BLOCKS, not properties — its own walk
            variants(level, c, into, limited);
            return;
        }
        // With no property named there is nothing to change.
        if (Brush.modifyProperty.isEmpty()) return;
        for (BlockPos p : Brush.shapeAround(level, c)) {
            long key = p.asLong();
            if (into.containsKey(key)) continue;
            BlockState st = level.getBlockState(p);
            if (st.isAir() || !ToolMask.test(level, p, st)) continue;
            Property<?> prop = st.getBlock().getStateDefinition().getProperty(Brush.modifyProperty);
            // Property names are looked up per block, so mixed blocks are only touched where the
            // name exists.
            if (prop == null) continue; // this block doesn't carry it: not ours to touch
            double s = Brush.modifyScale;
            double noise = Noise.perlin(p.getX() / s, p.getY() / s, p.getZ() / s, Brush.modifySeed);
            BlockState next = with(st, prop, Brush.modifyValue, noise);
            // with() returns the same instance when nothing applies, so the identity check skips
            // the put.
            if (next != st && !Brush.put(into, key, next, limited)) return;
        }
    }

    /**
     * Typed so the generic property and its value always agree; blank {@code value} means a
     * noise pick among the property's own values, indexed by the noise. An unknown or mistyped
     * value resolves to no change, never a crash.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState st, Property<T> prop, String value, double noise) {
        if (value.isEmpty()) {
            List<T> values = prop.getPossibleValues();
            // Noise stays under 1, so the index is in 0..size-1. With 4 values, noise 0.6 picks
            // index 2.
            return st.setValue(prop, values.get((int) (noise * values.size())));
        }
        // A value string the property can't parse gives back st itself.
        return prop.getValue(value).map(v -> st.setValue(prop, v)).orElse(st);
    }

    /**
     * Variant: turns full solid blocks with nothing solid above into their family's pieces by
     * shape — one open horizontal side gives the stairs, facing away from it; two or more give
     * the bottom slab. Blocks without a family or the needed piece are left alone.
     */
    private static void variants(ClientLevel level, BlockPos c, Long2ObjectLinkedOpenHashMap<BlockState> into, boolean limited) {
        for (BlockPos p : Brush.shapeAround(level, c)) {
            long key = p.asLong();
            if (into.containsKey(key)) continue;
            BlockState st = level.getBlockState(p);
            // Only full-cube solid blocks qualify, so existing stairs and slabs are left as they
            // are.
            if (!Brush.solid(st) || !st.isCollisionShapeFullBlock(level, p)) continue;
            if (Brush.solid(level.getBlockState(p.above()))) continue; // covered blocks are left alone
            BlockFamily family = family(st.getBlock());
            if (family == null || !ToolMask.test(level, p, st)) continue;
            Direction open = null;
            int count = 0;
            for (Direction d : HORIZONTAL) {
                // open ends as the last open side in HORIZONTAL order, and is only used when
                // exactly one side is open.
                if (!Brush.solid(level.getBlockState(p.relative(d)))) {
                    count++;
                    open = d;
                }
            }
            Block stairs = family.get(BlockFamily.Variant.STAIRS);
            Block slab = family.get(BlockFamily.Variant.SLAB);
            BlockState next = null;
            if (count == 1 && stairs != null) {
                // Facing opposite the open side turns the stairs' back toward the solid
                // neighbours.
                next = stairs.defaultBlockState().setValue(StairBlock.FACING, open.getOpposite());
            } else if (count >= 2 && slab != null) {
                next = slab.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
            }
            if (next != null && !Brush.put(into, key, next, limited)) return;
        }
    }

    /** The family whose base block this is, or null. */
    private static @Nullable BlockFamily family(Block block) {
        return BlockFamilies.getFamily(block);
    }

    /** Whether a non-solid block lies within {@code depth} steps along any of the six axis
     *  directions. */
    private static boolean nearSurface(ClientLevel level, BlockPos p, int depth) {
        // One mutable position is reused for every probe, up to six times depth reads.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Direction d : AROUND) {
            for (int i = 1; i <= depth; i++) {
                // Reads the world, not the stamp: blocks the brush has already cleared don't count
                // as open.
                if (!Brush.solid(level.getBlockState(m.setWithOffset(p, d.getStepX() * i, d.getStepY() * i, d.getStepZ() * i)))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean exposed(ClientLevel level, Long2ObjectLinkedOpenHashMap<BlockState> local, BlockPos p, Direction[] dirs) {
        for (Direction d : dirs) {
            if (!Brush.solid(Brush.state(level, local, p.relative(d)))) return true;
        }
        return false;
    }

    private static @Nullable BlockState neighbour(ClientLevel level, Long2ObjectLinkedOpenHashMap<BlockState> local, BlockPos p, Direction[] dirs) {
        for (Direction d : dirs) {
            BlockState s = Brush.state(level, local, p.relative(d));
            if (Brush.solid(s)) return s;
        }
        return null;
    }

    /** Copies the local changes into the stamp, skipping positions it already holds. */
    private static void write(Long2ObjectLinkedOpenHashMap<BlockState> local, Long2ObjectLinkedOpenHashMap<BlockState> into, boolean limited) {
        for (Long2ObjectMap.Entry<BlockState> e : local.long2ObjectEntrySet()) {
            // Stops at the first refused put; entries go in the order they were first changed.
            if (!into.containsKey(e.getLongKey()) && !Brush.put(into, e.getLongKey(), e.getValue(), limited)) {
                return;
            }
        }
    }
}
