// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: only the vertex size in bytes.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name, int vertexSize) {
    /** Position, colour, uv, overlay, light, normal: the block format. */
    public static final VertexFormat BLOCK = new VertexFormat("block", 36);

    public int getVertexSize() {
        return vertexSize;
    }
}
