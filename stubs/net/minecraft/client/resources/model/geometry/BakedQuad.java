// Stand-in for Minecraft's net.minecraft.client.resources.model.geometry.BakedQuad: one textured model quad.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record BakedQuad(Direction direction, Vector3fc[] positions, long[] packedUVs, MaterialInfo materialInfo) {
    public Vector3fc position(int vertex) {
        return positions[vertex];
    }

    public long packedUV(int vertex) {
        return packedUVs[vertex];
    }

    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex) {
        public boolean isTinted() {
            return tintIndex != -1;
        }
    }
}
