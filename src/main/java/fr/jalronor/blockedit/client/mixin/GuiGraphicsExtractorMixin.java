/*
 * Rewrites the string argument at the head of three GuiGraphicsExtractor text-drawing methods,
 * passing it through Lang.t so the text is translated before the font draws it.
 */
package fr.jalronor.blockedit.client.mixin;

import fr.jalronor.blockedit.Lang;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GuiGraphicsExtractor.class)
public class GuiGraphicsExtractorMixin {
    /** Drawn strings go through Lang (French → English), except inside Lang.raw (typed text). */
    @ModifyVariable(method = {"text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V",
            "text(Lnet/minecraft/client/gui/Font;Ljava/lang/String;IIIZ)V",
            "centeredText(Lnet/minecraft/client/gui/Font;Ljava/lang/String;III)V"}, at = @At("HEAD"), argsOnly = true)
    private String blockedit$translate(String text) {
        // Lang.t hands back the text unchanged for a French client or inside Lang.raw, as LangTest
        // checks.
        return Lang.t(text);
    }
}
