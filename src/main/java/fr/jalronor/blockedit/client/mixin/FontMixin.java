package fr.jalronor.blockedit.client.mixin;

import fr.jalronor.blockedit.Lang;

import net.minecraft.client.gui.Font;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Font.class)
public class FontMixin {
    /** Text cut to a width before drawing is translated first, so the English text is what gets cut. */
    @ModifyVariable(method = "plainSubstrByWidth", at = @At("HEAD"), argsOnly = true)
    private String blockedit$translate(String text) {
        return Lang.t(text);
    }
}
