/*
 * Serialises protocol values into a growing in-memory buffer through chained calls, and
 * toByteArray returns the bytes; nothing tags the fields, so the call order is the wire order.
 */
package fr.jalronor.blockedit.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Écrivain du protocole — l'inverse exact de ByteReader. */
public final class ByteWriter {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public ByteWriter varInt(int value) {
        // 7-bit groups, low group first; a negative value takes 5 bytes.
        while ((value & ~0x7F) != 0) {
            // E.g. 300 writes 0xAC (its low seven bits 0x2C plus the continuation bit), then 0x02.
            out.write((value & 0x7F) | 0x80);
            // The unsigned shift lets a negative value reach zero after five groups instead of
            // keeping its sign bits.
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public ByteWriter int32(int v) {
        // Big-endian; ByteArrayOutputStream.write keeps only the low eight bits of each shifted
        // value.
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
        return this;
    }

    public ByteWriter int64(long v) {
        return int32((int) (v >>> 32)).int32((int) v);
    }

    public ByteWriter float32(float v) {
        return int32(Float.floatToIntBits(v));
    }

    public ByteWriter float64(double v) {
        return int64(Double.doubleToLongBits(v));
    }

    public ByteWriter bool(boolean v) {
        out.write(v ? 1 : 0);
        return this;
    }

    public ByteWriter bytes(byte[] b) {
        // The varInt length prefix lets byte arrays and UTF-8 strings be read back by length.
        varInt(b.length);
        out.writeBytes(b);
        return this;
    }

    public ByteWriter string(String s) {
        return bytes(s.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
