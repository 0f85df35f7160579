// Stand-in for Minecraft's net.minecraft.world.level.block.ColoredFallingBlock: a plain falling block (sand, red sand, gravel, concrete powder).
package net.minecraft.world.level.block;

public class ColoredFallingBlock extends FallingBlock {
    public ColoredFallingBlock(Properties p) { super(p); }
}
