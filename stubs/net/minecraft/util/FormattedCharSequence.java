// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: text as a sequence of styled code points.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds each code point to the sink; false if the sink stopped early. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            int i = 0;
            for (int cp : text.codePoints().toArray()) if (!sink.accept(i++, style, cp)) return false;
            return true;
        };
    }
    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false;
            return true;
        };
    }
    static FormattedCharSequence composite(FormattedCharSequence... parts) { return composite(List.of(parts)); }
    /** A component's text with each part in its own style (inherited from the parent). */
    static FormattedCharSequence fromComponent(Component c) { return fromComponent(c, Style.EMPTY); }
    private static FormattedCharSequence fromComponent(Component c, Style parent) {
        Style s = c.getStyle().applyTo(parent);
        java.util.ArrayList<FormattedCharSequence> parts = new java.util.ArrayList<>();
        parts.add(forward(c.getContentsString(), s));
        for (Component sib : c.getSiblings()) parts.add(fromComponent(sib, s));
        return composite(parts);
    }
    /** The plain text of a sequence. */
    static String plainText(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((i, st, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}
