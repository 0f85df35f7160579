// Stand-in for Minecraft's net.minecraft.world.item.StandingAndWallBlockItem: an item placing a floor
// block or its wall variant (StandingAndWallBlockItemAccessor reads wallBlock).
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block wallBlock;

    public StandingAndWallBlockItem(Block block, Block wallBlock) {
        super(block);
        this.wallBlock = wallBlock;
    }

    /** Clicking the side of a block tries the wall variant first, then the standing one. */
    @Override
    protected BlockState getPlacementState(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        if (face.getAxis() != Direction.Axis.Y) {
            BlockState wall = wallBlock.getStateForPlacement(context);
            if (wall != null && canPlace(context, wall)) return wall;
        }
        return super.getPlacementState(context);
    }
}
