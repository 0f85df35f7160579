package fr.jalronor.blockedit.client.selection;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/**
 * Opérations géométriques & modificateurs de la sélection forme libre :
 * <b>+ / − / ∩</b> (combinaison d'ensembles), agrandir/rétrécir, lissage,
 * inverser, non-air. Chaque opération stocke l'ensemble exact dans
 * {@link Selection}, avec un plafond de volume.
 *
 * <p>Modificateurs tenus au moment de l'opération :</p>
 * <ul>
 *   <li><b>Maj</b> : ajoute à la forme en cours ;</li>
 *   <li><b>Ctrl</b> : retire de la forme en cours ;</li>
 *   <li><b>Maj + Ctrl</b> : ne garde que l'intersection des deux.</li>
 * </ul>
 */
public final class SelectionOps {
    /** Volume max toléré pour une forme libre. */
    public static final int MAX_SHAPE = 2_000_000;
    /** Pas maximal de {@link #amount}. */
    public static final int AMOUNT_MAX = 32;

    /** Mode de combinaison visée/forme, choisi par les modifieurs tenus. */
    public enum Mode {
        REPLACE("Remplacer", ""),
        ADD("Ajouter", "+"),
        SUBTRACT("Retirer", "−"),
        INTERSECT("Intersection", "∩");

        public final String label;
        /** Symbole court du mode (vide pour remplacer). */
        public final String symbol;

        Mode(String label, String symbol) {
            this.label = label;
            this.symbol = symbol;
        }
    }

    /** Pas des modificateurs agrandir/rétrécir. */
    public static int amount = 1;

    private static KeyMapping expandKey;
    private static KeyMapping shrinkKey;
    private static KeyMapping smoothKey;
    private static KeyMapping invertKey;
    private static KeyMapping nonAirKey;

    private SelectionOps() {
    }

    /** Enregistre les touches additionnelles (inactives par défaut). */
    public static void init() {
        // Registered unbound, so these operations do nothing until the player assigns a key.
        expandKey = ToolSlot.registerKey("selection_expand", InputConstants.UNKNOWN.getValue());
        shrinkKey = ToolSlot.registerKey("selection_shrink", InputConstants.UNKNOWN.getValue());
        smoothKey = ToolSlot.registerKey("selection_smooth", InputConstants.UNKNOWN.getValue());
        invertKey = ToolSlot.registerKey("selection_invert", InputConstants.UNKNOWN.getValue());
        nonAirKey = ToolSlot.registerKey("selection_non_air", InputConstants.UNKNOWN.getValue());

        // consumeClick drains queued presses, so each press runs its operation exactly once.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            while (expandKey.consumeClick()) expand(amount);
            while (shrinkKey.consumeClick()) shrink(amount);
            while (smoothKey.consumeClick()) smooth();
            while (invertKey.consumeClick()) invert();
            while (nonAirKey.consumeClick()) nonAir();
        });
    }

    /**
     * Déclenche l'opération liée à la touche pressée ; false si aucune ne correspond.
     */
    public static boolean handleKey(KeyEvent event) {
        // Only the first matching key is handled. true tells the caller the event was used.
        if (expandKey.matches(event)) expand(amount);
        else if (shrinkKey.matches(event)) shrink(amount);
        else if (smoothKey.matches(event)) smooth();
        else if (invertKey.matches(event)) invert();
        else if (nonAirKey.matches(event)) nonAir();
        else return false;
        return true;
    }

    /** Mode implicite selon les modifieurs tenus à l'instant de l'appel. */
    public static Mode currentMode() {
        Minecraft mc = Minecraft.getInstance();
        boolean shift = mc.hasShiftDown();
        boolean ctrl = mc.hasControlDown();
        // Shift+Ctrl is tested first; otherwise it would read as ADD.
        return shift && ctrl ? Mode.INTERSECT : shift ? Mode.ADD : ctrl ? Mode.SUBTRACT : Mode.REPLACE;
    }

    // ---- combinaison d'ensembles (+ / − / ∩) ----------------------------------------------

    /** Applique une forme brute selon le mode : remplace, ou combine à la forme en cours. */
    public static void apply(LongSet blocks, Mode mode) {
        if (mode == Mode.REPLACE) {
            // Replace needs no current selection; it only enforces the cap.
            if (blocks.size() > MAX_SHAPE) {
                tooLarge();
                return;
            }
            Selection.setShape(blocks);
            return;
        }
        // With no complete selection, current() returns an empty set. ADD then starts from
        // nothing, and SUBTRACT/INTERSECT produce an empty set, which setShape turns into a clear.
        LongOpenHashSet current = current();
        if (current == null) {
            return;
        }
        switch (mode) {
            case ADD -> current.addAll(blocks);
            case SUBTRACT -> current.removeAll(blocks);
            case INTERSECT -> current.retainAll(blocks);
            default -> {
            }
        }
        // The cap is checked after combining, so ADD can be refused even when both inputs fit.
        if (current.size() > MAX_SHAPE) {
            tooLarge();
            return;
        }
        Selection.setShape(current);
    }

    /** Applique un cube entre deux coins selon le mode. */
    public static void applyBox(BlockPos a, BlockPos b, Mode mode) {
        if (mode == Mode.REPLACE) {
            // Replace stays a plain box; each setter bumps the counters.
            Selection.setPos1(a);
            Selection.setPos2(b);
            return;
        }
        // Volume is computed in long before allocating, so the (int) cast below is safe: it is at
        // most MAX_SHAPE.
        long volume = (long) (Math.abs(a.getX() - b.getX()) + 1)
                * (Math.abs(a.getY() - b.getY()) + 1)
                * (Math.abs(a.getZ() - b.getZ()) + 1);
        if (volume > MAX_SHAPE) {
            tooLarge();
            return;
        }
        LongOpenHashSet box = new LongOpenHashSet((int) volume);
        for (BlockPos p : BlockPos.betweenClosed(a, b)) {
            box.add(p.asLong());
        }
        apply(box, mode);
    }

    /** Forme en cours comme ensemble modifiable, ou null si volume > max. */
    private static @Nullable LongOpenHashSet current() {
        // Converts a cuboid to its block set. null (box over the cap) is reported here, so callers
        // just return.
        LongOpenHashSet set = Selection.toSet(MAX_SHAPE);
        if (set == null) {
            tooLarge();
        }
        return set;
    }

    private static void tooLarge() {
        ToolSlot.overlay("§cForme trop grande (max " + MAX_SHAPE + " blocs).");
    }

    // ---- modificateurs -----------------------------------------------------------------------

    /** Agrandit la sélection de n blocs dans chaque sens (boîte si cuboïde, dilatation si forme). */
    public static void expand(int n) {
        if (!require()) return;
        if (!Selection.isShaped()) {
            BlockPos min = Selection.min().offset(-n, -n, -n);
            BlockPos max = Selection.max().offset(n, n, n);
            Selection.setPos1(min);
            Selection.setPos2(max);
        } else {
            LongOpenHashSet set = new LongOpenHashSet(Selection.shape());
            // Dilating axis by axis gives a cube neighbourhood. A single block expanded by 1
            // becomes 3×3×3 = 27 blocks.
            for (Direction.Axis axis : Direction.Axis.values()) {
                set = dilate(set, axis, n, MAX_SHAPE);
                if (set == null) {
                    tooLarge();
                    return;
                }
            }
            Selection.setShape(set);
        }
        done("Agrandie de " + n);
    }

    /** Retrécit la sélection de n blocs (jusqu'à disparition si cuboïde, érosion si forme). */
    public static void shrink(int n) {
        if (!require()) return;
        if (!Selection.isShaped()) {
            // Each face moves inward by n. If any axis inverts (a box 2 wide shrunk by 1), the
            // selection is cleared instead.
            BlockPos min = Selection.min().offset(n, n, n);
            BlockPos max = Selection.max().offset(-n, -n, -n);
            if (min.getX() > max.getX() || min.getY() > max.getY() || min.getZ() > max.getZ()) {
                Selection.clear();
            } else {
                Selection.setPos1(min);
                Selection.setPos2(max);
            }
        } else {
            LongOpenHashSet set = new LongOpenHashSet(Selection.shape());
            for (Direction.Axis axis : Direction.Axis.values()) {
                // Erosion axis by axis keeps a block only if its whole (2n+1)³ cube is selected. A
                // 5×5×5 shape shrunk by 1 gives 3×3×3. The result never grows, so no cap check is
                // needed; an empty result clears.
                set = erode(set, axis, n);
            }
            Selection.setShape(set);
        }
        done("Réduite de " + n);
    }

    /** Lissage par majorité : garde chaque bloc dont au moins 14 des 27 voisins (3×3×3) sont sélectionnés. */
    public static void smooth() {
        if (!require()) return;
        LongOpenHashSet set = current();
        if (set == null) return;
        // Candidats = forme dilatée d'un bloc (les trous peuvent se combler).
        LongOpenHashSet candidates = set;
        for (Direction.Axis axis : Direction.Axis.values()) {
            candidates = dilate(candidates, axis, 1, Integer.MAX_VALUE);
        }
        LongOpenHashSet result = new LongOpenHashSet();
        LongIterator it = candidates.iterator();
        while (it.hasNext()) {
            long p = it.nextLong();
            int x = BlockPos.getX(p);
            int y = BlockPos.getY(p);
            int z = BlockPos.getZ(p);
            int count = 0;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (set.contains(BlockPos.asLong(x + dx, y + dy, z + dz))) {
                            count++;
                        }
                    }
                }
            }
            // 14 of 27 is a strict majority, counting the block itself. Empty cells next to many
            // selected blocks are added, and isolated blocks are dropped.
            if (count >= 14) {
                result.add(p);
            }
        }
        Selection.setShape(result);
        done("Lissée");
    }

    /** Inverse la forme par rapport à sa boîte englobante. */
    public static void invert() {
        if (!require()) return;
        if (!Selection.isShaped()) {
            ToolSlot.overlay("§7Cuboïde plein : rien à inverser.");
            return;
        }
        // Checked before building, since the result can fill nearly the whole box.
        long boxVolume = (long) Selection.size().getX() * Selection.size().getY() * Selection.size().getZ();
        if (boxVolume > MAX_SHAPE) {
            tooLarge();
            return;
        }
        LongSet shape = Selection.shape();
        LongOpenHashSet result = new LongOpenHashSet();
        // The result's bounding box can be smaller than this box, so inverting twice need not give
        // back the original shape.
        for (BlockPos p : BlockPos.betweenClosed(Selection.min(), Selection.max())) {
            if (!shape.contains(p.asLong())) {
                result.add(p.asLong());
            }
        }
        Selection.setShape(result);
        done("Inversée");
    }

    /** Ne conserve que les positions non-air (client). Les blocs non chargés sont retirés. */
    public static void nonAir() {
        if (!require()) return;
        // A cuboid becomes a shape here. If the box is over the cap, current() has already
        // reported it.
        LongOpenHashSet set = current();
        ClientLevel level = Minecraft.getInstance().level;
        if (set == null || level == null) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        set.removeIf(p -> {
            pos.set(p);
            // An unloaded block's state can't be read, so it is removed rather than kept.
            return !level.isLoaded(pos) || level.getBlockState(pos).isAir();
        });
        Selection.setShape(set);
        done("Non-air uniquement");
    }

    private static boolean require() {
        if (!Selection.isComplete()) {
            ToolSlot.overlay("§cAucune sélection.");
            return false;
        }
        return true;
    }

    private static void done(String what) {
        ToolSlot.overlay("§a" + what + " §f" + (Selection.isComplete() ? Selection.volume() + " blocs" : "(vide)"));
    }

    // ---- morphologie sur ensemble exact ------------------------------------------------------

    /** Dilatation de n sur un axe, ou null dès que le résultat dépasse {@code max} blocs. */
    private static @Nullable LongOpenHashSet dilate(LongSet set, Direction.Axis axis, int n, int max) {
        // n is applied as offsets −n..n around each block, so every block yields up to 2n+1
        // positions.
        LongOpenHashSet out = new LongOpenHashSet(set.size() * 2);
        LongIterator it = set.iterator();
        while (it.hasNext()) {
            long p = it.nextLong();
            for (int k = -n; k <= n; k++) {
                out.add(step(p, axis, k));
            }
            if (out.size() > max) {
                return null;
            }
        }
        return out;
    }

    /** Érosion de n sur un axe (uniquement si tout le segment est dans l'ensemble). */
    private static LongOpenHashSet erode(LongSet set, Direction.Axis axis, int n) {
        LongOpenHashSet out = new LongOpenHashSet(set.size());
        LongIterator it = set.iterator();
        while (it.hasNext()) {
            long p = it.nextLong();
            boolean keep = true;
            // The loop stops at the first missing position.
            for (int k = -n; k <= n && keep; k++) {
                keep = set.contains(step(p, axis, k));
            }
            if (keep) {
                out.add(p);
            }
        }
        return out;
    }

    private static long step(long p, Direction.Axis axis, int k) {
        return BlockPos.offset(p,
                axis == Direction.Axis.X ? k : 0,
                axis == Direction.Axis.Y ? k : 0,
                axis == Direction.Axis.Z ? k : 0);
    }
}
