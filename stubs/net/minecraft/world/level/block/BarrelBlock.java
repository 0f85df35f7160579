// Stand-in for Minecraft's net.minecraft.world.level.block.BarrelBlock: six-way FACING and OPEN; carries a block entity for its items.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Unlike Minecraft's BarrelBlock, using this barrel opens no menu; only its properties and block
 * entity are kept.
 */
public class BarrelBlock extends DirectionalBlock implements EntityBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public BarrelBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(OPEN, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, OPEN); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return BlockEntityType.BARREL.create(pos, state); }
}
