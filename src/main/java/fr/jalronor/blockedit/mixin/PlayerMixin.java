package fr.jalronor.blockedit.mixin;

import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.capability.CapabilityState;
import fr.jalronor.blockedit.world.WorldRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Capacités de BlockEdit au niveau du joueur.
 */
@Mixin(Player.class)
public abstract class PlayerMixin {

    /** Portée de pose et de casse relevée avec la capacité de portée infinie. */
    @Inject(method = "blockInteractionRange", at = @At("RETURN"), cancellable = true)
    private void blockedit$reach(CallbackInfoReturnable<Double> cir) {
        // Math.max keeps the vanilla range when it is larger, so the capability never shortens
        // reach.
        if (CapabilityState.has((Player) (Object) this, Capability.INFINITE_REACH)) {
            cir.setReturnValue(Math.max(cir.getReturnValue(), CapabilityState.reach()));
        }
    }

    /**
     * En vol, avec la capacité de traverser les blocs, {@code noPhysics} est rétabli
     * juste après sa première affectation dans {@code tick}.
     */
    @Inject(method = "tick",
            at = @At(value = "FIELD",
                    target = "Lnet/minecraft/world/entity/player/Player;noPhysics:Z",
                    opcode = org.objectweb.asm.Opcodes.PUTFIELD,
                    ordinal = 0, shift = At.Shift.AFTER))
    private void blockedit$noClip(CallbackInfo ci) {
        // Hooks the first noPhysics write in tick, so the rest of the tick sees it. The override
        // holds only while flying. Once flying stops, the value tick sets is left unchanged.
        Player self = (Player) (Object) this;
        if (self.getAbilities().flying && CapabilityState.has(self, Capability.NO_CLIP))
            self.noPhysics = true;
    }

    /** « Invulnérable » du créatif avancé : le propriétaire ignore tout dégât qui ne contourne pas l'invulnérabilité. */
    @Inject(method = "isInvulnerableTo", at = @At("RETURN"), cancellable = true)
    private void blockedit$invulnerable(ServerLevel level,
                                        DamageSource source,
                                        CallbackInfoReturnable<Boolean> cir) {
        // Applies only to the owner. Damage tagged BYPASSES_INVULNERABILITY still hurts, and a
        // vanilla true is never turned to false.
        if (WorldRules.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && CapabilityState.isOwner((Player) (Object) this)) {
            cir.setReturnValue(true);
        }
    }
}
