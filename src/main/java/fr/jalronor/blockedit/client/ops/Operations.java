/*
 * Builds block-change buffers over the current selection and hands them to the active backend. The
 * public operations set a default history label first, then call check(), which validates the
 * backend, the selection and its volume. When check() fails or a buffer ends up empty, the label
 * is cleared with label(null) so no empty undo entry is stacked. The loops walk the bounding box
 * from min to max but keep only positions for which Selection.contains is true. send() reports
 * skipped unloaded blocks in local chat before dispatching.
 */
package fr.jalronor.blockedit.client.ops;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.backend.StateStrings;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.protocol.BufferBuilder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;

/** Opérations de la palette, exécutées via le backend actif (solo ou plugin). */
public final class Operations {
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final String AIR = "minecraft:air";

    private Operations() {}

    /**
     * Labels the edit "Vider" for air and otherwise "Remplir" with the block name. The filter
     * accepts every position, so each loaded, selected position not already holding this exact
     * state is written.
     */
    public static void fill(BlockState state) {
        HistoryLog.labelDefault(state.isAir() ? "Vider" : "Remplir · " + state.getBlock().getName().getString());
        run(state, pos -> true);
    }

    /** Remplace les blocs selon un masque (filtre côté client). */
    public static void replace(Predicate<BlockInWorld> mask, BlockState state) {
        // Returns before labelling when no level is loaded. The mask is tested on a BlockInWorld
        // wrapper for each candidate position.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        HistoryLog.labelDefault("Remplacer · " + state.getBlock().getName().getString());
        run(state, pos -> mask.test(new BlockInWorld(level, pos, false)));
    }

    /**
     * The tests run in a fixed order. Unloaded positions are counted only when they are inside the
     * selection. Positions already holding the target state are dropped before the filter is
     * called, so the mask never sees them. If nothing differs, the buffer stays empty and send()
     * reports that there is nothing to change.
     */
    private static void run(BlockState state, Predicate<BlockPos> filter) {
        if (!check()) return;
        ClientLevel level = Minecraft.getInstance().level;
        String serialized = StateStrings.of(state);
        BufferBuilder buffer = new BufferBuilder();
        int unloaded = 0;

        // betweenClosed includes both corners. A 3×3×3 box therefore yields 27 positions.
        for (BlockPos pos : BlockPos.betweenClosed(Selection.min(), Selection.max())) {
            if (!level.isLoaded(pos)) {
                if (Selection.contains(pos)) unloaded++;
                continue;
            }
            if (!Selection.contains(pos)) continue;
            if (level.getBlockState(pos) == state) continue;
            if (!filter.test(pos)) continue;
            buffer.set(pos.getX(), pos.getY(), pos.getZ(), serialized);
        }

        send(buffer, unloaded);
    }

    /** Variante en boucle : recopie la sélection transformée <code>copies</code> fois, cumulée par <code>step</code>. */
    public static boolean copy(BlockPos offset, Transform transform, boolean removeSource, int copies, Vec3i step) {
        return copy(offset, transform, FreeRotation.NONE, removeSource, copies, step);
    }

    /** Variante en rotation libre : <code>fine</code> applique les degrés arbitraires. */
    public static boolean copy(BlockPos offset, Transform transform, FreeRotation fine, boolean removeSource, int copies, Vec3i step) {
        // The label is chosen before validation. check() clears it again if validation fails.
        HistoryLog.labelDefault(removeSource ? "Déplacer" : copies > 1 ? "Empiler ×" + copies : "Cloner");
        if (!check()) return false;

        ClientLevel level = Minecraft.getInstance().level;
        BlockPos min = Selection.min();
        Vec3i size = Selection.size();
        BufferBuilder buffer = new BufferBuilder();
        // Air is written over the selected source positions first. The copied states are added to
        // the same buffer afterwards.
        if (removeSource) {
            for (BlockPos pos : BlockPos.betweenClosed(min, Selection.max())) {
                if (Selection.contains(pos)) buffer.set(pos.getX(), pos.getY(), pos.getZ(), "minecraft:air");
            }
        }

        // A one-element array lets the lambda below increment the count, since a captured local
        // must be effectively final.
        int[] unloaded = new int[1];
        BlockPos.MutableBlockPos src = new BlockPos.MutableBlockPos();
        BlockPos dstMin = min.offset(offset);
        // The first callback reads the source at min plus the local coordinates. It returns null
        // for positions outside the selection or in unloaded chunks, and counts the unloaded ones.
        // The second callback writes each state it is handed, offset from dstMin.
        fine.apply(size, transform, (x, y, z) -> {
            src.set(min.getX() + x, min.getY() + y, min.getZ() + z);
            if (!Selection.contains(src)) return null;
            if (!level.isLoaded(src)) { unloaded[0]++; return null; }
            return level.getBlockState(src);
        }, (local, state) -> {
            String serialized = StateStrings.of(state);
            // Empilement : chaque copie est décalée d'un pas de plus.
            for (int c = 0; c < copies; c++) {
                // Copy c is shifted by c steps. With copies 3 and step (0,5,0), a block lands at
                // its destination, then 5 blocks higher, then 10 blocks higher.
                BlockPos dst = dstMin.offset(local).offset(step.multiply(c));
                buffer.set(dst.getX(), dst.getY(), dst.getZ(), serialized);
            }
        });
        return send(buffer, unloaded[0]);
    }

    /** Étire le motif jusqu'au décalage, le long du segment : passe par le buffer pour n'écrire qu'une fois par position. */
    public static boolean smear(BlockPos offset) {
        HistoryLog.labelDefault("Étaler");
        if (!check()) return false;
        ClientLevel level = Minecraft.getInstance().level;
        // The number of steps is the largest absolute axis of the offset. For offset (4,2,0),
        // steps is 4, and the rounded points are (1,1,0), (2,1,0), (3,2,0) and (4,2,0).
        int steps = Math.max(Math.abs(offset.getX()), Math.max(Math.abs(offset.getY()), Math.abs(offset.getZ())));
        if (steps == 0) return false;

        BufferBuilder buffer = new BufferBuilder();
        // Each destination is claimed by the first source that reaches it in iteration order.
        // Later sources skip it, so no position is written twice.
        Set<BlockPos> written = new HashSet<>();
        for (BlockPos src : BlockPos.betweenClosed(Selection.min(), Selection.max())) {
            if (!Selection.contains(src) || !level.isLoaded(src)) continue;
            BlockState state = level.getBlockState(src);
            if (state.isAir()) continue;

            String serialized = StateStrings.of(state);
            for (int i = 1; i <= steps; i++) {
                BlockPos dst = src.offset(
                    Math.round((float) offset.getX() * i / steps),
                    Math.round((float) offset.getY() * i / steps),
                    Math.round((float) offset.getZ() * i / steps));
                // Unloaded destinations are skipped silently. This is why send receives 0.
                if (!level.isLoaded(dst) || written.contains(dst)) continue;
                // Un bloc plein hors sélection arrête le trajet ; dans la sélection, il est
                // simplement sauté sans être écrasé.
                if (!level.getBlockState(dst).canBeReplaced()) {
                    if (!Selection.contains(dst)) break;
                    continue;
                }
                written.add(dst);
                buffer.set(dst.getX(), dst.getY(), dst.getZ(), serialized);
            }
        }

        return send(buffer, 0);
    }

    /** Pose un état sur une liste de positions. */
    public static void setAll(Iterable<BlockPos> positions, BlockState state) {
        if (!Backends.get().isEnabled()) return;
        BufferBuilder buffer = new BufferBuilder();
        String serialized = StateStrings.of(state);
        for (BlockPos pos : positions) {
            buffer.set(pos.getX(), pos.getY(), pos.getZ(), serialized);
        }

        if (buffer.size() > 0) Backends.get().sendBuffer(buffer);
        else HistoryLog.label(null); // rien modifié : ne pas empiler d'entrée d'undo vide
    }

    /** Pose un état par position, en un seul buffer. */
    public static void setStates(Map<BlockPos, BlockState> states) {
        setStates(states, false);
    }

    /**
     * The updates flag is passed through to the backend's sendBuffer. An empty map or a disabled
     * backend clears the label and sends nothing.
     */
    public static void setStates(Map<BlockPos, BlockState> states, boolean updates) {
        if (!Backends.get().isEnabled() || states.isEmpty()) {
            HistoryLog.label(null); // rien à poser : ne pas empiler d'entrée d'undo vide
            return;
        }
        BufferBuilder buffer = new BufferBuilder();
        states.forEach((pos, state) -> buffer.set(pos.getX(), pos.getY(), pos.getZ(), StateStrings.of(state)));
        Backends.get().sendBuffer(buffer, updates);
    }

    /** Envoie le buffer et signale les blocs ignorés (chunks non chargés). */
    private static boolean send(BufferBuilder buffer, int unloaded) {
        if (unloaded > 0) {
            chat("§e[BlockEdit] " + unloaded + " bloc(s) ignorés (chunks non chargés).");
        }
        if (buffer.size() == 0) {
            chat("§7[BlockEdit] Aucun bloc à modifier.");
            HistoryLog.label(null); // rien modifié : ne pas empiler d'entrée d'undo vide
            return false;
        }
        return Backends.get().sendBuffer(buffer);
    }

    static boolean check() {
        if (!checkQuiet()) {
            HistoryLog.label(null); // aucun envoi, donc aucune entrée d'undo à empiler
            return false;
        }
        return true;
    }

    /**
     * The checks run in order: backend enabled, then both selection corners set, then volume
     * within the backend's maxBlocks. Only the first failure is reported in chat.
     */
    private static boolean checkQuiet() {
        if (!Backends.get().isEnabled()) {
            chat("§c[BlockEdit] Inactif (ni monde solo, ni plugin sur ce serveur).");
            return false;
        }
        if (!Selection.isComplete()) {
            chat("§c[BlockEdit] Sélection incomplète (pos1 et pos2 requis).");
            return false;
        }
        if (Selection.volume() > Backends.get().maxBlocks()) {
            chat("§c[BlockEdit] Sélection trop grande (" + Selection.volume()
                + " > " + Backends.get().maxBlocks() + ").");
            return false;
        }
        return true;
    }

    /** Message dans le chat local (n'est pas envoyé au serveur). */
    public static void chat(String message) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.sendSystemMessage(Lang.lit(message));
    }
}
