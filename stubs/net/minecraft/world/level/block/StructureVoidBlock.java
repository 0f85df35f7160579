// Stand-in for Minecraft's net.minecraft.world.level.block.StructureVoidBlock: invisible, collision-less marker block.
package net.minecraft.world.level.block;

public class StructureVoidBlock extends Block {
    public StructureVoidBlock(Properties p) { super(p); }
}
