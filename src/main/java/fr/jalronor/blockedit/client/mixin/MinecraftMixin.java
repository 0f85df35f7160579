/*
 * Intercepts the client's left-click (startAttack, continueAttack) and right-click (startUseItem)
 * handlers at their start, and cancels the vanilla action when map-art placement, a pending paste,
 * the active tool or a capability takes the click. The checks run in a fixed priority order, so
 * earlier owners shadow later ones. The confirmHeld flag carries state from startAttack to
 * continueAttack. rightClickDelay paces repeated right-clicks, and FAST_PLACE sets it to zero.
 */
package fr.jalronor.blockedit.client.mixin;

import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.clipboard.Placement;
import fr.jalronor.blockedit.client.draw.MapArtPlacement;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes mouse-button actions through the active capability and tool.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Shadow
    private int rightClickDelay;
    /** The button that confirmed a paste is still down: it breaks nothing until released. */
    @Unique
    private boolean blockedit$confirmHeld;

    /**
     * Returning false cancels the vanilla attack. If a tool is active but onLeftClick declines,
     * capabilities are skipped because the last branch requires no active tool, so vanilla
     * attacking proceeds.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void blockedit$startAttack(CallbackInfoReturnable<Boolean> cir) {
        if (MapArtPlacement.active()) {
            MapArtPlacement.moveTo(ToolSlot.targetHit());
            cir.setReturnValue(false);
        } else if (Placement.isActive()) {
            Placement.confirm();
            // Without this flag, the held button would start breaking blocks as soon as the
            // placement is no longer active.
            blockedit$confirmHeld = true;
            cir.setReturnValue(false);
        } else if (ToolSlot.isActive() && ToolSlot.current().onLeftClick()) {
            cir.setReturnValue(false);
        } else if (!ToolSlot.isActive() && Capabilities.onAttackStart()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void blockedit$continueAttack(boolean down, CallbackInfo ci) {
        // The flag survives until a tick reports the button up, and only then can holding the
        // button break blocks again.
        if (!down) blockedit$confirmHeld = false;
        if (blockedit$confirmHeld || Placement.isActive() || ToolSlot.isActive() || MapArtPlacement.active()) {
            ci.cancel(); // placement, tools and map art own the mouse
        } else if (down && Capabilities.onAttackContinue()) {
            ci.cancel();
        }
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void blockedit$startUseItem(CallbackInfo ci) {
        if (Placement.isActive()) {
            Placement.cancel();
            // This waits four ticks before the held button repeats a use, so one click does not
            // cancel and then immediately act again.
            rightClickDelay = 4;
            ci.cancel();
        } else if (ToolSlot.isActive() && ToolSlot.current().onRightClick()) {
            rightClickDelay = 4;
            ci.cancel();
        } else if (Capabilities.onUse()) {
            // This branch is also reached when a tool is active but onRightClick declined.
            rightClickDelay = Capabilities.has(Capability.FAST_PLACE) ? 0 : 4;
            ci.cancel();
        }
    }

    /**
     * This covers the vanilla path, where vanilla sets its own delay during the call and this hook
     * overrides it afterwards.
     */
    @Inject(method = "startUseItem", at = @At("RETURN"))
    private void blockedit$fastPlace(CallbackInfo ci) {
        // Instant placement needs no delay between uses.
        if (Capabilities.has(Capability.FAST_PLACE)) {
            rightClickDelay = 0;
        }
    }
}
