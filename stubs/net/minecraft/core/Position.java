// Stand-in for Minecraft's net.minecraft.core.Position: a double-precision point.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
