// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's view of a dimension. In
// single-player it is built over the ServerLevel's own LevelStore, so it sees exactly the server's world.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelStore;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    /** True when the store belongs to an integrated server, whose tick advances time and weather. */
    private final boolean shared;

    /** A client level with its own store (multiplayer: the host's server stand-in fills it). */
    public ClientLevel(ClientPacketListener connection, LevelStore store, ResourceKey<Level> dimension, DimensionType type) {
        this(connection, store, dimension, type, false);
    }

    /** Single-player: the client view of an integrated server's level (same store, dimension and type). */
    public ClientLevel(ClientPacketListener connection, ServerLevel serverLevel) {
        this(connection, serverLevel.store(), serverLevel.dimension(), serverLevel.dimensionType(), true);
    }

    private ClientLevel(ClientPacketListener connection, LevelStore store, ResourceKey<Level> dimension,
                        DimensionType type, boolean shared) {
        super(store, dimension, type, true);
        this.connection = connection;
        this.shared = shared;
        connection.setLevel(this);
    }

    public ClientPacketListener getConnection() { return connection; }

    /** The overworld day clock in ticks (days included). */
    public long getOverworldClockTime() { return store.clocks.getInstance(WorldClock.OVERWORLD).totalTicks(); }

    /** One client tick: a level with its own store keeps its game time and clock going; a shared one follows the server. */
    public void tick() {
        if (shared) return;
        store.gameTime++;
        dimensionType().defaultClock().ifPresent(store.clocks::advance);
    }
}
