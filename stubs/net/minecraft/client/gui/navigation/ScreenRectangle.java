// Stand-in for Minecraft's net.minecraft.client.gui.navigation.ScreenRectangle: an integer GUI rectangle.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * This stub stores left and top directly, so it is built from four ints; the game's record holds a
 * ScreenPosition, a width and a height.
 */
public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    public boolean containsPoint(int x, int y) {
        return x >= left && x < right() && y >= top && y < bottom();
    }

    public @Nullable ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left, other.left), t = Math.max(top, other.top);
        int r = Math.min(right(), other.right()), b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }

    /** The bounding box of this rectangle after the transform. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
        Vector2f a = pose.transformPosition(left, top, new Vector2f());
        Vector2f b = pose.transformPosition(right(), bottom(), new Vector2f());
        Vector2f c = pose.transformPosition(left, bottom(), new Vector2f());
        Vector2f d = pose.transformPosition(right(), top, new Vector2f());
        float minX = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x));
        float minY = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y));
        float maxX = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
        float maxY = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
        int l = (int) Math.floor(minX), t = (int) Math.floor(minY);
        return new ScreenRectangle(l, t, (int) Math.ceil(maxX) - l, (int) Math.ceil(maxY) - t);
    }
}
