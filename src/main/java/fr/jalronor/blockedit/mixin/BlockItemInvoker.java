package fr.jalronor.blockedit.mixin;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Accès à l'état que Minecraft poserait pour cet item dans un {@code BlockPlaceContext} donné. */
@Mixin(BlockItem.class)
public interface BlockItemInvoker {

    /**
     * Exposes BlockItem's getPlacementState. It may return null, for example when nothing can be
     * placed in the given context, and callers must handle that.
     */
    @Nullable @Invoker("getPlacementState")
    BlockState blockedit$placementState(BlockPlaceContext context);
}
