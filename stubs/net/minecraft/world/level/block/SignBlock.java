// Stand-in for Minecraft's net.minecraft.world.level.block.SignBlock: the sign kinds; each carries a block entity holding its text NBT.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SignBlock extends Block implements EntityBlock {
    protected SignBlock(Properties p) { super(p); }

    @Override protected boolean isFullCube(BlockState s) { return false; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return (this instanceof CeilingHangingSignBlock || this instanceof WallHangingSignBlock ? BlockEntityType.HANGING_SIGN : BlockEntityType.SIGN).create(pos, state);
    }
}
