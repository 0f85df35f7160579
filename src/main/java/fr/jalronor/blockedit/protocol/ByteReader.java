/*
 * Decodes a protocol message sequentially through one cursor over a byte array: big-endian
 * fixed-width numbers, VarInts, and length-prefixed byte arrays and UTF-8 strings. Callers must
 * read fields in the message's order. A read past the end or a bad length throws
 * ProtocolException.
 */
package fr.jalronor.blockedit.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Lecteur du protocole — toute lecture est bornée. */
public final class ByteReader {
    private final byte[] data;
    private int pos;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    private int next() {
        if (pos >= data.length) throw new ProtocolException("Fin de message inattendue");
        return data[pos++] & 0xFF;
    }

    public int varInt() {
        int value = 0;
        // At most five bytes of 7 bits each; for example, 0xAC 0x02 gives 0x2C | 2<<7 = 300.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = next();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new ProtocolException("VarInt trop long");
    }

    public int int32() {
        return (next() << 24) | (next() << 16) | (next() << 8) | next();
    }

    public long int64() {
        return ((long) int32() << 32) | (int32() & 0xFFFFFFFFL);
    }

    public float float32() {
        return Float.intBitsToFloat(int32());
    }

    public double float64() {
        return Double.longBitsToDouble(int64());
    }

    public byte[] bytes() {
        int len = varInt();
        // Comparing against the remaining length rather than pos + len cannot overflow; a negative
        // len comes from a five-byte VarInt.
        if (len < 0 || len > data.length - pos) throw new ProtocolException("Octets invalides");
        byte[] b = Arrays.copyOfRange(data, pos, pos + len);
        pos += len;
        return b;
    }

    /** Taille annoncée d'une liste, bornée. */
    public int count(int max) {
        int n = varInt();
        if (n < 0 || n > max) throw new ProtocolException("Liste invalide");
        return n;
    }

    public boolean bool() {
        return next() != 0;
    }

    public String string() {
        int len = varInt();
        if (len < 0 || len > data.length - pos) throw new ProtocolException("Chaîne invalide");
        String s = new String(data, pos, len, StandardCharsets.UTF_8);
        pos += len;
        return s;
    }
}
