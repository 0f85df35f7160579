// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror: LEFT_RIGHT swaps north/south, FRONT_BACK swaps east/west.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"), LEFT_RIGHT("left_right"), FRONT_BACK("front_back");

    private final String id;
    Mirror(String id) { this.id = id; }

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X || this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z)
            return d.getOpposite();
        return d;
    }
    /** Mirrors a value of a {@code steps}-step circle where 0 faces south (e.g. the 16 sign rotations). */
    public int mirror(int value, int steps) {
        return switch (this) {
            case NONE -> value;
            case LEFT_RIGHT -> Math.floorMod(steps / 2 - value, steps);
            case FRONT_BACK -> Math.floorMod(steps - value, steps);
        };
    }
    public Rotation getRotation(Direction d) {
        return mirror(d) != d ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
    @Override public String getSerializedName() { return id; }
}
