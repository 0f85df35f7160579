// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock: water/lava block; LEVEL 0 is the source, 1..7 flowing, 8+ falling.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/**
 * No fluid ticks are scheduled on placement and lava never meets water here, unlike Minecraft's
 * LiquidBlock, which spreads and hardens them.
 */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    protected final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, Properties p) {
        super(p);
        this.fluid = fluid;
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(LEVEL); }
    @Override protected FluidState getFluidState(BlockState s) {
        int level = s.getValue(LEVEL);
        return level == 0 ? fluid.getSource(false) : fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
    }
    @Override protected boolean isFullCube(BlockState s) { return false; }
}
