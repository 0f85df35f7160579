// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the single-player server, with one
// overworld whose flat floor is LevelStore.flat(). The host ticks it (tickServer) and runs its tasks.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelStore;
import net.minecraft.world.level.dimension.DimensionType;

public class IntegratedServer extends MinecraftServer {
    /** A server over a superflat overworld saved under worldDirectory (e.g. <run>/saves/<world name>). */
    public IntegratedServer(Path worldDirectory) { this(worldDirectory, LevelStore.flat()); }

    /** A server whose overworld uses the given store. */
    public IntegratedServer(Path worldDirectory, LevelStore overworld) {
        super(worldDirectory);
        addLevel(new ServerLevel(this, overworld, Level.OVERWORLD, DimensionType.OVERWORLD));
    }
}
