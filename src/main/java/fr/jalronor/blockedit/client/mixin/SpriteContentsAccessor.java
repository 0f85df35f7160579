/*
 * This Mixin accessor reads the private originalImage field of SpriteContents, which is the image
 * the sprite was decoded from.
 */
package fr.jalronor.blockedit.client.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the sprite's original decoded image. */
@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    @Accessor("originalImage")
    NativeImage blockedit$originalImage();
}
