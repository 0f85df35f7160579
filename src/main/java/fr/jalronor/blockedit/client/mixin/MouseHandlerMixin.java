/*
 * Adds two hooks to MouseHandler. After accumulated mouse movement has been applied, EditorCamera
 * advances by one step. Each button event on the game window is passed to KeyPresses before
 * vanilla processes it, and cancelling is never done.
 */
package fr.jalronor.blockedit.client.mixin;

import fr.jalronor.blockedit.client.display.KeyPresses;
import fr.jalronor.blockedit.client.editor.EditorCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseHandlerMixin {
    @Inject(method = "handleAccumulatedMovement", at = @At("TAIL"))
    private void blockedit$orbit(CallbackInfo ci) {
        EditorCamera.step();
    }

    /** Feeds the key display with every mouse button event on the game window. */
    @Inject(method = "onButton", at = @At("HEAD"))
    private void blockedit$showButton(long handle, MouseButtonInfo button, int action, CallbackInfo ci) {
        // This skips events from any other window handle, such as a second window that GLFW
        // reports through the same callback.
        if (handle == Minecraft.getInstance().getWindow().handle()) {
            KeyPresses.mouse(button.button(), action);
        }
    }
}
