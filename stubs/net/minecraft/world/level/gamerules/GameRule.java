// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule: a named, typed rule with a default value.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    private final String id;
    private final T defaultValue;

    GameRule(String id, T defaultValue) { this.id = id; this.defaultValue = defaultValue; }

    public String id() { return id; }
    public T defaultValue() { return defaultValue; }
    @Override public String toString() { return id; }
}
