// Stand-in for Minecraft's net.minecraft.world.level.block.IronBarsBlock: bars and glass panes; connect to each other, walls and full solid blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(Properties p) { super(p); }

    @Override protected boolean connectsTo(BlockState n, Direction side) {
        return n.getBlock() instanceof IronBarsBlock || n.getBlock() instanceof WallBlock
                || n.getBlock() instanceof TransparentBlock || n.isSolidRender() && !(n.getBlock() instanceof LeavesBlock);
    }
}
