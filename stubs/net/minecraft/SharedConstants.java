// Stand-in for Minecraft's net.minecraft.SharedConstants: the game version.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = new WorldVersion("1.21.11", new WorldVersion.DataVersion(4671));

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() { return VERSION; }

    /**
     * A nested record here, whereas the game's WorldVersion is a top-level interface.
     */
    public record WorldVersion(String name, DataVersion dataVersion) {
        public record DataVersion(int version) {}
    }
}
