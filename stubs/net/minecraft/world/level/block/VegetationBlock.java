// Stand-in for Minecraft's net.minecraft.world.level.block.VegetationBlock: plants that need soil below (grass, flowers, saplings...).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class VegetationBlock extends Block {
    public VegetationBlock(Properties p) { super(p); }

    /**
     * This stub uses a fixed block list, unlike Minecraft, which checks the dirt tag plus
     * farmland.
     */
    protected boolean mayPlaceOn(BlockState below) {
        Block b = below.getBlock();
        return b instanceof SnowyDirtBlock || b instanceof FarmlandBlock || b == Blocks.DIRT || b == Blocks.COARSE_DIRT
                || b == Blocks.ROOTED_DIRT || b == Blocks.MOSS_BLOCK || b == Blocks.MUD;
    }
    @Override protected boolean isFullCube(BlockState s) { return false; }
    @Override protected boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) { return mayPlaceOn(level.getBlockState(pos.below())); }
}
