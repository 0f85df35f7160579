// Stand-in for Minecraft's net.minecraft.world.level.block.WallTorchBlock: a torch on a wall, horizontal FACING (away from the wall).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class WallTorchBlock extends TorchBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public WallTorchBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING); }
    @Override protected boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) {
        BlockPos behind = pos.relative(s.getValue(FACING).getOpposite());
        // Minecraft asks whether the wall's facing side is sturdy; this stub asks whether the
        // whole block behind counts as a full collision cube.
        return level.getBlockState(behind).isCollisionShapeFullBlock(level, behind);
    }
}
