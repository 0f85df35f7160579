// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: a map's 128x128 colour grid.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final byte scale;
    public final ResourceKey<Level> dimension;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final boolean locked;
    /** Map colour ids (MapColor id * 4 + brightness), row-major, 128 x 128. */
    public byte[] colors = new byte[128 * 128];

    private MapItemSavedData(int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking,
                             boolean locked, ResourceKey<Level> dimension) {
        this.scale = scale;
        this.centerX = x;
        this.centerZ = z;
        this.dimension = dimension;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
    }

    /** A new map centred on the grid cell (scaled 128-block square) containing x, z. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition,
                                               boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int cx = Math.floorDiv((int) Math.floor(x) + 64, size) * size + size / 2 - 64;
        int cz = Math.floorDiv((int) Math.floor(z) + 64, size) * size + size / 2 - 64;
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    /** A locked copy (its colours no longer follow the world). */
    public MapItemSavedData locked() {
        MapItemSavedData copy = new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking, true, dimension);
        copy.colors = colors.clone();
        copy.setDirty();
        return copy;
    }

    public byte getColor(int x, int z) { return colors[x + z * 128]; }
}
