// Stand-in for Minecraft's net.minecraft.world.clock.ServerClockManager: the tick counts of the world clocks.
package net.minecraft.world.clock;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public final class ServerClockManager {
    private final Map<WorldClock, ClockInstance> clocks = new LinkedHashMap<>();

    public synchronized ClockInstance getInstance(Holder<WorldClock> clock) {
        return clocks.computeIfAbsent(clock.value(), c -> new ClockInstance());
    }

    public synchronized void setTotalTicks(Holder<WorldClock> clock, long ticks) { getInstance(clock).totalTicks = ticks; }

    /** Advances a clock by one tick (a level's tick does it for its default clock while ADVANCE_TIME is on). */
    public synchronized void advance(Holder<WorldClock> clock) { getInstance(clock).totalTicks++; }

    public static final class ClockInstance {
        private volatile long totalTicks;

        public long totalTicks() { return totalTicks; }
    }
}
