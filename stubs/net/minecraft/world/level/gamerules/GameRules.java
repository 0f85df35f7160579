// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: the rule values of a server.
package net.minecraft.world.level.gamerules;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * Holds only five rules, far fewer than the game defines.
 */
public final class GameRules {
    private static final List<GameRule<?>> ALL = new ArrayList<>();

    public static final GameRule<Boolean> ADVANCE_TIME = rule("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = rule("advance_weather", true);
    public static final GameRule<Boolean> BLOCK_DROPS = rule("block_drops", true);
    public static final GameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER = rule("fire_spread_radius_around_player", 128);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = rule("random_tick_speed", 3);

    private final Map<GameRule<?>, Object> values = new IdentityHashMap<>();

    public GameRules() {
        for (GameRule<?> r : ALL) values.put(r, r.defaultValue());
    }

    private static <T> GameRule<T> rule(String id, T defaultValue) {
        GameRule<T> r = new GameRule<>(id, defaultValue);
        ALL.add(r);
        return r;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(GameRule<T> rule) { return (T) values.get(rule); }

    /** Sets a rule; the server may be null (as when a level is not attached to a server). */
    public synchronized <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }

}
