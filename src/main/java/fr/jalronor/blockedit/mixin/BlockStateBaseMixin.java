package fr.jalronor.blockedit.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import fr.jalronor.blockedit.capability.CapabilityState;

import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Tient tout état de bloc en vie tant que {@code CapabilityState.forcing()} est actif.
 * Un seul point d'ancrage couvre les blocs qui surchargent {@code canSurvive}.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseMixin {

    /**
     * Runs at every return of canSurvive. A true result is never changed. A false result becomes
     * true for every block state and every caller while forcing() is on.
     */
    @ModifyReturnValue(method = "canSurvive", at = @At("RETURN"))
    private boolean blockedit$forcedSurvive(boolean survives) {
        return survives || CapabilityState.forcing();
    }
}
