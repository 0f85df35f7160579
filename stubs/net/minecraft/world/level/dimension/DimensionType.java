// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: a dimension's height range and clock.
package net.minecraft.world.level.dimension;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

public record DimensionType(int minY, int height, boolean hasSkyLight, Optional<Holder<WorldClock>> defaultClock) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, true, Optional.of(WorldClock.OVERWORLD));
}
