// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.StructureMode: a block state enum.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum StructureMode implements StringRepresentable {
    SAVE("save"), LOAD("load"), CORNER("corner"), DATA("data");

    private final String name;
    StructureMode(String name) { this.name = name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }
}
