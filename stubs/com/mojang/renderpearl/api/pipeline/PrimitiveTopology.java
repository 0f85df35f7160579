// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.PrimitiveTopology: how vertices form primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    LINES, TRIANGLES, QUADS
}
