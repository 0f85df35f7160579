// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockStateModelSet: models are not rebuilt; every
// state with a map colour gets a plain unit cube, one untinted quad per face, whose sprite is a 1x1 image of that
// map colour (what the mod reads for block colours); states without one (air, glass, fluids) get an empty model.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class BlockStateModelSet {
    private static final BlockStateModel EMPTY = (random, parts) -> { };
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, BlockStateModelSet::cube);
    }

    private static BlockStateModel cube(BlockState state) {
        MapColor colour = state.getMapColor(null, null);
        if (colour == MapColor.NONE) return EMPTY;
        NativeImage image = new NativeImage(1, 1, false);
        image.setPixel(0, 0, 0xFF000000 | colour.col);
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(new TextureAtlasSprite(
                Identifier.withDefaultNamespace("textures/atlas/blocks.png"), new SpriteContents(image)), -1);
        Map<Direction, List<BakedQuad>> quads = new java.util.EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            // The face's plane on its axis, corners walked around the two other axes.
            Vector3fc[] corners = new Vector3fc[4];
            long[] uvs = new long[4];
            float side = d.getAxisDirection().getStep() > 0 ? 1 : 0;
            for (int i = 0; i < 4; i++) {
                float a = i == 1 || i == 2 ? 1 : 0, b = i >= 2 ? 1 : 0;
                corners[i] = switch (d.getAxis()) {
                    case X -> new Vector3f(side, a, b);
                    case Y -> new Vector3f(a, side, b);
                    case Z -> new Vector3f(a, b, side);
                };
                uvs[i] = UVPair.pack(a, b);
            }
            quads.put(d, List.of(new BakedQuad(d, corners, uvs, material)));
        }
        return (random, parts) -> parts.add(face -> face == null ? List.of() : quads.get(face));
    }
}
