// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: water or lava (source or flowing form).
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    FlowingFluid(String name, boolean source, Fluid[] family) { super(name, source, family); }
}
