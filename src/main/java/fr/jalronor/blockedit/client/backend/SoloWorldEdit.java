package fr.jalronor.blockedit.client.backend;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.extension.platform.permission.ActorSelectorLimits;
import com.sk89q.worldedit.fabric.FabricAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.regions.selector.CuboidRegionSelector;
import com.sk89q.worldedit.world.World;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.protocol.Messages;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Passerelle vers la sélection et l'historique de WorldEdit dans une partie
 * SOLO : le serveur intégré tourne dans la même JVM, on lit donc directement
 * la {@link LocalSession} du joueur.
 */
final class SoloWorldEdit {

    /** Dernière sélection vue, pour ne notifier que sur changement. */
    private static Messages.@Nullable SelectionCorners known;

    /** Modifications WorldEdit vues au snapshot précédent (comparées par identité). */
    private static @Nullable List<EditSession> seen;

    private SoloWorldEdit() {
    }

    /**
     * Sélection en cours, null tant qu'elle n'a pas changé depuis le dernier
     * appel.
     */
    static Messages.@Nullable SelectionCorners poll(ServerPlayer player) {
        Messages.SelectionCorners now = read(player);
        Messages.SelectionCorners last = known;
        // The reference moves forward before the comparison, so each change is reported exactly
        // once, on the first call that sees it.
        known = now;
        if (last == null) {
            // Première lecture : un état déjà vide n'a rien à signaler.
            return (now.pos1() == null && now.pos2() == null) ? null : now;
        }
        // The corners are int arrays, so they are compared by content. Two absent corners compare
        // as equal.
        return Arrays.equals(last.pos1(), now.pos1()) && Arrays.equals(last.pos2(), now.pos2())
                ? null : now;
    }

    /**
     * Pousse une sélection dans la vraie session WorldEdit, comme si le joueur
     * avait posé ces coins lui-même avec //pos1 / //pos2.
     */
    static void apply(ServerPlayer player, Messages.SelectionCorners corners) {
        Player actor = FabricAdapter.get().fromNativePlayer(player);
        World world = FabricAdapter.get().fromNativeWorld(player.level());
        LocalSession session = WorldEdit.getInstance().getSessionManager().get(actor);
        RegionSelector selector = session.getRegionSelector(world);
        // Any other selector shape is replaced by a cuboid, so the two corners map straight onto
        // pos1 and pos2.
        if (!(selector instanceof CuboidRegionSelector)) {
            selector = new CuboidRegionSelector(world);
            session.setRegionSelector(world, selector);
        }
        // Clearing first means an absent corner in the message leaves that corner unset, instead
        // of keeping the old one.
        selector.clear();
        ActorSelectorLimits limits = ActorSelectorLimits.forActor(actor);
        if (corners.pos1() != null) {
            selector.selectPrimary(vector(corners.pos1()), limits);
        }
        if (corners.pos2() != null) {
            selector.selectSecondary(vector(corners.pos2()), limits);
        }
        session.dispatchCUISelection(actor);
        // The reference is re-read after applying, so the next poll does not send back the
        // selection that was just pushed.
        known = read(player);
    }

    private static Messages.SelectionCorners read(ServerPlayer player) {
        LocalSession session = WorldEdit.getInstance().getSessionManager()
                .getIfPresent(FabricAdapter.get().fromNativePlayer(player));
        World world = session == null ? null : session.getSelectionWorld();
        // With no session, or a selection in another world than the player's, the result is two
        // absent corners.
        if (world == null || !world.equals(FabricAdapter.get().fromNativeWorld(player.level()))) {
            return new Messages.SelectionCorners(null, null);
        }
        RegionSelector selector = session.getRegionSelector(world);
        try {
            if (!selector.isDefined()) {
                // Un seul coin posé : pas encore de région complète.
                return new Messages.SelectionCorners(ints(selector.getPrimaryPosition()), null);
            }
            Region region = selector.getRegion();
            if (region instanceof CuboidRegion cuboid) {
                return new Messages.SelectionCorners(ints(cuboid.getPos1()), ints(cuboid.getPos2()));
            }
            // Autre forme : sa boîte englobante.
            return new Messages.SelectionCorners(ints(region.getMinimumPoint()),
                    ints(region.getMaximumPoint()));
        } catch (IncompleteRegionException e) {
            return new Messages.SelectionCorners(null, null);
        }
    }

    /**
     * Modifications WorldEdit apparues dans l'historique depuis le dernier
     * appel.
     */
    static List<SoloBackend.External> newEdits(ServerPlayer player) {
        // If either private field could not be opened, no WorldEdit edit is ever reported.
        if (HISTORY == null || POINTER == null) {
            return List.of();
        }
        LocalSession session = WorldEdit.getInstance().getSessionManager()
                .getIfPresent(FabricAdapter.get().fromNativePlayer(player));
        // The copy freezes this snapshot, so later changes to the session's history cannot alter
        // the next comparison.
        List<EditSession> now = session == null ? List.of() : List.copyOf(history(session));
        List<EditSession> before = seen;
        seen = now;
        // Au premier appel on ne fait que prendre la référence : l'historique
        // existant n'est pas remonté.
        if (before == null || session == null) {
            return List.of();
        }
        List<SoloBackend.External> added = new ArrayList<>();
        // Entries below the pointer are done, and entries from it onward are undone. For example,
        // with 5 entries and a pointer of 3, entries 0 to 2 are done.
        int pointer = pointer(session);
        // Ce qui est au-delà du curseur a été annulé : ce n'est pas une
        // nouvelle modification.
        for (int i = 0; i < pointer && i < now.size(); i++) {
            EditSession edit = now.get(i);
            // Une modification déjà vue a pu changer de rang : on la retrouve
            // par identité, pas par equals.
            if (before.stream().noneMatch(e -> e == edit)) {
                added.add(new Edit(session, edit));
            }
        }
        return added;
    }

    /**
     * Oublie le passé : le prochain {@link #newEdits} repartira d'une
     * référence vierge, comme s'il était le tout premier.
     */
    static void forget() {
        seen = null;
    }

    /**
     * Une modification WorldEdit, repérée par identité dans l'historique :
     * l'annulation ou le rétablissement ne se fait que si elle est bien celle
     * que la session défera ou refera.
     */
    private record Edit(LocalSession session, EditSession edit) implements SoloBackend.External {
        @Override
        public int size() {
            return edit.size();
        }

        @Override
        public boolean undo(ServerPlayer player) {
            // The session undoes the entry just below the pointer. With a pointer of 3 that is
            // entry 2. If it is another edit, nothing is undone.
            if (at(session, pointer(session) - 1) != edit) {
                return false;
            }
            session.undo(null, FabricAdapter.get().fromNativePlayer(player));
            return true;
        }

        @Override
        public boolean redo(ServerPlayer player) {
            // The session redoes the entry at the pointer, the first undone one. If it is another
            // edit, nothing is redone.
            if (at(session, pointer(session)) != edit) {
                return false;
            }
            session.redo(null, FabricAdapter.get().fromNativePlayer(player));
            return true;
        }
    }

    /** Entrée de l'historique au rang donné, null hors bornes, sans toucher au curseur. */
    private static @Nullable EditSession at(LocalSession session, int index) {
        if (index < 0) {
            return null;
        }
        // The history is only a Collection, so reaching a rank means walking it.
        for (EditSession e : history(session)) {
            if (index-- == 0) {
                return e;
            }
        }
        return null;
    }

    /** L'historique de la session. */
    private static Collection<EditSession> history(LocalSession session) {
        try {
            return (Collection<EditSession>) HISTORY.get(session);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Combien des modifications de l'historique sont encore « faites ». */
    private static int pointer(LocalSession session) {
        try {
            return POINTER.getInt(session);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // Champs privés de LocalSession lus par réflexion : l'historique et le
    // curseur qui sépare le fait de l'annulé.
    //
    // Une version de WorldEdit qui les renommerait tombe sur le cas dégradé
    // loggé plutôt que de planter.
    private static final @Nullable Field HISTORY = field("history");
    private static final @Nullable Field POINTER = field("historyPointer");

    private static @Nullable Field field(String name) {
        try {
            Field f = LocalSession.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            BlockEdit.LOGGER.warn("Historique WorldEdit illisible (version non prise en charge) : {}",
                    e.toString());
            return null;
        }
    }

    private static int[] ints(BlockVector3 v) {
        return new int[]{v.x(), v.y(), v.z()};
    }

    private static BlockVector3 vector(int[] p) {
        return BlockVector3.at(p[0], p[1], p[2]);
    }
}
