// Stand-in for WorldEdit's FabricAdapter: turns Minecraft players and levels into WorldEdit ones
// (one World per level, so they compare equal).
package com.sk89q.worldedit.fabric;

import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.world.World;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class FabricAdapter {
    private static final FabricAdapter INSTANCE = new FabricAdapter();
    private final Map<Level, World> worlds = new WeakHashMap<>();

    private FabricAdapter() {
    }

    public static FabricAdapter get() {
        return INSTANCE;
    }

    public Player fromNativePlayer(ServerPlayer player) {
        return new Player(player);
    }

    public synchronized World fromNativeWorld(Level level) {
        return worlds.computeIfAbsent(level, World::new);
    }
}
