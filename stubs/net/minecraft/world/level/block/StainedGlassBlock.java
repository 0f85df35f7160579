// Stand-in for Minecraft's net.minecraft.world.level.block.StainedGlassBlock: coloured glass.
package net.minecraft.world.level.block;

public class StainedGlassBlock extends TransparentBlock {
    public StainedGlassBlock(Properties p) { super(p); }
}
