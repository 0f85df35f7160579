// Stand-in for Minecraft's net.minecraft.world.level.block.GlazedTerracottaBlock: glazed terracotta (horizontal FACING).
package net.minecraft.world.level.block;

public class GlazedTerracottaBlock extends HorizontalDirectionalBlock {
    public GlazedTerracottaBlock(Properties p) { super(p); }
}
