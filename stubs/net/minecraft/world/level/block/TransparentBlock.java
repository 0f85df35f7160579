// Stand-in for Minecraft's net.minecraft.world.level.block.TransparentBlock: glass-like full blocks that do not hide their neighbours.
package net.minecraft.world.level.block;

public class TransparentBlock extends Block {
    public TransparentBlock(Properties p) { super(p); }
}
