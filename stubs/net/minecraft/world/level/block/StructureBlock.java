// Stand-in for Minecraft's net.minecraft.world.level.block.StructureBlock: the structure block with its MODE; carries an operator-only block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.StructureMode;

/**
 * Redstone power triggers no load or save here, unlike Minecraft's StructureBlock.
 */
public class StructureBlock extends Block implements EntityBlock {
    public static final EnumProperty<StructureMode> MODE = BlockStateProperties.STRUCTUREBLOCK_MODE;

    public StructureBlock(Properties p) {
        super(p);
        registerDefaultState(defaultBlockState().setValue(MODE, StructureMode.LOAD));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(MODE); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return BlockEntityType.STRUCTURE_BLOCK.create(pos, state); }
}
