// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: the server side of a dimension; its tick runs
// the weather cycle and the clocks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelStore;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class ServerLevel extends Level {
    public static final UniformInt RAIN_DELAY = new UniformInt(12_000, 180_000);
    public static final UniformInt RAIN_DURATION = new UniformInt(12_000, 24_000);
    public static final UniformInt THUNDER_DELAY = new UniformInt(12_000, 180_000);
    public static final UniformInt THUNDER_DURATION = new UniformInt(3_600, 15_600);

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server, LevelStore store, ResourceKey<Level> dimension, DimensionType type) {
        super(store, dimension, type, false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public GameRules getGameRules() { return server.getGameRules(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    /**
     * Builds a new list on each call by filtering the stored entities, where the game returns the
     * level's own player list, so changes made to this list do not reach the level.
     */
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : store.entities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public MapId getFreeMapId() { return store.freeMapId(); }
    public void setMapData(MapId id, MapItemSavedData data) { store.setMap(id, data); }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        store.clearWeatherTime = clearTime;
        store.rainTime = weatherTime;
        store.thunderTime = weatherTime;
        store.raining = raining;
        store.thundering = thundering;
    }

    /** One game tick of this dimension: game time, the day clock (ADVANCE_TIME) and weather (ADVANCE_WEATHER). */
    public void tick() {
        // Only game time, the day clock and weather advance here; the game's level tick also runs
        // entities, chunks, block ticks and sleeping, none of which this stub does.
        store.gameTime++;
        GameRules rules = getGameRules();
        if (rules.get(GameRules.ADVANCE_TIME)) dimensionType().defaultClock().ifPresent(store.clocks::advance);
        if (rules.get(GameRules.ADVANCE_WEATHER) && dimensionType().hasSkyLight()) advanceWeather();
    }

    /**
     * Counts down the timers and flips the rain and thunder flags as the game does, but the game's
     * version also fades the rain and thunder levels and sends weather-change packets to players,
     * both skipped here.
     */
    private void advanceWeather() {
        if (store.clearWeatherTime > 0) {
            store.clearWeatherTime--;
            store.thunderTime = store.thundering ? 0 : 1;
            store.rainTime = store.raining ? 0 : 1;
            store.thundering = false;
            store.raining = false;
            return;
        }
        if (store.thunderTime > 0) {
            if (--store.thunderTime == 0) store.thundering = !store.thundering;
        } else {
            store.thunderTime = (store.thundering ? THUNDER_DURATION : THUNDER_DELAY).sample(random);
        }
        if (store.rainTime > 0) {
            if (--store.rainTime == 0) store.raining = !store.raining;
        } else {
            store.rainTime = (store.raining ? RAIN_DURATION : RAIN_DELAY).sample(random);
        }
    }

    /** Stand-in for Minecraft's UniformInt: an inclusive integer range sampled uniformly. */
    public record UniformInt(int min, int max) {
        public int sample(RandomSource random) { return random.nextIntBetweenInclusive(min, max); }
    }
}
