// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerBlock: a one-block flower.
package net.minecraft.world.level.block;

public class FlowerBlock extends VegetationBlock {
    public FlowerBlock(Properties p) { super(p); }
}
