// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: one canonical combination of a
// block's property values (instances are shared, so == compares states).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    BlockState(Block owner, StateDefinition<?, ?> def, int index, Comparable<?>[] values) {
        super(owner, def, index, values);
    }

    @Override protected BlockState asState() { return this; }
}
