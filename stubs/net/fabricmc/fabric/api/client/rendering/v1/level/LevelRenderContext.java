// Stand-in for Fabric API's LevelRenderContext: what a level render event sees (the extracted level state,
// the pose stack and the submission collector of the frame).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
    LevelRenderState levelState();

    PoseStack poseStack();

    SubmitNodeCollector submitNodeCollector();

    /** Host: the context of one frame. */
    static LevelRenderContext of(LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector collector) {
        return new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return levelState;
            }

            @Override
            public PoseStack poseStack() {
                return poseStack;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }
        };
    }
}
