// Stand-in for Minecraft's net.minecraft.world.level.block.HugeMushroomBlock: a cube whose six faces each show cap or pores (the six side booleans).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class HugeMushroomBlock extends Block {
    public HugeMushroomBlock(Properties p) {
        super(p);
        BlockState s = defaultBlockState();
        for (var prop : PipeBlock.PROPERTY_BY_DIRECTION.values()) s = s.setValue(prop, true);
        registerDefaultState(s);
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(PipeBlock.NORTH, PipeBlock.EAST, PipeBlock.SOUTH, PipeBlock.WEST, PipeBlock.UP, PipeBlock.DOWN);
    }
}
