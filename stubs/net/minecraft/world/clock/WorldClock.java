// Stand-in for Minecraft's net.minecraft.world.clock.WorldClock: a named clock a dimension's day follows.
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

public record WorldClock(String name) {
    public static final Holder<WorldClock> OVERWORLD = Holder.direct(new WorldClock("overworld"));
}
