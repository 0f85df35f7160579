// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: per-position block data kept as NBT
// (whatever was loaded is saved back, so content round-trips through saveWithoutMetadata/loadWithComponents).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected CompoundTag data = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type; this.worldPosition = pos.immutable(); this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState s) { blockState = s; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    /** Nothing to flag: the level keeps block entities as they are. */
    public void setChanged() {}
    public ProblemReporter.PathElement problemPath() { return new BlockEntityPathElement(this); }

    /** The content, without id or position. */
    public CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) { return data.copy(); }
    public CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag t = data.copy();
        t.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
        return t;
    }
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag t = saveWithId(registries);
        t.putInt("x", worldPosition.getX()); t.putInt("y", worldPosition.getY()); t.putInt("z", worldPosition.getZ());
        return t;
    }
    /** Replaces the content with the input's tag (metadata keys dropped). */
    public void loadWithComponents(ValueInput input) {
        CompoundTag t = input instanceof TagValueInput tv ? tv.tag().copy() : new CompoundTag();
        for (String k : new String[]{"id", "x", "y", "z", "components"}) t.remove(k);
        data = t;
    }
    /** Item components are not modelled on block entities; the content stays as it is. */
    public void applyComponentsFromItemStack(ItemStack stack) {}

    private record BlockEntityPathElement(BlockEntity be) implements ProblemReporter.PathElement {
        @Override public String get() { return be.getClass().getSimpleName() + "@" + be.worldPosition.toShortString(); }
    }
}
