// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: two-block bed with FACING, PART (head/foot) and OCCUPIED.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT).setValue(OCCUPIED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, PART, OCCUPIED); }
    @Override protected boolean isFullCube(BlockState s) { return false; }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction d = ctx.getHorizontalDirection();
        // Unlike Minecraft, which also requires the head position to lie inside the world border,
        // this stub checks only that it can be replaced.
        return ctx.getLevel().getBlockState(ctx.getClickedPos().relative(d)).canBeReplaced() ? defaultBlockState().setValue(FACING, d) : null;
    }
}
