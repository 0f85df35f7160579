// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType: a block entity kind and its blocks.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new, false, Blocks.CHEST);
    /**
     * Barrel, sign and hanging sign entities here are plain BlockEntity objects that only keep
     * NBT, where Minecraft gives each its own block entity class.
     */
    public static final BlockEntityType<BlockEntity> BARREL = register("barrel", (p, s) -> new BlockEntity(BlockEntityType.BARREL, p, s), false, Blocks.BARREL);
    /**
     * The sign blocks are collected from the block registry when this class initialises, so only
     * blocks registered by then count; Minecraft lists them by name.
     */
    public static final BlockEntityType<BlockEntity> SIGN = register("sign", (p, s) -> new BlockEntity(BlockEntityType.SIGN, p, s), false,
            blocks(b -> b instanceof StandingSignBlock || b instanceof WallSignBlock));
    public static final BlockEntityType<BlockEntity> HANGING_SIGN = register("hanging_sign", (p, s) -> new BlockEntity(BlockEntityType.HANGING_SIGN, p, s), false,
            blocks(b -> b instanceof CeilingHangingSignBlock || b instanceof WallHangingSignBlock));
    public static final BlockEntityType<BlockEntity> STRUCTURE_BLOCK = register("structure_block", (p, s) -> new BlockEntity(BlockEntityType.STRUCTURE_BLOCK, p, s), true, Blocks.STRUCTURE_BLOCK);

    private final Factory<? extends T> factory;
    private final Set<Block> validBlocks;
    private final boolean onlyOp;

    public BlockEntityType(Factory<? extends T> factory, Set<Block> blocks, boolean onlyOp) {
        this.factory = factory; this.validBlocks = Set.copyOf(blocks); this.onlyOp = onlyOp;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, Factory<? extends T> f, boolean onlyOp, Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, new BlockEntityType<>(f, Set.of(blocks), onlyOp));
    }

    private static Block[] blocks(java.util.function.Predicate<Block> kind) {
        return BuiltInRegistries.BLOCK.stream().filter(kind).toArray(Block[]::new);
    }

    /** Forces the types to register. */
    public static void bootstrap() {}

    public T create(BlockPos pos, BlockState state) { return isValid(state) ? factory.create(pos, state) : null; }
    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }
    public boolean onlyOpCanSetNbt() { return onlyOp; }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
