/*
 * Builds the map of target block states for a fill over packed positions, turns it into a ghost
 * preview, and applies it through the active backend, and also loads and saves the draw settings
 * along with those of each draw tool. The insertion-ordered map returned by fill is what ghosts
 * and apply both consume. The static palette, overwrite and seed fields are shared state read by
 * fill and hash; apply reseeds after a successful send, and State snapshots and restores all
 * three.
 */
package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.brush.ToolMask;
import fr.jalronor.blockedit.client.editor.EditorBlocks;
import fr.jalronor.blockedit.client.editor.EditorPalette;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.EditorOperations;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Remplissage commun : toutes les positions de la sélection reçoivent le
 * bloc actif (ou une palette distribuée au hasard), seules les cases AIR passent si l'écrasement
 * est désactivé.
 */
public final class DrawFill {
    private DrawFill() {}

    /** true = distribuer la palette active au hasard ; false = bloc actif seul. */
    public static boolean palette = false;
    /** true = écrase tout ; false = ne remplit que l'air. */
    public static boolean overwrite = true;
    /**
     * Mixed into each packed position so the palette pick for a position stays the same between
     * preview and apply until the next reseed.
     */
    static long seed = new Random().nextLong();

    /**
     * Drawn in the preview in place of air targets so removals show in red.
     */
    private static final BlockState ERASE = Blocks.STAINED_GLASS.red().defaultBlockState();

    public static String label() {
        return palette
            ? "Palette : " + EditorPalette.current().name
            : "Bloc actif : " + EditorBlocks.active().getBlock().getName().getString();
    }

    /**
     * Combines every input that fill depends on, so the value changes when a setting, the active
     * block, the palette list, the seed or the mask changes.
     */
    static int hash() {
        return Objects.hash(palette, overwrite, EditorBlocks.active(), EditorPalette.current().blocks, seed,
            ToolMask.hash());
    }

    /** Positions → états cibles, en respectant le masque et l'option d'écrasement. */
    static Long2ObjectLinkedOpenHashMap<BlockState> fill(LongCollection positions) {
        Long2ObjectLinkedOpenHashMap<BlockState> out = new Long2ObjectLinkedOpenHashMap<>();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return out;
        }
        List<BlockState> blocks = EditorPalette.current().blocks;
        // An empty palette falls back to the active block, which also keeps floorMod from
        // receiving a zero size.
        boolean mix = palette && !blocks.isEmpty();
        BlockState active = EditorBlocks.active();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (LongIterator it = positions.iterator(); it.hasNext(); ) {
            long p = it.nextLong();
            pos.set(BlockPos.getX(p), BlockPos.getY(p), BlockPos.getZ(p));
            // Unloaded or out-of-height positions are dropped, so the result can hold fewer
            // entries than the input.
            if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) {
                continue;
            }
            BlockState old = level.getBlockState(pos);
            // With overwrite off only air cells pass; the mask is tested against the block
            // currently in the world.
            if ((overwrite || old.isAir()) && ToolMask.test(level, pos, old)) {
                // The mixed hash may be negative, and floorMod brings it into range: a hash of -7
                // with 3 palette blocks gives index 2.
                BlockState target = mix
                    ? blocks.get(Math.floorMod(HashCommon.mix(p ^ seed), blocks.size()))
                    : active;
                out.put(p, target);
            }
        }
        return out;
    }

    /** Aperçu ghost, en rouge pour les destructions (`ERASE`). */
    static GhostSet ghosts(Long2ObjectLinkedOpenHashMap<BlockState> map) {
        GhostSet set = new GhostSet();
        map.forEach((key, state) ->
            set.add(BlockPos.of(key), state.isAir() ? ERASE : state)
        );
        return set;
    }

    /** Applique la cible (diff avec le monde) via le backend ; false si refusé. */
    static boolean apply(Long2ObjectLinkedOpenHashMap<BlockState> blocks, String label, HistoryLog.Reopen reopen) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }
        // The backend must be enabled before anything is counted or sent.
        if (!Backends.get().isEnabled()) {
            Operations.chat("§c[BlockEdit] Inactif (ni monde solo, ni plugin sur ce serveur).");
            return false;
        }
        int max = Backends.get().maxBlocks();
        // The limit applies to the whole target map before diffing, so positions that already
        // match still count.
        if (blocks.size() > max) {
            ToolSlot.overlay("§cTrop de blocs (" + blocks.size() + " > " + max + ").");
            return false;
        }
        Map<BlockPos, BlockState> changes = new HashMap<>();
        blocks.forEach((key, state) -> {
            BlockPos pos = BlockPos.of(key);
            // Only positions whose current state differs are sent, and the history label reports
            // that smaller count.
            if (level.getBlockState(pos) != state) {
                changes.put(pos, state);
            }
        });
        HistoryLog.label(label + " · " + changes.size() + " blocs");
        // The reopen value is set only around the send so the history entry it creates receives
        // it, then cleared so later edits do not.
        HistoryLog.reopen(reopen);
        EditorOperations.send(changes);
        HistoryLog.reopen(null);
        // Reseeding makes the next palette fill distribute differently.
        seed = new Random().nextLong();
        return true;
    }

    /**
     * Missing keys fall back to the same defaults as the field initializers.
     */
    public static void load(Properties p) {
        palette = Boolean.parseBoolean(p.getProperty("draw-palette", "false"));
        overwrite = Boolean.parseBoolean(p.getProperty("draw-overwrite", "true"));
        ShapeTool.load(p);
        PathTool.load(p);
        ModelTool.load(p);
        TextTool.load(p);
        StampTool.load(p);
        ArrayTool.load(p);
        DeformTool.load(p);
        TreeTool.load(p);
    }

    public static void save(Properties p) {
        p.setProperty("draw-palette", palette + "");
        p.setProperty("draw-overwrite", overwrite + "");
        ShapeTool.save(p);
        PathTool.save(p);
        ModelTool.save(p);
        TextTool.save(p);
        StampTool.save(p);
        ArrayTool.save(p);
        DeformTool.save(p);
        TreeTool.save(p);
    }

    /**
     * A missing key parses def and is clamped, so "500" with max 256 gives 256; an unparsable
     * value returns def without clamping.
     */
    public static int intProp(Properties p, String key, int def, int min, int max) {
        try {
            return Math.clamp(Integer.parseInt(p.getProperty(key, def + "")), min, max);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Snapshot of the three shared fill fields; restore writes them back together, seed included,
     * so a restored fill reproduces the same palette picks.
     */
    record State(boolean palette, boolean overwrite, long seed) {
        static State capture() {
            return new State(DrawFill.palette, DrawFill.overwrite, DrawFill.seed);
        }

        void restore() {
            DrawFill.palette = palette;
            DrawFill.overwrite = overwrite;
            DrawFill.seed = seed;
        }
    }
}
