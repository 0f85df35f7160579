package fr.jalronor.blockedit.client.ghost;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.client.Perf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Rendering of the ghosts through GPU buffers: each ghost's mesh is uploaded once,
 * in the vanilla block vertex format, and drawn into the main target at the end of
 * the main pass.
 * <p>
 * Each ghost gets its own prepared render type: the shared pipeline and textures,
 * with its own transform.
 * <p>
 * At the first failure, the path disables itself until it is enabled again
 * ({@link GhostRenderer} takes over): one log, never crash in the render.
 */
public final class GpuGhosts {

    /** A ghost's uploaded vertex buffer. */
    static final class Uploaded {

        final GpuBuffer buffer;
        final int quads;

        Uploaded(GpuBuffer buffer, int quads) {
            this.buffer = buffer;
            this.quads = quads;
        }
    }

    /** A ghost submitted for drawing: its geometry and its frozen state. */
    private record Pending(Uploaded mesh, PreparedRenderType type) {}

    private static boolean enabled = true;
    /**
     * Set by fail and cleared only by setEnabled.
     */
    private static boolean failed;

    /** Ghosts queued during submission; drawn at the end of the main pass. */
    private static final List<Pending> pending = new ArrayList<>();

    private static final Direction[] DIRECTIONS = Direction.values();

    private GpuGhosts() {}

    /** Whether rendering takes the GPU path. */
    public static boolean enabled() {
        return enabled;
    }

    /** Enables/disables the GPU path, clearing a previous failure. */
    public static void setEnabled(boolean value) {
        enabled = value;
        failed = false;
        // The GPU buffers are rebuilt on the next drawing.
        GhostRenderer.invalidate();
    }

    /** Whether the path is usable: enabled and not failing. */
    static boolean active() {
        return enabled && !failed;
    }

    /** Start of frame: a leftover that wasn't drawn disables the path. */
    static void beginFrame() {
        // Ghosts still pending at the next submission mean drawPending did not run after the
        // previous one.
        if (!pending.isEmpty()) {
            fail(new IllegalStateException("dessin de fin de rendu non ex\u00e9cut\u00e9"));
        }
    }

    /**
     * Uploads if needed and queues a ghost for drawing. Returns {@code false} on
     * failure: the caller draws it on the classic path. An empty mesh is accepted
     * without upload.
     */
    static boolean queue(GhostSet set, GhostRenderer.Mesh mesh, BlockPos offset, Vec3 cam, Matrix4f pose) {
        // Nothing is uploaded or queued for an empty mesh, so upload never runs with zero quads.
        if (mesh.quads == 0) return true;
        try {
            Uploaded up = set.gpu;
            // Uploaded once per set, then reused until release clears it.
            if (up == null) {
                long t = Perf.start();
                set.gpu = up = upload(mesh);
                Perf.end("fant\u00f4mes GPU : envoi", t);
            }

            // Same render type, with the ghost's own transform.
            RenderType type = Sheets.translucentBlockItemSheet();
            PreparedRenderType base = type.prepare();
            // Model-view times pose, then the offset-to-camera translation, computed in double
            // before the cast as on the CPU path.
            Matrix4f modelView = RenderSystem.getModelViewMatrixCopy().mul(pose)
                .translate(
                    (float) (offset.getX() - cam.x),
                    (float) (offset.getY() - cam.y),
                    (float) (offset.getZ() - cam.z)
                );
            // Only the transform differs from the base type; writeTransform gives each ghost its
            // own.
            pending.add(new Pending(up, new PreparedRenderType(
                base.name(),
                base.pipeline(),
                base.oitPipelineSet(),
                RenderSystem.getDynamicUniforms().writeTransform(modelView),
                base.scissorState(),
                base.textures()
            )));
            return true;
        } catch (RuntimeException e) {
            // Any error disables the path, and the caller draws this ghost on the CPU instead.
            fail(e);
            return false;
        }
    }

    /** Draws the frame's ghosts: one render pass, one draw per ghost. */
    static void drawPending() {
        if (pending.isEmpty()) return;
        // Copied and cleared before the failed check, so entries never carry over into the next
        // frame.
        List<Pending> draws = List.copyOf(pending);
        pending.clear();
        if (failed) return;
        long t = Perf.start();
        try {
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            // With empty clear values, the pass draws over the color and depth the main pass left.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "BlockEdit ghosts",
                target.getColorTextureView(),
                Optional.empty(),
                target.getDepthTextureView(),
                OptionalDouble.empty()
            )) {
                for (Pending p : draws) {
                    RenderSystem.AutoStorageIndexBuffer indices =
                        RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                    // Six indices per quad, two triangles taken from the sequential index buffer;
                    // 100 quads give 600 indices.
                    int count = p.mesh.quads * 6;
                    GpuBuffer index = indices.getBuffer(count);
                    IndexType type = indices.type();
                    p.type.drawFromBuffer(
                        new StagedVertexBuffer.ExecuteInfo(p.mesh.buffer, index, type, 0, 0, count, PrimitiveTopology.QUADS),
                        pass
                    );
                }
            }
            Perf.end("fant\u00f4mes GPU : dessin (par image)", t);
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /** Sends a ghost's mesh to the GPU, in local coordinates, standard block vertex format. */
    private static Uploaded upload(GhostRenderer.Mesh mesh) {
        RenderType type = Sheets.translucentBlockItemSheet();
        // Sized exactly: four vertices per quad times the format's vertex size.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(mesh.quads * 4 * type.format().getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, type.format());
            for (int q = 0; q < mesh.quads; q++) {
                Direction d = DIRECTIONS[mesh.dir[q]];
                for (int v = 0; v < 4; v++) {
                    int p = q * 12 + v * 3;
                    // Normals are the raw direction steps in local space, with the same
                    // full-brightness light as the CPU path.
                    builder.addVertex(
                        mesh.pos[p], mesh.pos[p + 1], mesh.pos[p + 2],
                        mesh.color[q],
                        mesh.uv[q * 8 + v * 2], mesh.uv[q * 8 + v * 2 + 1],
                        OverlayTexture.NO_OVERLAY, 0xF000F0,
                        d.getStepX(), d.getStepY(), d.getStepZ()
                    );
                }
            }
            try (MeshData data = builder.buildOrThrow()) {
                GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "BlockEdit ghosts", 32, data.vertexBuffer());
                return new Uploaded(buffer, mesh.quads);
            }
        }
    }

    /** Releases a ghost's GPU mesh (cache invalidation or set rebuilt). */
    static void release(@Nullable GhostSet set) {
        if (set != null && set.gpu != null) {
            // Closed and cleared, so the next queue uploads the mesh again.
            set.gpu.buffer.close();
            set.gpu = null;
        }
    }

    private static void fail(RuntimeException e) {
        // Logged once; later failures only keep the path off.
        if (!failed) {
            BlockEdit.LOGGER.warn("Rendu GPU des fant\u00f4mes indisponible, retour au rendu classique : {}", e.toString());
        }
        failed = true;
        // Cleared, so nothing queued before the failure gets drawn.
        pending.clear();
    }
}
