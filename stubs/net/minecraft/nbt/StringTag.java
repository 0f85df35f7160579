// Stand-in for Minecraft's net.minecraft.nbt.StringTag: a string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String v) { return new StringTag(v); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public Optional<String> asString() { return Optional.of(value); }
    @Override public String toString() { return quoteAndEscape(value); }

    /** SNBT quoting: double quotes unless the text holds some and no single quote. */
    public static String quoteAndEscape(String s) {
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder sb = new StringBuilder().append(q);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\t' -> sb.append("\\t");
                case '\r' -> sb.append("\\r");
                default -> { if (c == q) sb.append('\\'); sb.append(c); }
            }
        }
        return sb.append(q).toString();
    }
}
