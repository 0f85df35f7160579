// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: quarter turns around Y (clockwise seen from above).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Rotation implements StringRepresentable {
    NONE("none"), CLOCKWISE_90("clockwise_90"), CLOCKWISE_180("180"), COUNTERCLOCKWISE_90("counterclockwise_90");

    private final String id;
    Rotation(String id) { this.id = id; }

    public Direction rotate(Direction d) {
        if (d.getAxis() == Direction.Axis.Y) return d;
        return switch (this) {
            case NONE -> d;
            case CLOCKWISE_90 -> d.getClockWise();
            case CLOCKWISE_180 -> d.getOpposite();
            case COUNTERCLOCKWISE_90 -> d.getCounterClockWise();
        };
    }
    /** Rotates a value of a {@code steps}-step circle (e.g. the 16 sign rotations). */
    public int rotate(int value, int steps) { return Math.floorMod(value + ordinal() * steps / 4, steps); }
    @Override public String getSerializedName() { return id; }
}
