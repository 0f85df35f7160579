package fr.jalronor.blockedit.client.ops;

import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.backend.StateStrings;
import fr.jalronor.blockedit.client.brush.Manipulation;
import fr.jalronor.blockedit.client.capabilities.ShapeVariants;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.protocol.BufferBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Opérations d'édition calculées sur la sélection dans le monde client, puis
 * envoyées d'un seul coup au backend.
 */
public final class EditorOperations {

    /** Les six directions. */
    private static final Direction[] DIRECTIONS = Direction.values();

    private EditorOperations() {}

    /**
     * Remplit la sélection avec des états tirés au hasard dans la liste fournie
     * (peut contenir des doublons). Répéter un état augmente sa proportion.
     */
    public static void fillRandom(List<BlockState> blocks) {
        // The list must not be empty, since nextInt(0) throws. Each entry is drawn with equal
        // odds, so [stone, stone, dirt] gives about 2/3 stone.
        final Random random = new Random();
        apply((pos, state) -> blocks.get(random.nextInt(blocks.size())));
    }

    /** Remplace tous les blocs du type de {@code source} par {@code target}. */
    public static void replace(BlockState source, BlockState target) {
        HistoryLog.label("Remplacer · " + name(source) + " → " + name(target));
        // Only the block type is compared, so every state of the source block matches whatever its
        // properties are. Returning null leaves the block out of the change set.
        apply((pos, state) -> state.is(source.getBlock()) ? target : null);
    }

    /**
     * Remplace un matériau par un autre en respectant la forme : les blocs sont
     * reconstruits dans le matériau cible via le jumeau correspondant
     * ({@link ShapeVariants}).
     *
     * <p>Les blocs sans forme équivalente dans la cible sont laissés inchangés et
     * signalés dans le chat.
     */
    public static void changeMaterial(BlockState source, BlockState target) {
        HistoryLog.label("Changer matériau · " + name(source) + " → " + name(target));
        // A one-element array lets the lambda increment the counter, because a captured local must
        // be effectively final.
        final int[] kept = new int[1];
        apply((pos, state) -> {
            final BlockState next = ShapeVariants.changeMaterial(state, source.getBlock(), target.getBlock());
            // Compté seulement quand rien ne change mais que ce n'était pas déjà la cible.
            if (next == state && !state.is(target.getBlock())) kept[0]++;
            return next;
        });
        if (kept[0] > 0) {
            Operations.chat("§e[BlockEdit] " + kept[0] + " bloc(s) sans forme équivalente dans "
                    + name(target) + " : inchangés.");
        }
    }

    /**
     * Vide les fluides : les blocs waterlogged perdent leur eau, les autres blocs
     * contenant un fluide deviennent de l'air.
     */
    public static void drain() {
        HistoryLog.label("Vider les fluides");
        apply((pos, state) -> {
            // Blocks with no fluid give null, so apply skips them.
            if (state.getFluidState().isEmpty()) return null;
            if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
                return state.setValue(BlockStateProperties.WATERLOGGED, false);
            }
            // A block that holds a fluid but has no WATERLOGGED property, such as a fluid block
            // itself, becomes air.
            return Blocks.AIR.defaultBlockState();
        });
    }

    /** Gorge les blocs qui le supportent (waterlogged). */
    public static void waterlog() {
        HistoryLog.label("Immerger");
        // A block that is already waterlogged gets back its own state, so the identity check in
        // apply drops it.
        apply((pos, state) -> state.hasProperty(BlockStateProperties.WATERLOGGED)
                ? state.setValue(BlockStateProperties.WATERLOGGED, true) : null);
    }

    /** Recalcule les formes de chaque bloc à partir de ses voisins. */
    public static void triggerUpdates() {
        HistoryLog.label("Mises à jour");
        final ClientLevel level = Minecraft.getInstance().level;
        // Neighbours are read from the live level, not from changes computed earlier in this pass.
        // Results therefore do not chain from one block to the next within a single run.
        apply((pos, state) -> Block.updateFromNeighbourShapes(state, level, pos));
    }

    /**
     * Propage les blocs dans l'air de la sélection par vagues BFS : chaque
     * air reçoit le bloc existant le plus proche qui l'a atteint.
     */
    public static void fillNearest() {
        HistoryLog.label("Remplir au plus proche");
        final LongOpenHashSet blocks = selected();
        if (blocks == null) return;

        final LongOpenHashSet targets = new LongOpenHashSet();
        for (long p : blocks) {
            // Only air cells are filled. Every non-air cell of the selection can act as a source.
            if (air(p)) targets.add(p);
        }
        // Air that no solid block can reach, as in an all-air selection, is left out. An empty
        // result ends in the "nothing to modify" message.
        send(nearest(blocks, targets));
    }

    /**
     * Comble les trous : les poches d'air non raccordées au bord de la sélection
     * sont remplies par le bloc le plus proche — donc par la paroi qui les entoure.
     *
     * <p>On marque d'abord l'air extérieur par un flood fill depuis l'air situé au
     * bord de la sélection (les blocs ne laissent pas passer) ; seul l'air cerné
     * est comblé.
     */
    public static void fillGaps() {
        HistoryLog.label("Combler");
        final LongOpenHashSet blocks = selected();
        if (blocks == null) return;

        final LongOpenHashSet outside = new LongOpenHashSet();
        final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        for (long p : blocks) {
            // Seeds are air cells with at least one neighbour outside the selection, so the area
            // beyond the selection counts as open.
            if (air(p) && onBorder(blocks, p)) { outside.add(p); queue.enqueue(p); }
        }
        while (!queue.isEmpty()) {
            final long p = queue.dequeueLong();
            for (Direction d : DIRECTIONS) {
                final long n = BlockPos.offset(p, d);
                // add returns false for a cell already marked, so no cell is enqueued twice. The
                // fill only moves through air inside the selection.
                if (blocks.contains(n) && air(n) && outside.add(n)) queue.enqueue(n);
            }
        }

        final LongOpenHashSet targets = new LongOpenHashSet();
        for (long p : blocks) {
            if (air(p) && !outside.contains(p)) targets.add(p);
        }
        send(nearest(blocks, targets));
    }

    /** Lisse la sélection en {@code passes} passes via {@link Manipulation#smooth}. */
    public static void smooth(int passes) {
        HistoryLog.label("Lisser · " + passes);
        final LongOpenHashSet blocks = selected();
        if (blocks == null) return;

        final List<BlockPos> shape = new ArrayList<>(blocks.size());
        for (long p : blocks) shape.add(BlockPos.of(p));

        final Long2ObjectLinkedOpenHashMap<BlockState> into = new Long2ObjectLinkedOpenHashMap<>();
        Manipulation.smooth(Minecraft.getInstance().level, shape, into, passes, false);

        final Map<BlockPos, BlockState> changes = new HashMap<>();
        // The linked map's long keys are turned back into BlockPos for send.
        into.long2ObjectEntrySet().fastForEach(e -> changes.put(BlockPos.of(e.getLongKey()), e.getValue()));
        send(changes);
    }

    /**
     * Évide la sélection : seules {@code thickness} couches à partir de la surface
     * matérielle sont gardées, le reste devient de l'air.
     */
    public static void hollow(int thickness) {
        HistoryLog.label("Évider · " + thickness);
        final LongOpenHashSet blocks = selected();
        if (blocks == null) return;

        // Couche initiale : les blocs touchant de l'air (ou le hors zone) dans au
        // moins une direction. C'est ce que le joueur perçoit comme la surface.
        final LongOpenHashSet shell = new LongOpenHashSet();
        // A neighbour outside the selection counts as surface even if the world beyond is solid.
        // For a solid 5×5×5 cube with thickness 1, the 98 outer blocks stay and the inner 27
        // become air.
        LongOpenHashSet layer = new LongOpenHashSet();
        for (long p : blocks) {
            if (air(p)) continue;
            for (Direction d : DIRECTIONS) {
                final long n = BlockPos.offset(p, d);
                if (!blocks.contains(n) || air(n)) { layer.add(p); break; }
            }
        }
        // Les couches suivantes s'enfoncent, sans jamais quitter la sélection, et
        // butent contre ce qui est déjà dans la coque (ou contre de l'air préexistant).
        for (int i = 0; i < thickness && !layer.isEmpty(); i++) {
            shell.addAll(layer);
            final LongOpenHashSet next = new LongOpenHashSet();
            for (long p : layer) {
                for (Direction d : DIRECTIONS) {
                    final long n = BlockPos.offset(p, d);
                    // Several parents can reach the same cell. The set keeps it once.
                    if (blocks.contains(n) && !shell.contains(n) && !air(n)) next.add(n);
                }
            }
            layer = next;
        }

        final Map<BlockPos, BlockState> changes = new HashMap<>();
        for (long p : blocks) {
            if (!air(p) && !shell.contains(p)) changes.put(BlockPos.of(p), Blocks.AIR.defaultBlockState());
        }
        send(changes);
    }

    // --- Analyse (lecture seule) -------------------------------------------

    /** Une ligne de l'histogramme. */
    public record Count(Block block, int count) {}

    private static List<Count> analysis = List.of();
    private static long analysisTotal;

    /** Compte les blocs de la sélection par type, du plus au moins fréquent. */
    public static void analyze() {
        final LongOpenHashSet blocks = selected();
        if (blocks == null) return;

        final ClientLevel level = Minecraft.getInstance().level;
        final Object2IntOpenHashMap<Block> counts = new Object2IntOpenHashMap<>();
        long total = 0;
        for (long p : blocks) {
            final BlockState state = level.getBlockState(BlockPos.of(p));
            // Air is left out of both the histogram and the total.
            if (state.isAir()) continue;
            counts.addTo(state.getBlock(), 1);
            total++;
        }
        // The sort is by count only. The order among equal counts follows the hash map's iteration
        // and is not fixed.
        analysis = counts.object2IntEntrySet().stream()
                .map(e -> new Count(e.getKey(), e.getIntValue()))
                .sorted(Comparator.comparingInt(Count::count).reversed())
                .toList();
        analysisTotal = total;
    }

    /** Résultat de la dernière analyse (vide tant qu'elle n'a pas été lancée). */
    public static List<Count> analysis() {
        return analysis;
    }

    /** Nombre total de blocs représentés par l'analyse. */
    public static long analysisTotal() {
        return analysisTotal;
    }

    /** Unité d'affichage du nombre de blocs dans l'analyse. */
    public enum Unit {
        BLOCKS("Blocs"), STACKS("Stacks"), SHULKERS("Shulkers");

        public final String label;

        Unit(String label) { this.label = label; }
    }

    public static Unit analysisUnit = Unit.BLOCKS;

    /** Taille de pile de l'item d'un bloc ; 64 si le bloc n'a pas d'item associé. */
    public static int stackSize(Block block) {
        final Item item = block.asItem();
        // Math.max keeps the stack size at least 1, because quantity divides by it.
        return item == Items.AIR ? 64 : Math.max(1, item.getDefaultMaxStackSize());
    }

    /** Nombre de blocs rendu dans l'unité choisie. */
    public static String quantity(long count, int stack, Unit unit) {
        // stack must be positive. For 2000 blocks with a stack of 64, STACKS gives "31 st + 16"
        // and SHULKERS gives "1 sh + 4 st + 16", since a shulker holds 27 stacks.
        if (unit == Unit.BLOCKS) return String.valueOf(count);
        long stacks = count / stack;
        final long rest = count % stack;
        final long shulkers = unit == Unit.SHULKERS ? stacks / 27 : 0;
        if (unit == Unit.SHULKERS) stacks %= 27;
        final StringBuilder sb = new StringBuilder();
        if (shulkers > 0) sb.append(shulkers).append(" sh");
        if (stacks > 0) sb.append(sb.isEmpty() ? "" : " + ").append(stacks).append(" st");
        // The remainder is also written when nothing else was, so a count of 0 gives "0".
        if (rest > 0 || sb.isEmpty()) sb.append(sb.isEmpty() ? "" : " + ").append(rest);
        return sb.toString();
    }

    public static void clearAnalysis() {
        analysis = List.of();
        analysisTotal = 0;
    }

    /**
     * Écrit l'analyse dans {@code gameDirectory/blockedit/analyses}, en CSV ou en
     * texte, et retourne le nom du fichier.
     */
    public static String exportAnalysis(boolean csv) throws IOException {
        final Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve("blockedit").resolve("analyses");
        Files.createDirectories(folder);
        // The name only goes down to the second, and Files.write truncates an existing file. Two
        // exports of the same format in the same second therefore leave only the last one.
        final String name = "analyse-" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + (csv ? ".csv" : ".txt");

        final List<String> lines = new ArrayList<>();
        if (csv) {
            lines.add("Bloc;Identifiant;Nombre;Pourcentage;Stacks;Shulkers");
        } else {
            lines.add("Analyse : " + analysisTotal + " blocs, " + analysis.size() + " types");
        }
        for (Count c : analysis) {
            final String block = c.block().getName().getString();
            final String id = BuiltInRegistries.BLOCK.getKey(c.block()).toString();
            // String.format uses the default locale, so the decimal separator can be a comma. An
            // empty analysis never reaches this division.
            final String percent = String.format("%.2f", 100.0 * c.count() / analysisTotal);
            final int stack = stackSize(c.block());
            final String stacks = quantity(c.count(), stack, Unit.STACKS);
            final String shulkers = quantity(c.count(), stack, Unit.SHULKERS);
            lines.add(csv ? block + ";" + id + ";" + c.count() + ";" + percent + ";" + stacks + ";" + shulkers
                    : String.format("%10d  %6s %%  %-16s  %-22s  %s (%s)",
                            c.count(), percent, stacks, shulkers, block, id));
        }
        Files.write(folder.resolve(name), lines, StandardCharsets.UTF_8);
        return name;
    }

    /**
     * Calcule, pour chaque bloc de la sélection, l'état résultant de {@code op}
     * (null ou état inchangé : ignoré), puis envoie les changements effectifs.
     */
    private static void apply(BiFunction<BlockPos, BlockState, BlockState> op) {
        final LongOpenHashSet blocks = selected();
        if (blocks == null) return;

        final ClientLevel level = Minecraft.getInstance().level;
        final Map<BlockPos, BlockState> changes = new HashMap<>();
        for (long p : blocks) {
            final BlockPos pos = BlockPos.of(p);
            final BlockState old = level.getBlockState(pos);
            final BlockState next = op.apply(pos, old);
            // Block states are shared instances, so an identity check is enough to spot an
            // unchanged result.
            if (next != null && next != old) changes.put(pos, next);
        }
        send(changes);
    }

    /**
     * Prépare la sélection pour une opération : vérifie via {@link Operations#check()}
     * qu'elle peut être lancée, ignore les blocs dont le chunk n'est pas chargé.
     * Retourne null si l'opération doit s'arrêter.
     */
    static LongOpenHashSet selected() {
        if (!Operations.check()) return null;
        final ClientLevel level = Minecraft.getInstance().level;
        final LongOpenHashSet blocks = Selection.toSet(Long.MAX_VALUE);
        final int before = blocks.size();
        // Blocks in chunks the client has not loaded are dropped before any read or write, and how
        // many were dropped is reported.
        blocks.removeIf(p -> !level.isLoaded(BlockPos.of(p)));
        if (blocks.size() < before) Operations.chat("§e[BlockEdit] "
                + (before - blocks.size()) + " bloc(s) ignorés (chunks non chargés).");
        return blocks;
    }

    /**
     * Propagation multi-source vers les cibles au travers de la sélection : chaque
     * cible atteignable hérite de l'état du bloc source le plus proche (BFS).
     * Retourne les cibles atteintes avec le bloc qu'elles prennent.
     */
    private static Map<BlockPos, BlockState> nearest(LongOpenHashSet blocks, LongOpenHashSet targets) {
        final ClientLevel level = Minecraft.getInstance().level;
        final Long2ObjectOpenHashMap<BlockState> reached = new Long2ObjectOpenHashMap<>();
        final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();

        // Sources : les blocs existants collés à au moins une cible.
        for (long p : blocks) {
            // Targets never act as sources. Air is skipped just below, so only existing blocks
            // seed the search.
            if (targets.contains(p)) continue;
            final BlockState state = level.getBlockState(BlockPos.of(p));
            if (state.isAir()) continue;
            for (Direction d : DIRECTIONS) {
                if (targets.contains(BlockPos.offset(p, d))) {
                    // Sources go into reached but not into changes, so they keep their own state.
                    reached.put(p, state);
                    queue.enqueue(p);
                    break;
                }
            }
        }

        final Map<BlockPos, BlockState> changes = new HashMap<>();
        // The search is breadth-first, so each target takes the state of a source at the fewest
        // steps. Ties go to whichever source was dequeued first, which follows hash-set order.
        while (!queue.isEmpty()) {
            final long p = queue.dequeueLong();
            final BlockState state = reached.get(p);
            for (Direction d : DIRECTIONS) {
                final long n = BlockPos.offset(p, d);
                // Only targets spread further, so propagation never crosses blocks or leaves the
                // target set. The reached check stops any revisit.
                if (!targets.contains(n) || reached.containsKey(n)) continue;
                reached.put(n, state);
                changes.put(BlockPos.of(n), state);
                queue.enqueue(n);
            }
        }
        return changes;
    }

    /** Le bloc est-il de l'air ? */
    static boolean air(long p) {
        return Minecraft.getInstance().level.getBlockState(BlockPos.of(p)).isAir();
    }

    /** La position a-t-elle au moins un voisin hors de la sélection ? */
    private static boolean onBorder(LongOpenHashSet blocks, long p) {
        for (Direction d : DIRECTIONS) {
            if (!blocks.contains(BlockPos.offset(p, d))) return true;
        }
        return false;
    }

    public static void send(Map<BlockPos, BlockState> changes) {
        if (changes.isEmpty()) {
            Operations.chat("§7[BlockEdit] Aucun bloc à modifier.");
            // Nothing is sent, so the label the caller set is cleared.
            HistoryLog.label(null);
            return;
        }
        final BufferBuilder buffer = new BufferBuilder();
        changes.forEach((pos, state) ->
                buffer.set(pos.getX(), pos.getY(), pos.getZ(), StateStrings.of(state)));
        Backends.get().sendBuffer(buffer);
    }

    private static String name(BlockState state) {
        return state.getBlock().getName().getString();
    }
}
