// Stand-in for Minecraft's net.minecraft.client.gui.Font: a plain fixed metric (6 px per character, 9 px lines;
// section-sign formatting codes take no width).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    /** The text without its section-sign formatting codes. */
    public static String strip(String text) {
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) i++;
            else b.append(c);
        }
        return b.toString();
    }

    public int width(String text) {
        String s = strip(text);
        return s.codePointCount(0, s.length()) * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence text) {
        return width(FormattedCharSequence.plainText(text));
    }

    /** The longest prefix of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0, i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int n = Character.charCount(cp);
            if (cp == '\u00a7' && i + n < text.length()) {
                i += n + Character.charCount(text.codePointAt(i + n));
                continue;
            }
            if (w + CHAR_WIDTH > maxWidth) break;
            w += CHAR_WIDTH;
            i += n;
        }
        return text.substring(0, i);
    }

    /** Word-wraps the text to lines of at most maxWidth (a word longer than a line is cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Styles are dropped here because the text is flattened with getString; Minecraft's split
        // keeps each part's style in the lines it returns.
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth || line.isEmpty() && width(word) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) lines.add(Component.literal(line.toString()).getVisualOrderText());
                line.setLength(0);
                String rest = word;
                while (width(rest) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = plainSubstrByWidth(rest, maxWidth);
                    lines.add(Component.literal(head).getVisualOrderText());
                    rest = rest.substring(head.length());
                }
                line.append(rest);
            }
            lines.add(Component.literal(line.toString()).getVisualOrderText());
        }
        return lines;
    }
}
