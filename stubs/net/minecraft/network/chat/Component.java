// Stand-in for Minecraft's net.minecraft.network.chat.Component: styled text made of literal or translated
// parts and their siblings.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    Style getStyle();
    List<Component> getSiblings();
    /** This part's own text, without siblings. */
    String getContentsString();
    MutableComponent plainCopy();

    default String getString() {
        StringBuilder sb = new StringBuilder(getContentsString());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }
    default String getString(int max) {
        String s = getString();
        return s.length() > max ? s.substring(0, max) : s;
    }
    /**
     * Each sibling is copied recursively here, whereas Minecraft's copy puts the same sibling
     * objects into a new list.
     */
    default MutableComponent copy() {
        MutableComponent m = plainCopy().setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.fromComponent(this); }

    static MutableComponent literal(String text) { return MutableComponent.literal(text); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.translatable(key, null, args); }
    static MutableComponent empty() { return literal(""); }
}
