// Stand-in for WorldEdit's WorldEdit: the singleton holding the session manager and making edit sessions.
// An edit is recorded like WorldEdit does it: newEditSession(world), setBlock(...) on it, then
// getSessionManager().get(actor).remember(edit).
package com.sk89q.worldedit;

import com.sk89q.worldedit.session.SessionManager;
import com.sk89q.worldedit.world.World;

public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();
    private final SessionManager sessions = new SessionManager();

    private WorldEdit() {
    }

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessions;
    }

    public EditSession newEditSession(World world) {
        return new EditSession(world);
    }
}
