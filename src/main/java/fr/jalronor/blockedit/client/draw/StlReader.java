/*
 * Reads an STL mesh into an ObjModel made of triangles. Each face carries nine position floats,
 * six NaN UVs and three colours, with -1 meaning no colour. A file counts as binary only when its
 * length exactly matches the face count in its header; any other file is parsed as ASCII by
 * collecting "vertex" lines.
 */
package fr.jalronor.blockedit.client.draw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

// lecteur .stl : binaire, sinon ascii.

final class StlReader {

	private StlReader() {}

	static ObjModel load(Path file) throws IOException {
		byte[] d = Files.readAllBytes(file);
		// binaire reconnu à sa taille exacte (84 octets d'en-tête + 50 par face), sinon ascii.
		if (d.length >= 84) {
			// The face count is an unsigned little-endian int at offset 80, and the mask keeps
			// counts above 2^31 positive. For example, a count of 2 expects 84 + 100 = 184 bytes.
			long n = ByteBuffer.wrap(d, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
			if (84 + n * 50 == d.length) {
				return binary(d, (int) n);
			}
		}
		// ISO-8859-1 maps each byte to exactly one char, so any content decodes without error.
		return ascii(new String(d, StandardCharsets.ISO_8859_1));
	}

	// couleur par face dans l'attribut 16 bits (3 x 5 bits) : format Materialise si l'en-tête
	//   contient "COLOR=" (rouge dans les bits bas, bit 15 = 0), sinon VisCAM/SolidView
	//   (rouge dans les bits hauts, bit 15 = 1).
	private static ObjModel binary(byte[] d, int n) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		String header = new String(d, 0, 80, StandardCharsets.ISO_8859_1);
		boolean materialise = header.contains("COLOR=");
		float[] pos = new float[n * 9];
		float[] uv = new float[n * 6];
		java.util.Arrays.fill(uv, Float.NaN);
		int[] rgb = new int[n * 3];
		ObjModel.Material[] mats = new ObjModel.Material[n];
		boolean anyColor = false;
		for (int t = 0; t < n; t++) {
			// Each record starts at 84 + t*50; adding 12 skips the face normal, so p points at the
			// first vertex.
			int p = 84 + t * 50 + 12;
			for (int i = 0; i < 9; i++) {
				pos[t * 9 + i] = b.getFloat(p + i * 4);
			}
			// The 16-bit attribute follows the nine vertex floats, which take 36 bytes.
			int attr = b.getShort(p + 36) & 0xFFFF;
			int color = -1;
			int lo = attr & 31, mid = (attr >> 5) & 31, hi = (attr >> 10) & 31;
			if (materialise && (attr & 0x8000) == 0) {
				color = (c5(lo) << 16) | (c5(mid) << 8) | c5(hi);
			} else if (!materialise && (attr & 0x8000) != 0) {
				color = (c5(hi) << 16) | (c5(mid) << 8) | c5(lo);
			}
			if (color >= 0) {
				anyColor = true;
			}
			// The same face colour is copied to all three vertices.
			rgb[t * 3 + 2] = rgb[t * 3 + 1] = rgb[t * 3] = color;
		}
		if (!anyColor) {
			java.util.Arrays.fill(rgb, -1);
		}
		return ObjModel.of(pos, uv, rgb, mats);
	}

	private static int c5(int v) {
		// Scales a 5-bit channel to 0..255: 31 gives 255, and 16 gives 4080/31, which truncates to
		// 131.
		return v * 255 / 31;
	}

	private static ObjModel ascii(String text) throws IOException {
		float[] pos = new float[64 * 9];
		int size = 0;
		for (String line : text.split("\\R")) {
			String l = line.strip();
			// Case-insensitive prefix test; a vertex line with fewer than three coordinates is
			// ignored.
			if (l.regionMatches(true, 0, "vertex", 0, 6)) {
				String[] t = l.split("\\s+");
				if (t.length >= 4) {
					// Doubles the capacity, so a long file needs only a logarithmic number of
					// copies.
					if (size + 3 > pos.length) {
						pos = Arrays.copyOf(pos, pos.length * 2);
					}
					try {
						for (int i = 0; i < 3; i++) {
							pos[size + i] = Float.parseFloat(t[i + 1]);
						}
					} catch (NumberFormatException e) {
						throw new IOException("STL : nombre invalide (" + l + ")");
					}
					size += 3;
				}
			}
		}
		// Only whole triangles count; leftover coordinates beyond a multiple of nine are dropped
		// by the copy below.
		int n = size / 9;
		if (n == 0) {
			throw new IOException("Aucune face");
		}
		float[] uv = new float[n * 6];
		java.util.Arrays.fill(uv, Float.NaN);
		int[] rgb = new int[n * 3];
		java.util.Arrays.fill(rgb, -1);
		return ObjModel.of(Arrays.copyOf(pos, n * 9), uv, rgb, new ObjModel.Material[n]);
	}
}
