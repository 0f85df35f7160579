// Stand-in for Minecraft's net.minecraft.world.level.block.TorchBlock: a torch standing on the block below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class TorchBlock extends Block {
    public TorchBlock(Properties p) { super(p); }

    @Override protected boolean isFullCube(BlockState s) { return false; }
    /**
     * This stub needs a full-block collision below, unlike Minecraft, which also accepts centre
     * supports such as fences.
     */
    @Override protected boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).isCollisionShapeFullBlock(level, pos.below());
    }
}
