// Stand-in for Minecraft's com.mojang.blaze3d.vertex.MeshData: the bytes of a built mesh.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    MeshData(ByteBuffer vertexBuffer) {
        this.vertexBuffer = vertexBuffer;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    @Override
    public void close() {
    }
}
