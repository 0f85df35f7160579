// Stand-in for Minecraft's net.minecraft.nbt.TagParser: parses SNBT text (as CompoundTag.toString writes it) into tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public final class TagParser {
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern FLOATING = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final StringReader reader;

    private TagParser(StringReader reader) { this.reader = reader; }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(new StringReader(text));
        CompoundTag t = p.readStruct();
        p.reader.skipWhitespace();
        if (p.reader.canRead()) throw error(p.reader, "Unexpected trailing data");
        return t;
    }
    public static Tag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(new StringReader(text));
        Tag t = p.readValue();
        p.reader.skipWhitespace();
        if (p.reader.canRead()) throw error(p.reader, "Unexpected trailing data");
        return t;
    }
    public static CompoundTag parseCompoundAsArgument(StringReader reader) throws CommandSyntaxException {
        return new TagParser(reader).readStruct();
    }

    private static CommandSyntaxException error(StringReader r, String msg) {
        return new SimpleCommandExceptionType(new LiteralMessage(msg)).createWithContext(r);
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw error(reader, "Expected value");
        char c = reader.peek();
        if (c == '{') return readStruct();
        if (c == '[') return reader.canRead(3) && reader.peek(2) == ';' && "BIL".indexOf(reader.peek(1)) >= 0 ? readArray() : readList();
        // Brigadier's quoted-string reading accepts only backslash and quote escapes, whereas
        // Minecraft's SNBT parser also takes escapes such as \n and \t.
        if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(reader.readQuotedString());
        int start = reader.getCursor();
        String s = reader.readUnquotedString();
        if (s.isEmpty()) {
            reader.setCursor(start);
            throw error(reader, "Expected value");
        }
        return typed(s);
    }

    /**
     * Only plain decimal numbers are recognised here, and other forms stay strings; Minecraft's
     * SNBT parser also reads hexadecimal and binary literals, underscores and signed or unsigned
     * suffixes.
     */
    private static Tag typed(String s) {
        try {
            if (FLOATING.matcher(s.substring(0, s.length() - 1)).matches() && s.length() > 1) {
                char suf = Character.toLowerCase(s.charAt(s.length() - 1));
                String n = s.substring(0, s.length() - 1);
                switch (suf) {
                    case 'f': return FloatTag.valueOf(Float.parseFloat(n));
                    case 'd': return DoubleTag.valueOf(Double.parseDouble(n));
                    case 'b': if (INT.matcher(n).matches()) return ByteTag.valueOf(Byte.parseByte(n)); break;
                    case 's': if (INT.matcher(n).matches()) return ShortTag.valueOf(Short.parseShort(n)); break;
                    case 'l': if (INT.matcher(n).matches()) return LongTag.valueOf(Long.parseLong(n)); break;
                    default: break;
                }
            }
            if (INT.matcher(s).matches()) return IntTag.valueOf(Integer.parseInt(s));
            if (DOUBLE_NO_SUFFIX.matcher(s).matches()) return DoubleTag.valueOf(Double.parseDouble(s));
        } catch (NumberFormatException ignored) {
            // out of range: kept as text
        }
        if (s.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (s.equalsIgnoreCase("false")) return ByteTag.ZERO;
        return StringTag.valueOf(s);
    }

    private CompoundTag readStruct() throws CommandSyntaxException {
        reader.skipWhitespace();
        expect('{');
        CompoundTag t = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty() && !reader.getRead().endsWith("\"\"") && !reader.getRead().endsWith("''")) {
                reader.setCursor(start);
                throw error(reader, "Expected key");
            }
            reader.skipWhitespace();
            expect(':');
            t.put(key, readValue());
            if (!separator()) break;
            if (!reader.canRead()) throw error(reader, "Expected key");
        }
        expect('}');
        return t;
    }

    private ListTag readList() throws CommandSyntaxException {
        expect('[');
        reader.skipWhitespace();
        ListTag l = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            l.add(readValue());
            if (!separator()) break;
            if (!reader.canRead()) throw error(reader, "Expected value");
        }
        expect(']');
        return l;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        char kind = reader.read();
        reader.read();
        reader.skipWhitespace();
        List<Number> values = new ArrayList<>();
        while (reader.peek() != ']') {
            Tag t = readValue();
            if (!(t instanceof NumericTag n)) throw error(reader, "Invalid array element");
            values.add(n.box());
            if (!separator()) break;
            if (!reader.canRead()) throw error(reader, "Expected value");
        }
        expect(']');
        return switch (kind) {
            case 'B' -> { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue(); yield new ByteArrayTag(a); }
            case 'I' -> { int[] a = new int[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).intValue(); yield new IntArrayTag(a); }
            default -> { long[] a = new long[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).longValue(); yield new LongArrayTag(a); }
        };
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw error(reader, "Expected '" + c + "'");
        reader.skip();
    }
}
