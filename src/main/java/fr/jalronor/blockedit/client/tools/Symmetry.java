/*
 * Holds one global symmetry setup (a node in doubled coordinates, two mirror flags and a rotation
 * order) and, while active, turns hand placements, breaks and item uses into mirrored and rotated
 * copies sent as one labelled batch through Operations.setStates. beginUse empties the set of
 * positions already copied by onPlaced, so that onUsed, which compares a snapshot taken before a
 * use with the world, does not copy them twice. copies computes every image of a block around the
 * node on the same Y level, and withPartners extends doors and beds to their other half. render
 * draws the node and the axis of each active symmetry.
 */
package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.ops.Operations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Copie en miroir et en rotation des placements, casses et utilisations de blocs
 * autour d'un nœud repère.
 */
public final class Symmetry {

    /**
     * Indexed by the quarter-turn count r in copies, so the state turns by the same number of
     * quarter turns as its position.
     */
    private static final Rotation[] ROTATIONS = {
            Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90};

    /** Nœud en coordonnées doublées (centre de bloc : impair, arête : pair). */
    private static int[] node;

    /**
     * mirrorX negates the X offset from the node (render shows that plane as a line along Z);
     * mirrorZ negates the Z offset.
     */
    private static boolean mirrorX;
    private static boolean mirrorZ;
    /** Symétries de rotation : 1 = aucune rotation, 4 = les quatre quarts de tour. */
    private static int rotations = 1;

    private Symmetry() {
    }

    // --- Réglages ---

    /** Pose le nœud, en coordonnées doublées. */
    public static void setNode(int px, int py, int pz) {
        node = new int[]{px, py, pz};
    }

    public static void clear() {
        node = null;
    }

    public static void toggleMirrorX() {
        mirrorX = !mirrorX;
    }

    public static void toggleMirrorZ() {
        mirrorZ = !mirrorZ;
    }

    public static void cycleRotation() {
        // Cycles 1 → 2 → 4 → 1; copies steps r by 4 / rotations, so only divisors of 4 give evenly
        // spaced turns.
        rotations = rotations == 1 ? 2 : rotations == 2 ? 4 : 1;
    }

    public static boolean isActive() {
        // Active only with a node, at least one symmetry enabled and the backend enabled; every
        // handler returns early otherwise.
        return node != null && (mirrorX || mirrorZ || rotations > 1)
                && Backends.get().isEnabled();
    }

    public static String describe() {
        if (node == null) {
            return "aucun nœud";
        }
        // Only the X parity is read: odd marks a block centre, even a block edge.
        return "miroir X " + onOff(mirrorX) + ", miroir Z " + onOff(mirrorZ)
                + ", rotation ×" + rotations
                + ((node[0] & 1) == 1 ? " (centre de bloc)" : " (arête)");
    }

    private static String onOff(boolean b) {
        return b ? "§aON§f" : "§7OFF§f";
    }

    // --- Miroirs ---

    private static final Set<BlockPos> handled = new HashSet<>();

    public static void beginUse() {
        // Called before each use so that handled only holds positions from the current use.
        handled.clear();
    }

    /** Blocs placés à la main : recopie chaque bloc, portes et lits entiers. */
    public static void onPlaced(BlockPos pos) {
        if (!isActive()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        // The state read at pos after placement decides which partner halves are visited.
        for (BlockPos p : withPartners(pos, level.getBlockState(pos))) {
            BlockState state = level.getBlockState(p);
            if (!state.isAir()) {
                out.putAll(copies(p, state));
            }
            // Marked even when still air, so onUsed will not copy that position for the same use.
            handled.add(p);
        }
        send(out);
    }

    /** Placement d'un état donné : le bloc copié, rien d'autre. */
    public static void onPlaced(BlockPos pos, BlockState state) {
        // Unlike the single-position overload, this neither visits partner halves nor marks
        // positions as handled.
        if (!isActive() || state.isAir()) {
            return;
        }
        send(copies(pos, state));
    }

    /**
     * Seaux, bateaux… : compare les états d'avant l'utilisation à ceux du monde
     * et recopie ce qui a changé, hors blocs déjà traités.
     */
    public static void onUsed(Map<BlockPos, BlockState> before) {
        if (!isActive()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        before.forEach((p, old) -> {
            BlockState now = level.getBlockState(p);
            // Only positions whose state changed are copied, including a change to air, so
            // emptying a bucket's liquid is mirrored as well.
            if (now != old && !handled.contains(p)) {
                out.putAll(copies(p, now));
            }
        });
        send(out);
    }

    /** Casse à la main : miroir d'un vide. */
    public static void onBroken(BlockPos pos, BlockState state) {
        if (!isActive()) {
            return;
        }
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        BlockState air = Blocks.AIR.defaultBlockState();
        // The pre-break state is used to find partner halves; only the positions of the copies
        // matter, and each receives plain air.
        for (BlockPos p : withPartners(pos, state)) {
            for (BlockPos c : copies(p, air).keySet()) {
                out.put(c, air);
            }
        }
        send(out);
    }

    /** Envoie les copies en une opération étiquetée dans l'historique. */
    private static void send(Map<BlockPos, BlockState> out) {
        HistoryLog.label("Symétrie");
        // The second argument is true only when the NO_UPDATES capability is absent.
        Operations.setStates(out, !Capabilities.has(Capability.NO_UPDATES));
    }

    /** Le bloc et, s'il est « en deux » (porte, lit), sa seconde moitié. */
    private static List<BlockPos> withPartners(BlockPos pos, BlockState state) {
        List<BlockPos> list = new ArrayList<>();
        list.add(pos);
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            // A lower half pairs with the block above, an upper half with the block below.
            list.add(state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                    ? pos.above() : pos.below());
        }
        if (state.hasProperty(BlockStateProperties.BED_PART)
                && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // A foot's other half lies toward facing, a head's other half lies opposite it.
            list.add(pos.relative(
                    state.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT
                            ? facing : facing.getOpposite()));
        }
        return list;
    }

    /** Toutes les copies d'un bloc, états associés miroir/rotés ; l'original exclu. */
    private static Map<BlockPos, BlockState> copies(BlockPos pos, BlockState state) {
        Map<BlockPos, BlockState> out = new LinkedHashMap<>();
        // Rotation order 1 visits only r = 0, order 2 visits 0 and 2, and order 4 visits 0 to 3.
        // With both mirrors on, that is at most 16 combinations, minus the original.
        int step = 4 / rotations;
        for (int r = 0; r < 4; r += step) {
            for (int mx = 0; mx <= (mirrorX ? 1 : 0); mx++) {
                for (int mz = 0; mz <= (mirrorZ ? 1 : 0); mz++) {
                    if (r == 0 && mx == 0 && mz == 0) {
                        continue;
                    }
                    // Demi-coordonnées du centre de bloc : la symétrie s'applique ici,
                    // sans jamais sortir d'une grille entière.
                    int dx = 2 * pos.getX() + 1 - node[0];
                    int dz = 2 * pos.getZ() + 1 - node[2];
                    BlockState s = state;
                    if (mx == 1) {
                        dx = -dx;
                        s = s.mirror(Mirror.FRONT_BACK);
                    }
                    if (mz == 1) {
                        dz = -dz;
                        s = s.mirror(Mirror.LEFT_RIGHT);
                    }
                    // Each pass maps (dx, dz) to (-dz, dx), turning east (1, 0) into south (0, 1),
                    // a clockwise quarter turn seen from above that matches ROTATIONS[r].
                    for (int i = 0; i < r; i++) {
                        int t = dx;
                        dx = -dz;
                        dz = t;
                    }
                    s = s.rotate(ROTATIONS[r]);
                    BlockPos target = new BlockPos(
                            (dx + node[0] - 1) / 2, pos.getY(), (dz + node[2] - 1) / 2);
                    // Images that land back on the original are dropped, and putIfAbsent keeps the
                    // first state when two images share a position, as for a block lying on a
                    // mirror plane.
                    if (!target.equals(pos)) {
                        out.putIfAbsent(target, s);
                    }
                }
            }
        }
        return out;
    }

    // --- Rendu du nœud ---

    public static void render() {
        if (node == null) {
            return;
        }
        // Halving the doubled coordinates puts odd values on a block centre (.5) and even values
        // on a block edge.
        Vec3 c = new Vec3(node[0] / 2.0, node[1] / 2.0, node[2] / 2.0);
        // The colour depends on whether the node is a centre or an edge; the fill keeps the RGB
        // and caps alpha at half.
        int color = (node[0] & 1) == 1 ? 0xFFFFE040 : 0xFFFF8020;
        Gizmos.cuboid(new AABB(c.x - 0.15, c.y - 0.15, c.z - 0.15,
                        c.x + 0.15, c.y + 0.15, c.z + 0.15),
                GizmoStyle.strokeAndFill(color, 2f, color & 0x80FFFFFF)).setAlwaysOnTop();
        // Half-length in blocks of each axis line drawn on either side of the node.
        double l = 12;
        if (mirrorX) {
            Gizmos.line(c.add(0, 0, -l), c.add(0, 0, l), 0xFFFF4040, 2f).setAlwaysOnTop();
        }
        if (mirrorZ) {
            Gizmos.line(c.add(-l, 0, 0), c.add(l, 0, 0), 0xFF4080FF, 2f).setAlwaysOnTop();
        }
        if (rotations > 1) {
            Gizmos.line(c.add(0, -l, 0), c.add(0, l, 0), 0xFF40FF40, 2f).setAlwaysOnTop();
        }
    }
}
