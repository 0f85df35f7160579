// Stand-in for Minecraft's game renderer: owns the main camera (kept at the player's eyes) and a placeholder main
// render target. Nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The camera, placed at the current camera entity. */
    public Camera mainCamera() {
        Entity e = minecraft.getCameraEntity();
        if (e != null) mainCamera.setup(e, 70.0F);
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
