// Stand-in for Minecraft's level renderer (extraction side): no meshes exist, so a full rebuild request does nothing.
package net.minecraft.client.renderer;

public class LevelExtractor {
    public void allChanged() {
    }
}
