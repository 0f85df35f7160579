// Stand-in for Minecraft's net.minecraft.world.level.block.FarmlandBlock: tilled soil with MOISTURE; turns back to dirt when trampled or covered.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class FarmlandBlock extends Block {
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;

    public FarmlandBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(MOISTURE, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(MOISTURE); }
    @Override protected boolean isFullCube(BlockState s) { return false; }
    @Override protected boolean canSurvive(BlockState s, LevelReader level, BlockPos pos) {
        BlockState above = level.getBlockState(pos.above());
        return !above.isSolid() || above.getBlock() instanceof FenceGateBlock;
    }

    /** An entity landing on farmland from more than half a block tramples it (called by the entity fall code). */
    @Override public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        if (fallDistance > 0.5) turnToBaseBlock(entity, state, level, pos);
        super.fallOn(level, state, pos, entity, fallDistance);
    }

    /** Reverts to dirt; the entity is null when the farmland dries out or is covered. */
    public static void turnToBaseBlock(Entity sourceEntity, BlockState state, Level level, BlockPos pos) {
        level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
    }
}
