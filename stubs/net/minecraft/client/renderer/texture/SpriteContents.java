// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents: a sprite's decoded image
// (the mod's SpriteContentsAccessor reads originalImage).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SpriteContents {
    private final NativeImage originalImage;

    public SpriteContents(NativeImage originalImage) {
        this.originalImage = originalImage;
    }
}
