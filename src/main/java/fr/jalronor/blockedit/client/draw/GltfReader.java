/*
 * Loads a glTF model, either plain JSON text or a binary GLB container, and flattens every
 * triangle reachable from the chosen scene into world-space arrays passed to ObjModel.of. load
 * parses the container and refuses required compression extensions. scene and node then walk the
 * node tree, multiplying column-major matrices. mesh reads vertex data through accessor, view and
 * buffer, expands lists, strips and fans into three vertices per triangle, and appends positions,
 * flipped UVs, sRGB vertex colours and one material per triangle to shared accumulators. Buffers,
 * materials and untinted textures are cached by their glTF index for the life of the reader.
 */
package fr.jalronor.blockedit.client.draw;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.jalronor.blockedit.client.draw.ObjModel.Material;
import fr.jalronor.blockedit.client.draw.ObjModel.Texture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;

/** Lecteur glTF (.gltf ou .glb). */
final class GltfReader {

	/**
	 * Absolute folder of the model file; uri resolves external buffers and images against it and
	 * refuses paths that leave it.
	 */
	private final Path dir;
	private final JsonObject root;
	/**
	 * First BIN chunk of a GLB, little-endian; buffer uses it for any buffer with no uri. It stays
	 * null for plain .gltf text.
	 */
	@Nullable
	private final ByteBuffer bin;
	/**
	 * Caches keyed by glTF array index, so an external file is read once and primitives sharing a
	 * material get the same Material object.
	 */
	private final Map<Integer, ByteBuffer> buffers = new HashMap<>();
	private final Map<Integer, Material> materials = new HashMap<>();
	private final Map<Integer, Texture> textures = new HashMap<>();
	/**
	 * Output accumulators filled by mesh: pos takes three floats and uv two per emitted vertex,
	 * rgb one packed colour per vertex, and mats one entry per triangle.
	 */
	private final Floats pos = new Floats();
	private final Floats uv = new Floats();
	private final List<Integer> rgb = new ArrayList<>();
	private final List<Material> mats = new ArrayList<>();

	private GltfReader(Path dir, JsonObject root, @Nullable ByteBuffer bin) {
		this.dir = dir;
		this.root = root;
		this.bin = bin;
	}

	/**
	 * A GLB is recognised by its magic bytes, and anything else is parsed as JSON text; Gson
	 * runtime failures are rethrown as IOException.
	 */
	static ObjModel load(Path file) throws IOException {
		byte[] d = Files.readAllBytes(file);
		Path dir = file.toAbsolutePath().getParent();
		JsonObject root;
		ByteBuffer bin = null;
		try {
			if (d.length >= 12 && d[0] == 'g' && d[1] == 'l' && d[2] == 'T' && d[3] == 'F') {
				ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
				// The declared total length is capped by the real file size, so a header claiming
				// 5000 bytes in a 4000-byte file stops the walk at 4000 instead of overrunning the
				// array.
				int length = Math.min(d.length, b.getInt(8));
				String json = null;
				// Each chunk is an 8-byte header (size, type) followed by its payload; a negative
				// size or a payload past length ends the walk. Later JSON chunks overwrite earlier
				// ones, while only the first BIN chunk is kept.
				for (int p = 12; p + 8 <= length;) {
					int size = b.getInt(p);
					int type = b.getInt(p + 4);
					if (size < 0 || p + 8 + size > length)
						break;
					if (type == 0x4E4F534A) // « JSON »
						json = new String(d, p + 8, size, StandardCharsets.UTF_8);
					else if (type == 0x004E4942 && bin == null) // « BIN »
						bin = ByteBuffer.wrap(d, p + 8, size).slice().order(ByteOrder.LITTLE_ENDIAN);
					p += 8 + size;
				}
				if (json == null)
					throw new IOException("GLB sans JSON");
				root = JsonParser.parseString(json).getAsJsonObject();
			} else
				root = JsonParser.parseString(new String(d, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new IOException("glTF illisible : " + e.getMessage());
		}
		// Accessors here read raw buffer bytes only, so a required Draco or meshopt extension is
		// refused before any geometry is read.
		for (JsonElement ext : array(root, "extensionsRequired")) {
			String name = ext.getAsString();
			if (name.contains("draco") || name.contains("meshopt"))
				throw new IOException("glTF compressé (" + name + ") non pris en charge");
		}
		// Bad indices or wrong JSON types inside the scene walk surface as runtime exceptions,
		// wrapped below into IOException.
		GltfReader r = new GltfReader(dir, root, bin);
		try {
			r.scene();
		} catch (RuntimeException e) {
			throw new IOException("glTF illisible : " + e);
		}
		int[] colors = new int[r.rgb.size()];
		for (int i = 0; i < colors.length; i++)
			colors[i] = r.rgb.get(i);
		return ObjModel.of(r.pos.trimmed(), r.uv.trimmed(), colors, r.mats.toArray(ObjModel.Material[]::new));
	}

	// scène ---------------------------------------------------------------

	private void scene() throws IOException {
		// The scene index defaults to 0 and is clamped into range, so an out-of-range value picks
		// the first or last scene. With no scenes, every node that no node lists as a child
		// becomes a root.
		JsonArray nodes = array(root, "nodes");
		List<Integer> roots = new ArrayList<>();
		JsonArray scenes = array(root, "scenes");
		if (!scenes.isEmpty()) {
			int s = root.has("scene") ? root.get("scene").getAsInt() : 0;
			for (JsonElement n : array(scenes.get(Math.clamp(s, 0, scenes.size() - 1)).getAsJsonObject(), "nodes"))
				roots.add(n.getAsInt());
		} else {
			boolean[] child = new boolean[nodes.size()];
			for (JsonElement n : nodes)
				for (JsonElement c : array(n.getAsJsonObject(), "children"))
					child[c.getAsInt()] = true;
			for (int i = 0; i < child.length; i++)
				if (!child[i])
					roots.add(i);
		}
		// Without nodes, every mesh is drawn once with the identity transform.
		if (nodes.isEmpty()) { // pas de nœud : utilise tous les maillages directement
			for (int m = 0; m < array(root, "meshes").size(); m++)
				mesh(m, identity());
			return;
		}
		for (int n : roots)
			node(n, identity(), 0);
	}

	/**
	 * Recursion stops past depth 64, which also ends cycles in the children lists; deeper subtrees
	 * are dropped silently. Each node's matrix is parent times local, so local applies first.
	 */
	private void node(int index, double[] parent, int depth) throws IOException {
		if (depth > 64)
			return;
		JsonObject n = array(root, "nodes").get(index).getAsJsonObject();
		double[] m = multiply(parent, local(n));
		if (n.has("mesh"))
			mesh(n.get("mesh").getAsInt(), m);
		for (JsonElement c : array(n, "children"))
			node(c.getAsInt(), m, depth + 1);
	}

	/**
	 * An explicit matrix is taken as is. Otherwise the transform is translation times rotation
	 * times scale: the quaternion (x, y, z, w) becomes a column-major rotation, each of the first
	 * three columns is multiplied by its scale component, and the translation fills elements 12 to
	 * 14. For example, scale (2, 1, 1) with no rotation gives m[0] = 2.
	 */
	private static double[] local(JsonObject n) { // colonne majeure, 16
		if (n.has("matrix")) {
			JsonArray a = n.getAsJsonArray("matrix");
			double[] m = new double[16];
			for (int i = 0; i < 16; i++)
				m[i] = a.get(i).getAsDouble();
			return m;
		}
		double[] t = vec(n, "translation", 0, 0, 0);
		double[] q = vec(n, "rotation", 0, 0, 0, 1);
		double[] s = vec(n, "scale", 1, 1, 1);
		double x = q[0], y = q[1], z = q[2], w = q[3];
		double[] r = { 1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
				2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
				2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0, 0, 0, 0, 1 };
		for (int c = 0; c < 3; c++)
			for (int i = 0; i < 3; i++)
				r[c * 4 + i] *= s[c];
		r[12] = t[0];
		r[13] = t[1];
		r[14] = t[2];
		return r;
	}

	/**
	 * A missing key returns the defaults array itself. A present array overwrites only as many
	 * components as both have, so a translation of [5] yields (5, 0, 0).
	 */
	private static double[] vec(JsonObject o, String k, double... def) {
		if (!o.has(k))
			return def;
		JsonArray a = o.getAsJsonArray(k);
		double[] v = def.clone();
		for (int i = 0; i < Math.min(a.size(), v.length); i++)
			v[i] = a.get(i).getAsDouble();
		return v;
	}

	private static double[] identity() {
		return new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	}

	/**
	 * Element at row r, column c is stored at c*4+r. With a as parent and b as local, applying the
	 * product to a point equals applying b, then a.
	 */
	private static double[] multiply(double[] a, double[] b) { // colonne majeure
		double[] m = new double[16];
		for (int c = 0; c < 4; c++)
			for (int r = 0; r < 4; r++) {
				double v = 0;
				for (int k = 0; k < 4; k++)
					v += a[k * 4 + r] * b[c * 4 + k];
				m[c * 4 + r] = v;
			}
		return m;
	}

	// géométrie -----------------------------------------------------------

	private void mesh(int index, double[] m) throws IOException {
		JsonObject mesh = array(root, "meshes").get(index).getAsJsonObject();
		for (JsonElement pe : array(mesh, "primitives")) {
			JsonObject prim = pe.getAsJsonObject();
			// glTF modes 0 to 3 are points and lines, 4 is triangles, 5 a strip and 6 a fan; the
			// default is 4.
			int mode = prim.has("mode") ? prim.get("mode").getAsInt() : 4;
			if (mode < 4)
				continue; // points / lignes : ignorés
			JsonObject attrs = prim.getAsJsonObject("attributes");
			if (attrs == null || !attrs.has("POSITION"))
				continue;
			if (prim.has("extensions") && prim.getAsJsonObject("extensions").has("KHR_draco_mesh_compression"))
				throw new IOException("glTF compressé (Draco) non pris en charge");
			float[] p = accessor(attrs.get("POSITION").getAsInt());
			// The vertex count bounds every index checked further down.
			int count = p.length / 3;
			float[] t = attrs.has("TEXCOORD_0") ? accessor(attrs.get("TEXCOORD_0").getAsInt()) : null;
			float[] col = null;
			int colSize = 0;
			if (attrs.has("COLOR_0")) {
				int ci = attrs.get("COLOR_0").getAsInt();
				col = accessor(ci);
				// A VEC4 colour has alpha, so colSize makes the stride 4 while only RGB is read.
				colSize = "VEC4".equals(array(root, "accessors").get(ci).getAsJsonObject().get("type").getAsString()) ? 4 : 3;
			}
			int[] idx;
			// Index accessors come back as floats and are cast to int. Without indices, vertices
			// are taken in order.
			if (prim.has("indices")) {
				float[] f = accessor(prim.get("indices").getAsInt());
				idx = new int[f.length];
				for (int i = 0; i < f.length; i++)
					idx[i] = (int) f[i];
			} else {
				idx = new int[count];
				for (int i = 0; i < count; i++)
					idx[i] = i;
			}
			Material mat = prim.has("material") ? material(prim.get("material").getAsInt()) : null;
			double[] factor = prim.has("material") ? baseFactor(prim.get("material").getAsInt()) : new double[] { 1, 1, 1 };
			// A list uses groups of three, so 10 indices give 3 triangles and the last index is
			// ignored. Strips and fans give n−2 triangles, so 5 indices give 3.
			int tris = mode == 4 ? idx.length / 3 : Math.max(0, idx.length - 2);
			for (int k = 0; k < tris; k++) {
				int a, b, c;
				if (mode == 4) {
					a = idx[k * 3];
					b = idx[k * 3 + 1];
					c = idx[k * 3 + 2];
				} else if (mode == 5) {
					a = idx[k];
					// Odd strip triangles swap their last two vertices to keep one winding: k=0
					// uses 0,1,2 and k=1 uses 1,3,2.
					b = idx[k + ((k & 1) == 0 ? 1 : 2)];
					c = idx[k + ((k & 1) == 0 ? 2 : 1)];
				} else {
					// Every fan triangle shares the first index.
					a = idx[0];
					b = idx[k + 1];
					c = idx[k + 2];
				}
				// A triangle with any out-of-range index is dropped whole, which keeps the
				// per-vertex arrays aligned three vertices to one material.
				if (a >= count || b >= count || c >= count || a < 0 || b < 0 || c < 0)
					continue;
				for (int v : new int[] { a, b, c }) {
					double x = p[v * 3], y = p[v * 3 + 1], z = p[v * 3 + 2];
					// The point is transformed with w = 1, so the translation column 12 to 14 is
					// added.
					pos.add((float) (m[0] * x + m[4] * y + m[8] * z + m[12]));
					pos.add((float) (m[1] * x + m[5] * y + m[9] * z + m[13]));
					pos.add((float) (m[2] * x + m[6] * y + m[10] * z + m[14]));
					// Missing UVs become NaN pairs, not gaps, so uv keeps two floats per vertex.
					boolean hasUv = t != null && v * 2 + 1 < t.length;
					uv.add(hasUv ? t[v * 2] : Float.NaN);
					uv.add(hasUv ? 1 - t[v * 2 + 1] : Float.NaN); // origine haut-gauche → bas-gauche
					// The colour is -1 when absent or when the accessor is too short. Otherwise
					// each channel is multiplied by the material's base factor and packed as sRGB,
					// and alpha is dropped.
					rgb.add(col == null || (v + 1) * colSize > col.length ? -1
							: srgb(col[v * colSize] * factor[0], col[v * colSize + 1] * factor[1],
									col[v * colSize + 2] * factor[2]));
				}
				// mat is null for primitives without a material.
				mats.add(mat);
			}
		}
	}

	/**
	 * The specular-glossiness extension is remapped under the metallic-roughness names, so callers
	 * read one shape. When neither is present, an empty object makes every default apply.
	 */
	private JsonObject pbr(int index) { // métal-rugosité ou diffus-brillance
		JsonObject m = array(root, "materials").get(index).getAsJsonObject();
		JsonObject ext = m.getAsJsonObject("extensions");
		if (ext != null && ext.has("KHR_materials_pbrSpecularGlossiness")) {
			JsonObject sg = ext.getAsJsonObject("KHR_materials_pbrSpecularGlossiness");
			JsonObject out = new JsonObject();
			if (sg.has("diffuseFactor"))
				out.add("baseColorFactor", sg.get("diffuseFactor"));
			if (sg.has("diffuseTexture"))
				out.add("baseColorTexture", sg.get("diffuseTexture"));
			return out;
		}
		JsonObject p = m.getAsJsonObject("pbrMetallicRoughness");
		return p != null ? p : new JsonObject();
	}

	private double[] baseFactor(int index) {
		return vec(pbr(index), "baseColorFactor", 1, 1, 1, 1);
	}

	/**
	 * A texture that cannot be loaded for any reason leaves the material with only its flat base
	 * colour. The result is cached, so the texture is decoded once per material.
	 */
	private Material material(int index) {
		Material cached = materials.get(index);
		if (cached != null)
			return cached;
		JsonObject p = pbr(index);
		double[] f = baseFactor(index);
		Texture tex = null;
		if (p.has("baseColorTexture"))
			try {
				tex = texture(p.getAsJsonObject("baseColorTexture").get("index").getAsInt(), f);
			} catch (IOException | RuntimeException e) {
				tex = null;
			}
		Material m = new Material(srgb(f[0], f[1], f[2]), tex);
		materials.put(index, m);
		return m;
	}

	private @Nullable Texture texture(int index, double[] f) throws IOException {
		// containsKey is used because a null result is cached too. Only untinted textures are cached.
		boolean plain = f[0] == 1 && f[1] == 1 && f[2] == 1;
		if (plain && textures.containsKey(index))
			return textures.get(index);
		JsonObject t = array(root, "textures").get(index).getAsJsonObject();
		int source = t.has("source") ? t.get("source").getAsInt() : -1;
		JsonObject ext = t.getAsJsonObject("extensions");
		// When the WebP extension is present, its source replaces the core image source.
		if (ext != null && ext.has("EXT_texture_webp"))
			source = ext.getAsJsonObject("EXT_texture_webp").get("source").getAsInt();
		Texture out = null;
		if (source >= 0) {
			BufferedImage img = image(array(root, "images").get(source).getAsJsonObject());
			if (img != null) {
				int w = img.getWidth(), h = img.getHeight();
				int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
				// A tinted texture has each pixel decoded to linear, multiplied by the factor and
				// re-encoded, with alpha kept. For example, red 255 with factor 0.5 gives linear
				// 0.5, which encodes back to 188.
				if (!plain)
					for (int i = 0; i < argb.length; i++) {
						int c = argb[i];
						int rgb = srgb(linear(c >> 16 & 0xff) * f[0], linear(c >> 8 & 0xff) * f[1], linear(c & 0xff) * f[2]);
						argb[i] = c & 0xff000000 | rgb;
					}
				out = new Texture(w, h, argb);
			}
		}
		if (plain)
			textures.put(index, out);
		return out;
	}

	/**
	 * Image bytes come from a buffer view or a URI; with neither, there is no image.
	 */
	private @Nullable BufferedImage image(JsonObject img) throws IOException {
		byte[] data;
		if (img.has("bufferView")) {
			ByteBuffer v = view(img.get("bufferView").getAsInt());
			data = new byte[v.remaining()];
			v.get(data);
		} else if (img.has("uri"))
			data = uri(img.get("uri").getAsString());
		else
			return null;
		// Bytes shaped like a RIFF WebP header go to WebpDecoder, which fills size with width then
		// height. Other formats go to ImageIO, which returns null when no reader recognises them.
		if (data.length >= 12 && data[0] == 'R' && data[8] == 'W' && data[9] == 'E') {
			int[] size = new int[2];
			int[] argb = WebpDecoder.decode(data, size);
			BufferedImage out = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
			out.setRGB(0, 0, size[0], size[1], argb, 0, size[0]);
			return out;
		}
		return ImageIO.read(new ByteArrayInputStream(data)); // png, jpeg, bmp, gif
	}

	// accesseurs et tampons -----------------------------------------------

	private float[] accessor(int index) throws IOException {
		// The result always holds count × component-count floats, ordered element by element.
		JsonObject a = array(root, "accessors").get(index).getAsJsonObject();
		int count = a.get("count").getAsInt();
		int comps = switch (a.get("type").getAsString()) {
			case "SCALAR" -> 1;
			case "VEC2" -> 2;
			case "VEC3" -> 3;
			case "VEC4", "MAT2" -> 4;
			case "MAT3" -> 9;
			default -> 16;
		};
		int type = a.get("componentType").getAsInt();
		boolean norm = a.has("normalized") && a.get("normalized").getAsBoolean();
		float[] out = new float[count * comps];
		if (!a.has("bufferView"))
			return out; // accesseur creux : lecture à zéro
		int viewIndex = a.get("bufferView").getAsInt();
		ByteBuffer v = view(viewIndex);
		JsonObject view = array(root, "bufferViews").get(viewIndex).getAsJsonObject();
		int size = switch (type) {
			case 5120, 5121 -> 1;
			case 5122, 5123 -> 2;
			default -> 4;
		};
		// Without byteStride, elements are tightly packed; a float VEC3, for example, has a stride
		// of 12.
		int stride = view.has("byteStride") ? view.get("byteStride").getAsInt() : size * comps;
		int base = a.has("byteOffset") ? a.get("byteOffset").getAsInt() : 0;
		for (int elem = 0; elem < count; elem++)
			for (int c = 0; c < comps; c++) {
				// Byte position of one component: with base 0, stride 12 and size 4, element 2,
				// component 1 sits at 28.
				int p = base + elem * stride + c * size;
				if (p + size > v.limit())
					throw new IOException("glTF : accesseur hors du tampon");
				out[elem * comps + c] = switch (type) { // enums glTF = identiques à GL
					// Normalised signed values are clamped so that both -128/127 and -127/127 map
					// to -1.
					case 5120 -> norm ? Math.max(v.get(p) / 127f, -1) : v.get(p);
					case 5121 -> norm ? (v.get(p) & 0xff) / 255f : v.get(p) & 0xff;
					case 5122 -> norm ? Math.max(v.getShort(p) / 32767f, -1) : v.getShort(p);
					case 5123 -> norm ? (v.getShort(p) & 0xffff) / 65535f : v.getShort(p) & 0xffff;
					// The int is widened to an unsigned long so values of 2^31 and above stay
					// positive.
					case 5125 -> (float) (v.getInt(p) & 0xffffffffL);
					default -> v.getFloat(p); // 5126
				};
			}
		return out;
	}

	private ByteBuffer view(int index) throws IOException {
		JsonObject v = array(root, "bufferViews").get(index).getAsJsonObject();
		ByteBuffer buf = buffer(v.get("buffer").getAsInt());
		int off = v.has("byteOffset") ? v.get("byteOffset").getAsInt() : 0;
		int len = v.get("byteLength").getAsInt();
		if (off < 0 || off + len > buf.limit())
			throw new IOException("glTF : vue hors du tampon");
		// duplicate leaves the cached buffer's position untouched, and slice makes offset 0 of the
		// returned view equal byteOffset of the buffer.
		return buf.duplicate().position(off).limit(off + len).slice().order(ByteOrder.LITTLE_ENDIAN);
	}

	private ByteBuffer buffer(int index) throws IOException {
		ByteBuffer cached = buffers.get(index);
		if (cached != null)
			return cached;
		JsonObject b = array(root, "buffers").get(index).getAsJsonObject();
		ByteBuffer out;
		// A buffer with a uri is read from disk or a data URI; a buffer without one is the GLB
		// binary chunk.
		if (b.has("uri"))
			out = ByteBuffer.wrap(uri(b.get("uri").getAsString())).order(ByteOrder.LITTLE_ENDIAN);
		else if (bin != null)
			out = bin;
		else
			throw new IOException("glTF : tampon introuvable");
		buffers.put(index, out);
		return out;
	}

	private byte[] uri(String uri) throws IOException {
		if (uri.startsWith("data:")) {
			int comma = uri.indexOf(',');
			// Only base64 data URIs are accepted.
			if (comma >= 0 && uri.substring(0, comma).endsWith(";base64"))
				return Base64.getDecoder().decode(uri.substring(comma + 1));
			throw new IOException("glTF : URI de données non prise en charge");
		}
		// A literal '+' is escaped first so URLDecoder keeps it instead of turning it into a
		// space. After normalising, the path must stay under dir, so "../x.bin" is refused.
		Path p = dir.resolve(URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8)).normalize();
		if (!p.startsWith(dir.normalize()))
			throw new IOException("glTF : fichier hors du dossier du modèle");
		if (!Files.isRegularFile(p))
			throw new IOException("glTF : fichier introuvable (" + uri + ")");
		return Files.readAllBytes(p);
	}

	private static JsonArray array(JsonObject o, String key) {
		JsonElement e = o.get(key);
		// A missing or non-array value reads as an empty array, so loops over optional glTF lists
		// simply run zero times.
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	private static double linear(int c) {
		double v = c / 255.0;
		// Standard sRGB decoding of an 8-bit channel into the 0 to 1 linear range.
		return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
	}

	private static int srgb(double r, double g, double b) {
		return enc(r) << 16 | enc(g) << 8 | enc(b);
	}

	private static int enc(double v) {
		// Clamps to 0 to 1 and then applies the sRGB encoding curve, so 0.5 becomes 0.7354, times
		// 255 rounds to 188.
		v = Math.clamp(v, 0, 1);
		double s = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
		return (int) Math.round(s * 255);
	}

	/**
	 * Growable float list starting at 1024 slots and doubling when full; trimmed copies out
	 * exactly size values.
	 */
	private static final class Floats {
		float[] data = new float[1024];
		int size;

		void add(float v) {
			if (size == data.length)
				data = Arrays.copyOf(data, size * 2);
			data[size++] = v;
		}

		float[] trimmed() {
			return Arrays.copyOf(data, size);
		}
	}
}
