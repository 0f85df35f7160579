// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field with a cursor, a hint,
// a maximum length and a responder called on every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        value = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
        changed();
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        cursor = Math.clamp(font.plainSubstrByWidth(value, (int) event.x() - x - 4).length(), 0, value.length());
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !active || Character.isISOControl(event.codepoint()) || event.codepoint() == 0xA7) {
            return false;
        }
        insert(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !active) return false;
        // Only cursor moves and one-character deletes are handled, with no selection, word jumps
        // or Ctrl+A/C/V/X clipboard keys, all of which Minecraft's EditBox supports.
        switch (event.key()) {
            case 42 -> { // Backspace
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case 76 -> { // Delete
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
            }
            case 80 -> cursor = Math.max(0, cursor - 1);
            case 79 -> cursor = Math.min(value.length(), cursor + 1);
            case 74 -> cursor = 0;
            case 77 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.outline(x, y, width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int ty = y + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.text(font, font.plainSubstrByWidth(hint.getString(), width - 8), x + 4, ty, 0xFF707070);
        } else {
            // The text is always shown from its start and no cursor is drawn, whereas Minecraft
            // scrolls the view to keep the cursor visible and draws a blinking cursor.
            g.text(font, font.plainSubstrByWidth(value, width - 8), x + 4, ty, 0xFFE0E0E0);
        }
    }
}
