package fr.jalronor.blockedit.client.draw;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

// WebP reader: walks the RIFF/WEBP container and hands the lossy "VP8 " chunk (plain, or after "VP8X") to
// Vp8Decoder. Lossless "VP8L" and animated files are refused; an "ALPH" chunk is ignored (the image is opaque).
final class WebpDecoder {
    private WebpDecoder() {
    }

    static BufferedImage read(Path path) throws IOException {
        int[] size = new int[2];
        int[] argb = decode(Files.readAllBytes(path), size);
        BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, size[0], size[1], argb, 0, size[0]);
        return img;
    }

    /** Decodes a whole .webp file; size receives width and height; returns row-major ARGB. */
    static int[] decode(byte[] data, int[] size) throws IOException {
        if (data.length < 12 || !tag(data, 0, "RIFF") || !tag(data, 8, "WEBP")) {
            throw new IOException("WebP : en-tête RIFF/WEBP absent");
        }
        // The RIFF size counts from offset 8; a file cut short is read as far as it goes.
        int end = (int) Math.min(data.length, 8 + le32(data, 4));
        int p = 12;
        while (p + 8 <= end) {
            long len = le32(data, p + 4);
            int body = p + 8;
            if (tag(data, p, "VP8 ")) {
                return Vp8Decoder.decode(data, body, (int) Math.min(len, end - body), size);
            }
            if (tag(data, p, "VP8L")) throw new IOException("WebP sans perte (VP8L) non pris en charge");
            if (tag(data, p, "ANIM") || tag(data, p, "ANMF")) throw new IOException("WebP animé non pris en charge");
            // Other chunks (VP8X, ALPH, ICCP, EXIF, XMP ...) are skipped; sizes are padded to even.
            long next = body + len + (len & 1);
            if (next > end) break;
            p = (int) next;
        }
        throw new IOException("WebP : pas de trame VP8");
    }

    private static boolean tag(byte[] d, int off, String fourcc) {
        for (int i = 0; i < 4; i++) if (d[off + i] != fourcc.charAt(i)) return false;
        return true;
    }

    private static long le32(byte[] d, int off) {
        return (d[off] & 0xFFL) | (d[off + 1] & 0xFFL) << 8 | (d[off + 2] & 0xFFL) << 16 | (d[off + 3] & 0xFFL) << 24;
    }
}
