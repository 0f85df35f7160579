// Stand-in for WorldEdit's LocalSession: one player's selection and edit history. Entries of history below
// historyPointer are done, the ones from it on are undone (BlockEdit reads both fields by reflection).
package com.sk89q.worldedit;

import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.extent.inventory.BlockBag;
import com.sk89q.worldedit.regions.RegionSelector;
import com.sk89q.worldedit.regions.selector.CuboidRegionSelector;
import com.sk89q.worldedit.world.World;

import java.util.LinkedList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class LocalSession {
    /** WorldEdit's default history size. */
    public static final int MAX_HISTORY_SIZE = 15;

    private final List<EditSession> history = new LinkedList<>();
    private int historyPointer;
    private RegionSelector selector = new CuboidRegionSelector();

    /** The selector for that world; a selection made in another world is cleared first. */
    public synchronized RegionSelector getRegionSelector(World world) {
        if (!world.equals(selector.getWorld())) {
            selector.setWorld(world);
            selector.clear();
        }
        return selector;
    }

    public synchronized void setRegionSelector(World world, RegionSelector selector) {
        selector.setWorld(world);
        this.selector = selector;
    }

    /** The world of the current selection, or null before any selection. */
    public synchronized @Nullable World getSelectionWorld() {
        return selector.getWorld();
    }

    /** Sends the selection to the player's selection display (WorldEdit CUI); there is none in this stand-in. */
    public void dispatchCUISelection(Player actor) {
    }

    /** Records a finished edit: undone entries are dropped, the oldest goes beyond MAX_HISTORY_SIZE. */
    public synchronized void remember(EditSession editSession) {
        if (editSession.size() == 0) return;
        while (history.size() > historyPointer) history.remove(history.size() - 1);
        history.add(editSession);
        while (history.size() > MAX_HISTORY_SIZE) history.remove(0);
        historyPointer = history.size();
    }

    /** Undoes the last done edit and returns it, or null if there is none. */
    public synchronized @Nullable EditSession undo(@Nullable BlockBag newBlockBag, Player actor) {
        if (historyPointer == 0) return null;
        EditSession edit = history.get(--historyPointer);
        edit.undo();
        return edit;
    }

    /** Redoes the first undone edit and returns it, or null if there is none. */
    public synchronized @Nullable EditSession redo(@Nullable BlockBag newBlockBag, Player actor) {
        if (historyPointer >= history.size()) return null;
        EditSession edit = history.get(historyPointer++);
        edit.redo();
        return edit;
    }
}
