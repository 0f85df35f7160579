/*
 * Builds and draws a flat front view of a block state for GUI icons. faces() loads the state's
 * model parts once, keeps only the quads facing south, records their corner positions, atlas UVs,
 * tint colour, atlas texture and mean depth, and caches that list sorted by depth under the state;
 * clear() empties the cache so later calls rebuild. draw() maps each cached face into a square of
 * the requested size and submits it as a textured GUI element through the Quad record, whose
 * buildVertices emits the four vertices with the stored UVs.
 */
package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Rendu d'un bloc seul en « vue de face » : les quads du modèle orientés Sud sont
 * projetés en 2D avec leur teinte, triés par profondeur d'arrière en avant, puis
 * soumis comme éléments GUI texturés avec les UV exactes du modèle.
 * Mis en cache par état de bloc.
 */
final class BlockFaces {

    /**
     * xy and uv hold the four vertices as interleaved pairs (x0, y0, x1, y1, …); depth is the mean
     * z of the corners.
     */
    private record Face(float[] xy, float[] uv, int color, AbstractTexture atlas, float depth) {}

    /**
     * Entries stay until clear() is called; there is no other eviction.
     */
    private static final Map<BlockState, List<Face>> CACHE = new HashMap<>();

    private BlockFaces() {}

    static void clear() {
        CACHE.clear();
    }

    /**
     * computeIfAbsent runs the build once per state, and an empty result is cached too, so a state
     * with no south-facing quads keeps returning an empty list.
     */
    private static List<Face> faces(BlockState state) {
        return CACHE.computeIfAbsent(state, s -> {
            List<Face> out = new ArrayList<>();
            Minecraft mc = Minecraft.getInstance();
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed makes the part selection the same on every rebuild of the same state,
            // so random model variants don't change between builds.
            mc.getModelManager().getBlockStateModelSet().get(s)
                    .collectParts(RandomSource.create(42L), parts);
            for (BlockStateModelPart part : parts) {
                // Quads are read from both the south-culled list and the unculled (null) list,
                // since either can contain south-facing quads; the direction check below drops the
                // rest.
                for (Direction face : new Direction[] { Direction.SOUTH, null }) {
                    for (BakedQuad q : part.getQuads(face)) {
                        Direction d = q.direction();
                        if (d != Direction.SOUTH) continue; // vue de face uniquement
                        float[] xy = new float[8];
                        float[] uv = new float[8];
                        float depth = 0f;
                        for (int v = 0; v < 4; v++) {
                            Vector3fc p = q.position(v);
                            xy[v * 2] = p.x();
                            xy[v * 2 + 1] = p.y();
                            // z is summed over the four corners and divided by 4 when the face is
                            // stored, giving its mean depth.
                            depth += p.z();
                            long packed = q.packedUV(v);
                            uv[v * 2] = UVPair.unpackU(packed);
                            uv[v * 2 + 1] = UVPair.unpackV(packed);
                        }
                        // Untinted quads stay white; tinted ones take the tint source's colour for
                        // this state when one is registered.
                        int rgb = 0xFFFFFF;
                        if (q.materialInfo().isTinted()) {
                            BlockTintSource tint = mc.getBlockColors().getTintSource(
                                    s, q.materialInfo().tintIndex());
                            if (tint != null) rgb = tint.color(s);
                        }
                        AbstractTexture atlas = mc.getTextureManager()
                                .getTexture(q.materialInfo().sprite().atlasLocation());
                        // Alpha is forced opaque here; draw replaces it with the requested alpha.
                        out.add(new Face(xy, uv, 0xFF000000 | rgb, atlas, depth / 4f));
                    }
                }
            }
            // Ascending z means faces further back are submitted first, so faces nearer the south
            // side end up drawn over them.
            out.sort(Comparator.comparingDouble(Face::depth)); // arrière d'abord
            return out;
        });
    }

    /** Dessine le bloc dans une case {@code size} px à (x, y), alpha 0-255. */
    static boolean draw(GuiGraphicsExtractor g, BlockState state, int x, int y,
                        int size, int alpha) {
        List<Face> faces = faces(state);
        // Returns false without drawing when the state has no south-facing quads, so the caller
        // can fall back to something else.
        if (faces.isEmpty()) return false;
        // The pose is copied so later changes to the graphics pose don't affect quads already
        // queued.
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        ScreenRectangle scissor = g.scissorStack.peek();
        for (Face f : faces) {
            float[] sx = new float[8];
            for (int v = 0; v < 4; v++) {
                // Model coordinates in 0..1 are scaled to the cell; Y is flipped because screen Y
                // grows downward: with size 16, model (0.5, 1) lands at (x + 8, y) and model y 0
                // at y + 16.
                sx[v * 2] = x + f.xy[v * 2] * size;
                sx[v * 2 + 1] = y + (1f - f.xy[v * 2 + 1]) * size; // Y : haut du modèle en haut
            }
            // Keeps the tint RGB and replaces alpha with the low 8 bits of the argument: alpha 128
            // on white gives 0x80FFFFFF.
            int color = ((alpha & 0xFF) << 24) | (f.color & 0xFFFFFF);
            g.guiRenderState.addGuiElement(new Quad(RenderPipelines.GUI_TEXTURED,
                    TextureSetup.singleTexture(f.atlas.getTextureView(), f.atlas.getSampler()),
                    pose, sx, f.uv, color, scissor, bounds(x, y, size, pose, scissor)));
        }
        return true;
    }

    private static @Nullable ScreenRectangle bounds(int x, int y, int size, Matrix3x2f pose,
                                                    @Nullable ScreenRectangle scissor) {
        // Bounds are the whole cell transformed by the pose, cut to the scissor area when one is
        // active.
        ScreenRectangle b = new ScreenRectangle(x, y, size, size).transformMaxBounds(pose);
        return scissor != null ? scissor.intersection(b) : b;
    }

    /** Quad GUI texturé quelconque, avec UV par sommet. */
    private record Quad(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2fc pose,
                        float[] xy, float[] uv, int color, @Nullable ScreenRectangle scissorArea,
                        @Nullable ScreenRectangle bounds) implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer consumer) {
            // Vertices are emitted in the order the model stored them, each with its own UV and
            // the shared colour.
            for (int v = 0; v < 4; v++) {
                consumer.addVertexWith2DPose(pose, xy[v * 2], xy[v * 2 + 1])
                        .setUv(uv[v * 2], uv[v * 2 + 1])
                        .setColor(color);
            }
        }
    }
}
