// Stand-in for WorldEdit's SessionManager: one LocalSession per player, created on first use.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.entity.Player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

public class SessionManager {
    private final Map<UUID, LocalSession> sessions = new ConcurrentHashMap<>();

    public LocalSession get(Player owner) {
        // New sessions get no config defaults and are never saved or expired.
        return sessions.computeIfAbsent(owner.getUniqueId(), id -> new LocalSession());
    }

    public @Nullable LocalSession getIfPresent(Player owner) {
        return sessions.get(owner.getUniqueId());
    }
}
