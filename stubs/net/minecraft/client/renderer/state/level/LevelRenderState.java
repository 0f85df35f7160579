// Stand-in for Minecraft's level render state: what the world render extracted, here only the camera.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
