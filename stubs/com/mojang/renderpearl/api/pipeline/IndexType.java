// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.IndexType: index element size.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT, INT
}
