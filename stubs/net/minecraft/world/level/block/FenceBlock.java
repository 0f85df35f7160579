// Stand-in for Minecraft's net.minecraft.world.level.block.FenceBlock: connects to fences of the same family (wooden/nether), gates and full solid blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(Properties p) { super(p); }

    @Override protected boolean connectsTo(BlockState n, Direction side) {
        if (n.getBlock() instanceof FenceBlock f)
            return (f == Blocks.NETHER_BRICK_FENCE) == (this == Blocks.NETHER_BRICK_FENCE);
        if (n.getBlock() instanceof FenceGateBlock) return n.getValue(FenceGateBlock.FACING).getAxis() != side.getAxis();
        return n.isSolidRender() && !(n.getBlock() instanceof LeavesBlock);
    }
}
