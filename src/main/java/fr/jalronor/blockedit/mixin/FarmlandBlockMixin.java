/*
 * Cancels farmland turning back into dirt, at the start of turnToBaseBlock, when the no-trample
 * world rule is on and an entity caused the change. Calls with no source entity still run, so
 * farmland can still revert for other reasons.
 */
package fr.jalronor.blockedit.mixin;

import fr.jalronor.blockedit.world.WorldRules;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** « Pas de piétinement des cultures » du créatif avancé. */
@Mixin(FarmlandBlock.class)
public abstract class FarmlandBlockMixin {

    /**
     * Cancelling at HEAD skips the whole vanilla method, so the block is left exactly as it was.
     */
    @Inject(method = "turnToBaseBlock", at = @At("HEAD"), cancellable = true)
    private static void blockedit$noTrample(@Nullable Entity sourceEntity, BlockState state, Level level, BlockPos pos,
                                    CallbackInfo ci) {
        // Seul le retour à la terre causé par une entité est annulé.
        if (sourceEntity != null && WorldRules.noTrample)
            ci.cancel();
    }
}
