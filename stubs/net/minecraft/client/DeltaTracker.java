// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: frame timing handed to HUD elements (always whole ticks here).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
