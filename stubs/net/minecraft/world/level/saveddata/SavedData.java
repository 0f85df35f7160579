// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: level data with a dirty flag.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
}
