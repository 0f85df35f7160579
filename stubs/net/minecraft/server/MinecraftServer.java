// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: levels, players, game rules and a task queue. The
// host drives it: tickServer() once per game tick on the thread it calls "the server thread".
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer {
    private final Path worldDirectory;
    private final GameRules gameRules = new GameRules();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Server commands, run with the sending player as source (none are registered by default). */
    private final CommandDispatcher<ServerPlayer> commands = new CommandDispatcher<>();
    private volatile boolean running = true;

    protected MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
    }

    /** Stand-in: registers a level (the first one added is the overworld unless OVERWORLD is added). */
    protected void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public ServerLevel overworld() {
        ServerLevel o = levels.get(Level.OVERWORLD);
        return o != null ? o : levels.values().iterator().next();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public RegistryAccess registryAccess() { return overworld().registryAccess(); }
    public ServerClockManager clockManager() { return overworld().store().clocks; }
    public CommandDispatcher<ServerPlayer> getCommandDispatcher() { return commands; }

    /** A path inside the world folder (ROOT is the folder itself). */
    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.getId()); }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        overworld().setWeatherParameters(clearTime, weatherTime, raining, thundering);
    }

    /** Queues a task for the server thread (run at the start of the next tick). */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks now (also called at the start of each tick). */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /**
     * One game tick: queued tasks, each level (time, weather), each player connection, then Fabric's
     * END_SERVER_TICK (the host must not fire it again).
     */
    public void tickServer() {
        runAllTasks();
        for (ServerLevel level : levels.values()) level.tick();
        playerList.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Stops the server: fires SERVER_STOPPING (Fabric), runs what is queued, removes the players, then fires SERVER_STOPPED. */
    public void stopServer() {
        if (!running) return;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        runAllTasks();
        playerList.removeAll();
        running = false;
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
