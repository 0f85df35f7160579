package fr.jalronor.blockedit.mixin;

import fr.jalronor.blockedit.world.WorldRules;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** « Pas de faim » du créatif avancé : les actions qui coûtent de la nourriture n'en retirent plus. */
@Mixin(FoodData.class)
public abstract class FoodDataMixin {

    /**
     * WorldRules.noHunger is a single flag, so while it is on no player's FoodData gains
     * exhaustion.
     */
    @Inject(method = "addExhaustion", at = @At("HEAD"), cancellable = true)
    private void blockedit$noHunger(float amount, CallbackInfo ci) {
        if (WorldRules.noHunger)
            ci.cancel();
    }
}
