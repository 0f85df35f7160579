// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: the enabled experimental features
// (the stand-in game has no experiments, so every feature is enabled).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet ALL = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
