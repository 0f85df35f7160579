// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockInput: a parsed block state argument
// (state, the properties written out, optional NBT).
package net.minecraft.commands.arguments.blocks;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockInput implements Predicate<BlockInWorld> {
    private final BlockState state;
    private final Set<Property<?>> properties;
    private final CompoundTag tag;

    public BlockInput(BlockState state, Set<Property<?>> properties, CompoundTag tag) {
        this.state = state; this.properties = properties; this.tag = tag;
    }

    public BlockState getState() { return state; }

    /** Same block, and every property written out has the same value. */
    @Override public boolean test(BlockInWorld b) {
        BlockState s = b.getState();
        if (!s.is(state.getBlock())) return false;
        for (Property<?> p : properties) if (s.getValue(p) != state.getValue(p)) return false;
        return true;
    }
}
