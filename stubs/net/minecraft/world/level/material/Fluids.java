// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the fluid constants.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Fluids {
    public static final Fluid EMPTY;
    public static final FlowingFluid WATER, FLOWING_WATER, LAVA, FLOWING_LAVA;

    static {
        EMPTY = new Fluid("empty", false, null);
        Fluid[] water = new Fluid[2], lava = new Fluid[2];
        water[0] = WATER = new FlowingFluid("water", true, water);
        water[1] = FLOWING_WATER = new FlowingFluid("flowing_water", false, water);
        lava[0] = LAVA = new FlowingFluid("lava", true, lava);
        lava[1] = FLOWING_LAVA = new FlowingFluid("flowing_lava", false, lava);
        // Source forms register before flowing ones here, while Minecraft registers flowing_water
        // before water and flowing_lava before lava.
        Registry.register(BuiltInRegistries.FLUID, "empty", EMPTY);
        Registry.register(BuiltInRegistries.FLUID, "water", WATER);
        Registry.register(BuiltInRegistries.FLUID, "flowing_water", FLOWING_WATER);
        Registry.register(BuiltInRegistries.FLUID, "lava", LAVA);
        Registry.register(BuiltInRegistries.FLUID, "flowing_lava", FLOWING_LAVA);
    }

    private Fluids() {}
}
