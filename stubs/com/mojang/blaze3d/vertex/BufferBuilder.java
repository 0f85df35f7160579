// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder: writes block vertices (position, colour, uv,
// overlay, light, normal) into a byte store and hands them out as MeshData.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder store;
    private final DataOutputStream out;
    private int vertices;

    /**
     * Topology and format are ignored: each setter appends its floats in call order, so the bytes
     * follow the calls rather than the format's layout.
     */
    public BufferBuilder(ByteBufferBuilder store, PrimitiveTopology topology, VertexFormat format) {
        this.store = store;
        this.out = new DataOutputStream(store.bytes);
    }

    private VertexConsumer write(float... values) {
        try {
            for (float v : values) out.writeFloat(v);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return write(x, y, z);
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return write(Float.intBitsToFloat(argb));
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return write(u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return write(Float.intBitsToFloat(u << 16 | v & 0xFFFF));
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return write(x, y, z);
    }

    @Override
    public VertexConsumer setOverlay(int overlay) {
        return write(Float.intBitsToFloat(overlay));
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(ByteBuffer.wrap(store.bytes.toByteArray()));
    }
}
