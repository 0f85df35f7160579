// Stand-in for Minecraft's net.minecraft.world.level.block.DirectionalBlock: a block with a six-way FACING, facing the placer.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DirectionalBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public DirectionalBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING); }
    /**
     * Minecraft's DirectionalBlock is abstract and leaves placement to subclasses, while this stub
     * faces every instance toward the placer.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return super.getStateForPlacement(ctx).setValue(FACING, ctx.getNearestLookingDirection().getOpposite());
    }
}
