// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: a headless device whose buffers, passes and
// uniforms are placeholders; nothing reaches a GPU.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class RenderSystem {
    private static final Device DEVICE = new Device();
    private static final DynamicUniforms UNIFORMS = new DynamicUniforms();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {}

    public static Device getDevice() {
        return DEVICE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return UNIFORMS;
    }

    /**
     * This is always the identity, since nothing here changes MODEL_VIEW. Minecraft returns the
     * current model-view matrix.
     */
    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return new AutoStorageIndexBuffer();
    }

    public static final class Device {
        public Encoder createCommandEncoder() {
            return new Encoder();
        }

        /**
         * The label, usage and data are ignored, so the buffer holds none of the given bytes.
         */
        public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
            return new GpuBuffer();
        }
    }

    public static final class Encoder {
        public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
                GpuTextureView depth, OptionalDouble clearDepth) {
            return new RenderPass();
        }
    }

    public static final class DynamicUniforms {
        public GpuBufferSlice writeTransform(Matrix4fc modelView) {
            return new GpuBufferSlice(new GpuBuffer(), 0, 64);
        }
    }

    public static final class AutoStorageIndexBuffer {
        public GpuBuffer getBuffer(int indexCount) {
            return new GpuBuffer();
        }

        public IndexType type() {
            return IndexType.INT;
        }
    }
}
