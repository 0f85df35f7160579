// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Half: a block state enum.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum Half implements StringRepresentable {
    TOP("top"), BOTTOM("bottom");

    private final String name;
    Half(String name) { this.name = name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }
}
