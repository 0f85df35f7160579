// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: nothing is rasterised; each frame records its
// text, fills, outlines and items with their screen positions (after the pose transform, clipped by the scissor) so the
// host can print what a frame shows. Textures and sprites are not drawn.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

public class GuiGraphicsExtractor {
    public enum Kind { TEXT, FILL, OUTLINE, ITEM, TOOLTIP }

    /** One recorded draw call; x2/y2 are the far corner (text: x + width, y + 9). */
    public record Drawn(Kind kind, int x, int y, int x2, int y2, int color, String text) {
        @Override
        public String toString() {
            return switch (kind) {
                case TEXT, TOOLTIP, ITEM -> kind + " " + x + "," + y + " \"" + text + "\"";
                default -> kind + " " + x + "," + y + " " + x2 + "," + y2 + String.format(" #%08X", color);
            };
        }
    }

    private final Minecraft minecraft;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();
    public final ScissorStack scissorStack = new ScissorStack();
    public final GuiRenderState guiRenderState = new GuiRenderState();

    public GuiGraphicsExtractor(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    /** The texts of this frame (items and tooltips included), in draw order. */
    public List<Drawn> texts() {
        return drawn.stream().filter(d -> d.kind != Kind.FILL && d.kind != Kind.OUTLINE).toList();
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Empty in this stub, so later draws are not layered above earlier ones; Minecraft's version
     * starts a new layer that is drawn over the previous ones.
     */
    public void nextStratum() {
    }

    private void record(Kind kind, int x1, int y1, int x2, int y2, int color, String text) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        int ax = Math.round(Math.min(a.x, b.x)), ay = Math.round(Math.min(a.y, b.y));
        int bx = Math.round(Math.max(a.x, b.x)), by = Math.round(Math.max(a.y, b.y));
        ScreenRectangle clip = scissorStack.peek();
        if (clip != null) {
            // Text is kept when its top-left point is visible; areas are cut to the scissor.
            boolean point = kind == Kind.TEXT || kind == Kind.ITEM;
            if (point ? !clip.containsPoint(ax, ay) : bx <= clip.left() || ax >= clip.right()
                    || by <= clip.top() || ay >= clip.bottom()) return;
            if (!point) {
                ax = Math.max(ax, clip.left());
                ay = Math.max(ay, clip.top());
                bx = Math.min(bx, clip.right());
                by = Math.min(by, clip.bottom());
            }
        }
        drawn.add(new Drawn(kind, ax, ay, bx, by, color, text));
    }

    private void recordText(Font font, String text, int x, int y, int color) {
        String plain = Font.strip(text);
        if (plain.isEmpty() || (color >>> 24) == 0) return;
        record(Kind.TEXT, x, y, x + font.width(plain), y + font.lineHeight, color, plain);
    }

    public void text(Font font, String text, int x, int y, int color) {
        recordText(font, text, x, y, color);
    }

    /**
     * The shadow flag is ignored: the same record is made with or without it, whereas Minecraft
     * draws a shadow under the text when it is true.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        recordText(font, text, x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        recordText(font, text.getString(), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        recordText(font, FormattedCharSequence.plainText(text), x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        recordText(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0 || x1 == x2 || y1 == y2) return;
        record(Kind.FILL, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, "");
    }

    public void outline(int x, int y, int width, int height, int color) {
        record(Kind.OUTLINE, x, y, x + width, y + height, color, "");
    }

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record(Kind.ITEM, x, y, x + 16, y + 16, 0, stack.getHoverName().getString());
    }

    /**
     * Only the stack count is recorded; Minecraft's version also draws the durability bar and the
     * cooldown overlay.
     */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.getCount() > 1) recordText(font, String.valueOf(stack.getCount()), x + 17 - font.width(
                String.valueOf(stack.getCount())), y + 9, 0xFFFFFFFF);
    }

    /**
     * Recorded at once, in draw order, whereas Minecraft keeps the tooltip and draws it after the
     * rest of the frame, above everything.
     */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        record(Kind.TOOLTIP, x + 12, y - 12, x + 12, y - 12, 0, stack.getHoverName().getString());
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        scissorStack.push(new ScreenRectangle(Math.round(a.x), Math.round(a.y),
                Math.round(b.x - a.x), Math.round(b.y - a.y)));
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    /** Nested scissor areas; each push is cut to the one below it. */
    public static final class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        void push(ScreenRectangle area) {
            ScreenRectangle top = stack.peekLast();
            ScreenRectangle cut = top == null ? area : top.intersection(area);
            stack.addLast(cut == null ? new ScreenRectangle(0, 0, 0, 0) : cut);
        }

        void pop() {
            stack.pollLast();
        }

        public @Nullable ScreenRectangle peek() {
            return stack.peekLast();
        }
    }
}
