package fr.jalronor.blockedit.client.draw;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;

/**
 * Définition triangulée d'un maillage : positions, UV par sommet, couleur par
 * sommet et matériau (Kd .mtl, texture map_Kd éventuelle) par triangle.
 */
public final class ObjModel {
	/** Positions : x,y,z par sommet. */
	final float[] pos;
	/** UV par sommet {@link #pos} : u,v (NaN si absent). */
	final float[] uv;
	/** Couleur par sommet 0xRRGGBB (-1 si absente). */
	final int[] vertexRgb;
	/** Matériau de chaque triangle (nullable). */
	final Material[] material;
	/**
	 * Equals material.length; pos holds 9 floats per triangle, uv 6 and vertexRgb 3.
	 */
	final int triangles;

	/** Texture ARGB du matériau, échantillonnée en UV. */
	public record Texture(int width, int height, int[] argb) {
		/** Couleur RGB au pixel où tombe (u, v) ; -1 si transparent. */
		int sample(float u, float v) {
			// V du .obj part du bas, l'image du haut.
			int x = Math.floorMod((int) Math.floor(u * width), width);
			// Math.floorMod wraps UVs outside 0..1 so textures tile, e.g. u = 1.25 on a 64-wide
			// image gives floor(80) = 80, which wraps to column 16.
			int y = Math.floorMod((int) Math.floor((1f - v) * height), height);
			int c = argb[y * width + x];
			// Alpha below 128 counts as transparent and returns -1, the same marker used for a
			// missing vertex colour.
			return c >>> 24 < 128 ? -1 : c & 0xFFFFFF;
		}
	}

	/** Kd du matériau et texture map_Kd éventuelle (null si couleur unie). */
	public record Material(int rgb, @Nullable Texture texture) {
	}

	private ObjModel(float[] pos, float[] uv, int[] vertexRgb, Material[] material, int triangles) {
		this.pos = pos;
		this.uv = uv;
		this.vertexRgb = vertexRgb;
		this.material = material;
		this.triangles = triangles;
	}

	public int triangles() {
		return triangles;
	}

	/** Fabrique depuis une définition triangulée (une face par triangle). */
	static ObjModel of(float[] pos, float[] uv, int[] vertexRgb, Material[] material) throws IOException {
		if (material.length == 0) {
			throw new IOException("Aucune face");
		}
		return new ObjModel(pos, uv, vertexRgb, material, material.length);
	}

	/** Extensions reconnues comme maillage. */
	public static final Set<String> EXTENSIONS = Set.of("obj", "stl", "gltf", "glb");

	/** Lecture selon l'extension : STL, glTF ou OBJ. */
	public static ObjModel load(Path file) throws IOException {
		String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
		if (name.endsWith(".stl")) {
			return StlReader.load(file);
		}
		if (name.endsWith(".gltf") || name.endsWith(".glb")) {
			return GltfReader.load(file);
		}
		// Any other extension, or none, is read as OBJ.
		return loadObj(file);
	}

	private static ObjModel loadObj(Path file) throws IOException {
		Path dir = file.toAbsolutePath().getParent();
		FloatList vx = new FloatList();
		FloatList vt = new FloatList();
		List<Integer> vc = new ArrayList<>();
		FloatList pos = new FloatList();
		FloatList uv = new FloatList();
		List<Integer> rgb = new ArrayList<>();
		List<Material> mats = new ArrayList<>();
		Map<String, Material> library = new HashMap<>();
		Material current = null;
		// Une image partagée par plusieurs matériaux n'est décodée qu'une fois.
		Map<Path, BufferedImage> images = new HashMap<>();

		// UTF-8 first; ISO-8859-1 maps every byte to a char, so files in other encodings never fail to decode.
		try (BufferedReader in = reader(file)) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.strip();
				if (line.isEmpty() || line.charAt(0) == '#') {
					continue;
				}
				String[] t = line.split("\\s+");
				switch (t[0]) {
					case "v" -> {
						vx.add(f(t, 1));
						vx.add(f(t, 2));
						vx.add(f(t, 3));
						// Couleur par sommet en écriture « v x y z r g b » (couleurs 0..1).
						vc.add(t.length >= 7 ? color(f(t, 4), f(t, 5), f(t, 6)) : -1);
					}
					case "vt" -> {
						vt.add(f(t, 1));
						vt.add(t.length > 2 ? f(t, 2) : 0f);
					}
					case "mtllib" -> {
						// Un seul nom (espaces compris) ou plusieurs fichiers séparés par des espaces.
						for (Path mtl : files(dir, rest(line, 1))) {
							readMtl(mtl, library, images);
						}
					}
					// An unknown material name gives null, and the faces that follow get no
					// material.
					case "usemtl" -> current = library.get(rest(line, 1));
					case "f" -> {
						int n = t.length - 1; // sommets de la face (polygone)
						if (n < 3) {
							// Faces with fewer than 3 vertices are skipped; continue moves to the
							// next line.
							continue;
						}
						int[] vi = new int[n];
						int[] ti = new int[n];
						for (int i = 0; i < n; i++) {
							String[] parts = t[i + 1].split("/");
							vi[i] = index(parts[0], vx.size / 3);
							ti[i] = parts.length > 1 && !parts[1].isEmpty() ? index(parts[1], vt.size / 2) : -1;
						}
						// Éventail de triangulation (sommet 0 commun).
						for (int i = 1; i < n - 1; i++) {
							// Fan order: a quad 0,1,2,3 gives the triangles (0,1,2) and (0,2,3),
							// so n vertices make n-2 triangles.
							for (int k : new int[] {0, i, i + 1}) {
								int v = vi[k];
								// Index 0 in the file maps to -1 here and is rejected, as is a
								// forward reference to a vertex not yet read.
								if (v < 0 || v * 3 + 2 >= vx.size) {
									throw new IOException("Sommet invalide : " + t[k + 1]);
								}
								pos.add(vx.data[v * 3]);
								pos.add(vx.data[v * 3 + 1]);
								pos.add(vx.data[v * 3 + 2]);
								int tx = ti[k];
								// A bad or missing UV index does not fail the load; that corner
								// gets NaN.
								boolean hasUv = tx >= 0 && tx * 2 + 1 < vt.size;
								uv.add(hasUv ? vt.data[tx * 2] : Float.NaN);
								uv.add(hasUv ? vt.data[tx * 2 + 1] : Float.NaN);
								// vc gets exactly one entry per "v" line, so v indexes it the same
								// way it indexes vx.
								rgb.add(vc.get(v));
							}
							// One entry per triangle, so mats.size() is the triangle count.
							mats.add(current);
						}
					}
					default -> {
					}
				}
			}
		}

		int count = mats.size();
		if (count == 0) {
			throw new IOException("Aucune face");
		}
		int[] colors = new int[rgb.size()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = rgb.get(i);
		}
		return new ObjModel(pos.trimmed(), uv.trimmed(), colors, mats.toArray(Material[]::new), count);
	}

	private static void readMtl(Path file, Map<String, Material> library, Map<Path, BufferedImage> images)
			throws IOException {
		Path dir = file.toAbsolutePath().getParent();
		String name = null;
		int kd = -1;
		Texture texture = null;
		try (BufferedReader in = reader(file)) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.strip();
				if (line.isEmpty() || line.charAt(0) == '#') {
					continue;
				}
				String[] t = line.split("\\s+");
				switch (t[0]) {
					case "newmtl" -> {
						// A material is stored only when the next newmtl arrives or the file ends;
						// Kd and map_Kd lines before the first newmtl are dropped.
						if (name != null) {
							library.put(name, new Material(kd, texture));
						}
						name = rest(line, 1);
						kd = -1;
						texture = null;
					}
					case "Kd" -> {
						if (t.length >= 4) {
							kd = color(f(t, 1), f(t, 2), f(t, 3));
						}
					}
					case "map_Kd" -> {
						Path image = imagePath(dir, line);
						if (image != null) {
							texture = texture(image, images);
						}
					}
					default -> {
					}
				}
			}
		}
		if (name != null) {
			library.put(name, new Material(kd, texture));
		}
	}

	/**
	 * Chemin de la texture dans « map_Kd [options] fichier… » : le nom, parfois
	 * avec espaces, est le premier suffixe de la ligne qui existe sur le disque.
	 */
	private static @Nullable Path imagePath(Path dir, String line) {
		String[] t = line.split("\\s+");
		for (int start = 1; start < t.length; start++) {
			// For "map_Kd -s 2 2 1 my tex.png" this tries "-s 2 2 1 my tex.png", then "2 2 1 my
			// tex.png", and so on down to "tex.png", so leading options fall away.
			String candidate = String.join(" ", Arrays.copyOfRange(t, start, t.length));
			Path p = resolve(dir, candidate);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** Fichier existant pour un chemin tel qu'écrit dans un .obj/.mtl. */
	private static @Nullable Path resolve(Path dir, String name) {
		String clean = name.replace('\\', '/');
		Path p = dir.resolve(clean);
		if (Files.isRegularFile(p)) {
			return p;
		}
		// Sinon, on retombe sur le simple nom de fichier dans le dossier.
		int slash = clean.lastIndexOf('/');
		if (slash >= 0) {
			p = dir.resolve(clean.substring(slash + 1));
			if (Files.isRegularFile(p)) {
				return p;
			}
		}
		return null;
	}

	private static List<Path> files(Path dir, String names) {
		// The whole string is tried first, so one file name containing spaces wins over splitting
		// it.
		Path whole = resolve(dir, names);
		if (whole != null) {
			return List.of(whole);
		}
		List<Path> out = new ArrayList<>();
		for (String n : names.split("\\s+")) {
			Path p = resolve(dir, n);
			if (p != null) {
				out.add(p);
			}
		}
		return out;
	}

	private static @Nullable Texture texture(Path file, Map<Path, BufferedImage> images) {
		// A null result is not stored by computeIfAbsent, so an unreadable image is read again for
		// each material that uses it.
		var img = images.computeIfAbsent(file, p -> {
			try {
				return ImageIO.read(p.toFile());
			} catch (IOException | RuntimeException e) {
				return null;
			}
		});
		if (img == null) {
			return null;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		// Row-major ARGB with scansize w, matching the y * width + x lookup in Texture.sample.
		return new Texture(w, h, img.getRGB(0, 0, w, h, null, 0, w));
	}

	/** Lecteur en UTF-8, ou en ISO-8859-1 si le fichier n'est pas de l'UTF-8 valide. */
	private static BufferedReader reader(Path file) throws IOException {
		byte[] bytes = Files.readAllBytes(file);
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			text = new String(bytes, StandardCharsets.ISO_8859_1);
		}
		return new BufferedReader(new StringReader(text));
	}

	/** Tout ce qui suit les N premiers mots (les chemins ont des espaces). */
	private static String rest(String line, int words) {
		String s = line;
		for (int i = 0; i < words; i++) {
			// Each pass strips and then removes one leading word, e.g. "usemtl  Red Brick " gives
			// "Red Brick".
			s = s.strip().replaceFirst("^\\S+", "");
		}
		return s.strip();
	}

	private static float f(String[] t, int i) {
		return i < t.length ? Float.parseFloat(t[i]) : 0f;
	}

	/** Indice .obj (1-based ou négatif) vers indice 0-based. */
	private static int index(String s, int count) {
		int i = Integer.parseInt(s);
		// With count = 10: "1" gives 0, "-1" gives 9 (the last one), and "0" gives -1.
		return i < 0 ? count + i : i - 1;
	}

	static int color(float r, float g, float b) {
		return c(r) << 16 | c(g) << 8 | c(b);
	}

	/** Composante 0..1 en octet 0..255. */
	private static int c(float v) {
		// 1.2 becomes 306, which clamps to 255; -0.1 becomes -26, which clamps to 0.
		return Math.clamp(Math.round(v * 255f), 0, 255);
	}

	/** Tampon de floats avançant par doublement (pas de boxing). */
	private static final class FloatList {
		float[] data = new float[1024];
		int size;

		void add(float v) {
			if (size == data.length) {
				data = Arrays.copyOf(data, size * 2);
			}
			data[size++] = v;
		}

		float[] trimmed() {
			return Arrays.copyOf(data, size);
		}
	}
}
