// Stand-in for Minecraft's net.minecraft.world.level.block.TallGrassBlock: short grass and fern (replaceable plants).
package net.minecraft.world.level.block;

public class TallGrassBlock extends VegetationBlock {
    public TallGrassBlock(Properties p) { super(p); }
}
