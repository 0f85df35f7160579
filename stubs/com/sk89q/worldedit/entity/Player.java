// Stand-in for WorldEdit's Player: the actor behind a server player (sessions are keyed by its UUID).
package com.sk89q.worldedit.entity;

import com.sk89q.worldedit.fabric.FabricAdapter;
import com.sk89q.worldedit.world.World;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class Player {
    private final ServerPlayer player;

    public Player(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public UUID getUniqueId() {
        return player.getUUID();
    }

    public World getWorld() {
        return FabricAdapter.get().fromNativeWorld(player.level());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player p && p.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }
}
