package fr.jalronor.blockedit.client.mixin;

import fr.jalronor.blockedit.client.display.KeyPresses;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public class KeyboardHandlerMixin {
    /** Feeds the key display with every key event on the game window, as MouseHandlerMixin does for buttons. */
    @Inject(method = "keyPress", at = @At("HEAD"))
    private void blockedit$showKey(long handle, int action, KeyEvent event, CallbackInfo ci) {
        if (handle == Minecraft.getInstance().getWindow().handle()) {
            KeyPresses.key(action, event);
        }
    }
}
