// Stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock: gravity blocks (sand, gravel); isFree tells whether a block may fall into a state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public abstract class FallingBlock extends Block {
    protected FallingBlock(Properties p) { super(p); }

    /** A falling block may move into air, fluids and replaceable plants/snow. */
    public static boolean isFree(BlockState s) { return s.isAir() || s.liquid() || s.canBeReplaced(); }
}
