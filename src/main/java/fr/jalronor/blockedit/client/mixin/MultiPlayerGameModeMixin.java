package fr.jalronor.blockedit.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.tools.Symmetry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {
    @Shadow
    private int destroyDelay;

    /**
     * States captured before a use: the clicked block, then the blocks above and below it and the
     * cell against the clicked face, kept in that insertion order. The map is reused and cleared on every call.
     */
    @Unique
    private final Map<BlockPos, BlockState> blockedit$before = new LinkedHashMap<>();

    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void blockedit$beforeUse(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir) {
        Symmetry.beginUse();
        blockedit$before.clear();
        BlockPos pos = hit.getBlockPos();
        // Neighbours one block up and down, and the cell against the clicked face, are captured
        // too, so changes that reach beyond the clicked block can be compared after the use.
        for (BlockPos p : new BlockPos[] {pos, pos.above(), pos.below(), pos.relative(hit.getDirection())}) {
            blockedit$before.put(p, player.level().getBlockState(p));
        }
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void blockedit$afterUse(LocalPlayer player, InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir) {
        // Pairs with beginUse at HEAD. It fires on every normal return, but not if the call
        // throws. A block placed against the clicked face is copied whole (doors, beds).
        BlockPos placed = hit.getBlockPos().relative(hit.getDirection());
        if (player.level().getBlockState(placed) != blockedit$before.get(placed)) Symmetry.onPlaced(placed);
        Symmetry.onUsed(blockedit$before);
    }

    @Inject(method = "continueDestroyBlock", at = @At("HEAD"))
    private void blockedit$fastBreak(BlockPos pos, Direction direction, CallbackInfoReturnable<Boolean> cir) {
        if (Capabilities.has(Capability.FAST_PLACE)) {
            // FAST_PLACE also gates breaking. Zeroing the cooldown before each continued-break
            // tick lets the next block start at once.
            destroyDelay = 0;
        }
    }

    @WrapOperation(
        method = "destroyBlock",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z")
    )
    private boolean blockedit$noUpdates(Level level, BlockPos pos, BlockState state, int flags,
            Operation<Boolean> original) {
        if (Capabilities.has(Capability.NO_UPDATES)) {
            // This replaces the caller's flags entirely rather than adding to them.
            flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE; // no neighbour or shape updates
        }

        return original.call(level, pos, state, flags);
    }
}
