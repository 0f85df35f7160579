// Stand-in for Minecraft's net.minecraft.world.level.block.CarpetBlock: a thin coloured layer.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CarpetBlock extends Block {
    public CarpetBlock(Properties p) { super(p); }

    @Override protected boolean isFullCube(BlockState s) { return false; }
}
