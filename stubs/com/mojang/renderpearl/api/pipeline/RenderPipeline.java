// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.RenderPipeline: a named pipeline (no shader state).
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
