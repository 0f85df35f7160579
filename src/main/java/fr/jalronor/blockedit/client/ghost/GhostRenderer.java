package fr.jalronor.blockedit.client.ghost;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jalronor.blockedit.client.Perf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Draws {@link GhostSet}s as ghosts: the quads of each block's model (from
 * {@link BlockStateModelSet}), translucent, with faces hidden by an opaque
 * neighbor in the set skipped.
 * <p>
 * The geometry is built only when the set changes: each quad is stored once, in
 * local coordinates, with its color premultiplied by the tint, and only the
 * translation to the offset is applied every frame. When available, the GPU path
 * ({@link GpuGhosts}) draws it; otherwise it is drawn vertex by vertex.
 *
 * @see GhostSet
 */
public final class GhostRenderer {

    /** ~60% opacity of a ghost. */
    private static final int ALPHA = 0x99;

    /**
     * Cached copy of Direction.values(), which returns a new array on each call; Mesh.dir holds
     * ordinals into it.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /** Null first: unculled quads (direction == null in the model). */
    private static final Direction[] FACES_AND_NULL = {
            null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
    };

    /** Model mesh: four vertices per quad, local coordinates. */
    static final class Mesh {

        /** True for a mesh slightly enlarged around each block center. */
        final boolean inflate;

        /** 4 vertices × (x, y, z) per quad. */
        float[] pos = new float[4 * 3 * 1024];

        /** 4 vertices × (u, v) per quad, interleaved. */
        float[] uv = new float[4 * 2 * 1024];

        /** Premultiplied color (alpha + tint) per quad. */
        int[] color = new int[1024];

        /** Index into {@link #DIRECTIONS}: shading direction of the quad. */
        byte[] dir = new byte[1024];

        /**
         * Number of quads filled; the arrays can be longer, so loops stop at this count, not at
         * the array length.
         */
        int quads;

        Mesh(boolean inflate) {
            this.inflate = inflate;
        }

        void add(BakedQuad quad, int x, int y, int z, int argb) {
            // When full, all four arrays double together. For example, 1024 quads grow to 2048,
            // pos to 24576 floats and uv to 16384.
            if (this.quads == this.color.length) {
                int quads = this.quads * 2;
                this.pos = Arrays.copyOf(this.pos, quads * 12);
                this.uv = Arrays.copyOf(this.uv, quads * 8);
                this.color = Arrays.copyOf(this.color, quads);
                this.dir = Arrays.copyOf(this.dir, quads);
            }
            for (int vertex = 0; vertex < 4; vertex++) {
                Vector3fc position = quad.position(vertex);
                float px = position.x();
                float py = position.y();
                float pz = position.z();
                // A corner at 0 moves to -0.002 and one at 1 moves to 1.002, so an inflated face
                // sits just outside the block it frames.
                if (this.inflate) {
                    // Scaled by 0.4 % around the block center.
                    px = 0.5f + (px - 0.5f) * 1.004f;
                    py = 0.5f + (py - 0.5f) * 1.004f;
                    pz = 0.5f + (pz - 0.5f) * 1.004f;
                }
                // Vertex v of quad q starts at q*12 + v*3 in pos and at q*8 + v*2 in uv.
                int p = this.quads * 12 + vertex * 3;
                this.pos[p] = x + px;
                this.pos[p + 1] = y + py;
                this.pos[p + 2] = z + pz;
                long packed = quad.packedUV(vertex);
                this.uv[this.quads * 8 + vertex * 2] = UVPair.unpackU(packed);
                this.uv[this.quads * 8 + vertex * 2 + 1] = UVPair.unpackV(packed);
            }
            this.color[this.quads] = argb;
            // The ordinal fits in a byte, since there are six directions.
            this.dir[this.quads] = (byte) quad.direction().ordinal();
            this.quads++;
        }
    }

    /** The set together with the key it was built for. */
    private record Cached(long key, GhostSet set) {}

    /**
     * One entry per owner; entries are only dropped by invalidate.
     */
    private static final Map<String, Cached> cache = new HashMap<>();

    private record Shown(GhostSet set, BlockPos offset, boolean inflate) {}

    /** Ghosts shown during the frame in progress. */
    private static final List<Shown> frame = new ArrayList<>();

    private GhostRenderer() {}

    /** Registers the ghost submission and the end-of-main-pass GPU drawing. */
    public static void init() {
        LevelRenderEvents.COLLECT_SUBMITS.register(GhostRenderer::submit);
        LevelRenderEvents.END_MAIN.register(context -> GpuGhosts.drawPending());
    }

    /** The cached set for {@code owner}, rebuilt if {@code key} changed. */
    public static GhostSet show(String owner, long key, BlockPos offset, Supplier<GhostSet> builder) {
        return show(owner, key, offset, builder, false);
    }

    /**
     * The cached set for {@code owner}, rebuilt if {@code key} changed.
     *
     * @param owner   owner identifier, one cache entry per identifier
     * @param key     version of the content, hashed with anything that requires a rebuild
     * @param offset  position added to each block
     * @param builder builds the set when needed
     * @param inflate draw a hair (~0.4%) above the real blocks, without
     *                z-fighting stripes against what they frame
     * @return the set, to display or query (for example {@link GhostSet#tooLarge()})
     */
    public static GhostSet show(
            String owner, long key, BlockPos offset, Supplier<GhostSet> builder, boolean inflate
    ) {
        Cached cached = cache.get(owner);
        // A changed key frees the old set's GPU buffer before the builder makes the new set.
        if (cached == null || cached.key != key) {
            if (cached != null) GpuGhosts.release(cached.set);
            cached = new Cached(key, builder.get());
            cache.put(owner, cached);
        }
        // Each call queues one draw for this frame, so two calls in one frame draw the ghost
        // twice.
        frame.add(new Shown(cached.set, offset, inflate));
        return cached.set;
    }

    /** Forgets the cache: the next frame rebuilds the sets. */
    static void invalidate() {
        cache.values().forEach(cached -> GpuGhosts.release(cached.set));
        cache.clear();
    }

    /** Starts a new frame: forgets the ghosts shown so far. */
    public static void beginFrame() {
        frame.clear();
    }

    /** Removes the last shown ghost from this frame. */
    public static void retractLast() {
        if (!frame.isEmpty()) frame.removeLast();
    }

    /** Submits all ghosts of this frame, through the GPU path when available. */
    private static void submit(LevelRenderContext context) {
        if (frame.isEmpty()) return;
        // Copied and cleared first, so the frame list is empty again whatever happens below.
        List<Shown> shown = List.copyOf(frame);
        frame.clear();
        Vec3 cam = context.levelState().cameraRenderState.pos;

        if (GpuGhosts.active()) {
            GpuGhosts.beginFrame();
        }
        // Checked again, because beginFrame can have just disabled the GPU path.
        if (GpuGhosts.active()) {
            List<Shown> rest = new ArrayList<>();
            for (Shown s : shown) {
                Mesh mesh = mesh(s.set, s.offset, s.inflate);
                if (!GpuGhosts.queue(s.set, mesh, s.offset, cam, context.poseStack().last().pose())) {
                    // Ghosts the GPU path rejected are drawn vertex by vertex in this same frame.
                    rest.add(s);
                }
            }
            // Every ghost went through the GPU, so nothing is submitted here.
            if (rest.isEmpty()) return;
            shown = rest;
        }

        // Effectively final copy, so the lambda can capture it.
        List<Shown> cpu = shown;
        context.submitNodeCollector().submitCustomGeometry(
                context.poseStack(), Sheets.translucentBlockItemSheet(),
                (pose, buffer) -> {
                    long t = Perf.start();
                    for (Shown s : cpu) draw(s.set, s.offset, s.inflate, pose, buffer, cam);
                    Perf.end("fant\u00f4mes : dessin (par image)", t);
                }
        );
    }

    /** Builds the set's mesh, in local coordinates; all its blocks. */
    private static Mesh build(GhostSet set, BlockPos offset, boolean inflate) {
        BlockStateModelSet models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        List<BlockStateModelPart> parts = new ArrayList<>();
        RandomSource random = RandomSource.create();
        Mesh mesh = new Mesh(inflate);

        long t = Perf.start();
        for (int i = 0; i < set.size(); i++) {
            BlockPos local = set.pos(i);
            BlockState state = set.state(i);
            BlockPos pos = local.offset(offset);
            parts.clear();
            // Seeded by the world position, so a given position picks the same model variants on
            // every build.
            random.setSeed(pos.asLong());
            models.get(state).collectParts(random, parts);
            for (BlockStateModelPart part : parts) {
                // Null faces are never culled; only named faces can be hidden by a neighbor.
                for (Direction face : FACES_AND_NULL) {
                    // Skips faces hidden by an opaque neighbor in the set.
                    if (face != null && set.hidden(local, face)) continue;
                    for (BakedQuad quad : part.getQuads(face)) {
                        // Positions stay local, while the tint uses the world position pos.
                        mesh.add(quad, local.getX(), local.getY(), local.getZ(), color(state, quad, pos));
                    }
                }
            }
        }
        Perf.end("fant\u00f4mes : maillage", t);
        return mesh;
    }

    /** Forces the set's mesh build ahead of its first drawing. */
    public static void prebuild(GhostSet set, boolean inflate) {
        // Built at offset zero, so random seeds and tints come from local positions.
        set.mesh = build(set, BlockPos.ZERO, inflate);
    }

    /** The set's mesh: built on first render, rebuilt when {@code inflate} changes. */
    static Mesh mesh(GhostSet set, BlockPos offset, boolean inflate) {
        Mesh mesh = set.mesh;
        // The offset only matters when building; a cached mesh is reused whatever offset is
        // passed.
        if (mesh == null || mesh.inflate != inflate) {
            // The uploaded buffer was made from the old mesh, so it is freed along with it.
            GpuGhosts.release(set);
            set.mesh = mesh = build(set, offset, inflate);
        }
        return mesh;
    }

    /** Draws the set, translated by {@code offset}, into {@code buffer}. */
    private static void draw(
            GhostSet set,
            BlockPos offset,
            boolean inflate,
            PoseStack.Pose pose,
            VertexConsumer buffer,
            Vec3 cam
    ) {
        Mesh mesh = mesh(set, offset, inflate);

        // Offset minus camera is computed in double before the float cast, which keeps precision
        // far from the world origin.
        Matrix4f matrix = new Matrix4f(pose.pose()).translate(
                (float) (offset.getX() - cam.x),
                (float) (offset.getY() - cam.y),
                (float) (offset.getZ() - cam.z)
        );

        // One normal per direction, transformed by the pose.
        Vector3f[] normals = new Vector3f[DIRECTIONS.length];
        for (int i = 0; i < DIRECTIONS.length; i++) {
            normals[i] = pose.transformNormal(DIRECTIONS[i].getUnitVec3f(), new Vector3f());
        }

        Vector3f vertex = new Vector3f();
        float[] pos = mesh.pos;
        float[] uv = mesh.uv;
        for (int q = 0; q < mesh.quads; q++) {
            Vector3f n = normals[mesh.dir[q]];
            int color = mesh.color[q];
            for (int vtx = 0; vtx < 4; vtx++) {
                int p = q * 12 + vtx * 3;
                matrix.transformPosition(pos[p], pos[p + 1], pos[p + 2], vertex);
                // Full brightness.
                buffer.addVertex(
                        vertex.x, vertex.y, vertex.z, color,
                        uv[q * 8 + vtx * 2], uv[q * 8 + vtx * 2 + 1],
                        OverlayTexture.NO_OVERLAY, 0xF000F0, n.x, n.y, n.z
                );
            }
        }
    }

    /** Premultiplied ghost color: transparency + tint if there is one. */
    private static int color(BlockState state, BakedQuad quad, BlockPos pos) {
        int rgb = 0xFFFFFF;
        if (quad.materialInfo().isTinted()) {
            Minecraft mc = Minecraft.getInstance();
            BlockTintSource tint = mc.getBlockColors().getTintSource(state, quad.materialInfo().tintIndex());
            if (tint != null) {
                rgb = mc.level != null ? tint.colorInWorld(state, mc.level, pos) : tint.color(state);
            }
        }
        // Any alpha from the tint is dropped. For example, rgb 0x123456 gives 0x99123456, and 0x99
        // is about 60% of 255.
        return (ALPHA << 24) | (rgb & 0xFFFFFF);
    }
}
