// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: an int range.
package net.minecraft.world.level.block.state.properties;

import java.util.stream.IntStream;

public final class IntegerProperty extends Property<Integer> {
    public final int min, max;

    /**
     * No range check here; the game requires 0 <= min < max.
     */
    private IntegerProperty(String name, int min, int max) {
        super(name, Integer.class, IntStream.rangeClosed(min, max).boxed().toList());
        this.min = min; this.max = max;
    }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
    @Override public String getName(Integer value) { return value.toString(); }
}
