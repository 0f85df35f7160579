/*
 * Turns a triangle model into a grid of block states sized by the requested height. The
 * constructor orients the positions, scales them so each axis starts at 0, sizes the grid and
 * checks its limits. convert then runs four passes over that shared grid: an edge-parity
 * watertightness test per connected part, surface rasterisation with colour sums, vertical ray
 * casts for the interior and for 4×4×4 sub-cell shape masks, and a final pass that picks a block
 * per filled voxel. Every per-voxel array is indexed by index(x,y,z), and the colour and variant
 * lookups are cached for the whole run.
 */
package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.context.BlockColors;

import java.util.BitSet;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.data.BlockFamilies;
import net.minecraft.data.BlockFamily;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Voxelise un modèle OBJ : surface, intérieur optionnel des parties étanches, formes
 * (dalles, escaliers, murs) et matière (couleurs du modèle, autoshade ou matériau unique).
 */
final class ObjVoxelizer {

	/**
	 * The constructor throws when sx*sy*sz exceeds this count or when a horizontal side exceeds
	 * SIDE_MAX; the height is bounded only through the volume.
	 */
	static final int VOLUME_MAX = 16_000_000;
	static final int SIDE_MAX = 2048;
	// décalage des rayons verticaux : un sommet sur le rayon compterait sinon deux fois
	private static final double RAY_DX = 0.000137;
	/**
	 * cast adds both offsets to every ray, so a ray meant for x+0.5 actually tests x+0.500137.
	 */
	private static final double RAY_DZ = 0.000071;

	/**
	 * height becomes the grid height sy. A positive sizeX or sizeZ fixes that side, and zero
	 * derives it from the model's proportions. palette serves COLORS, shades serves AUTOSHADE (run
	 * requires at least two), and sun is the light direction used for shading.
	 */
	record Settings(int height, boolean zUp, boolean fill, boolean shapes, ObjImport.Source source,
			Block material, List<BlockColors.Entry> palette, List<BlockState> shades, Vec3 sun,
			Orientation orientation, int sizeX, int sizeZ) {}

	/** Orientation appliquée avant tout : axe verticalisé puis roulis (Z), tangage (X) et lacet (Y), en degrés. */
	record Orientation(boolean zUp, int yaw, int pitch, int roll) {

		/**
		 * Returns a transformed copy of flat xyz triples. The z-up swap maps (x,y,z) to (x,z,-y),
		 * so (0,0,1) becomes (0,1,0); roll, pitch and yaw then follow in that order.
		 */
		float[] apply(float[] pos) {
			float[] out = pos.clone();
			double cy = Math.cos(Math.toRadians(yaw)), sy = Math.sin(Math.toRadians(yaw));
			double cp = Math.cos(Math.toRadians(pitch)), sp = Math.sin(Math.toRadians(pitch));
			double cr = Math.cos(Math.toRadians(roll)), sr = Math.sin(Math.toRadians(roll));
			// With all three angles at zero the rotation block is skipped, so coordinates only
			// pass through the swap.
			boolean rotate = yaw != 0 || pitch != 0 || roll != 0;
			for (int i = 0; i < out.length; i += 3) {
				double x = out[i], y = out[i + 1], z = out[i + 2];
				if (zUp) {
					double t = y;
					y = z;
					z = -t;
				}
				if (rotate) {
					// Roll turns within the XY plane, then pitch turns the result within the YZ
					// plane.
					double x1 = x * cr - y * sr, y1 = x * sr + y * cr;
					double y2 = y1 * cp - z * sp, z2 = y1 * sp + z * cp;
					// Yaw turns within the XZ plane, and y keeps the value reached after pitch.
					x = x1 * cy + z2 * sy;
					z = -x1 * sy + z2 * cy;
					y = y2;
				}
				out[i] = (float) x;
				out[i + 1] = (float) y;
				out[i + 2] = (float) z;
			}
			return out;
		}

		/**
		 * Returns the spans along x, y and z after orientation, with no translation or scaling
		 * applied.
		 */
		float[] extents(float[] pos) {
			float[] o = apply(pos);
			float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
			float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
			for (int i = 0; i < o.length; i += 3) {
				for (int a = 0; a < 3; a++) {
					min[a] = Math.min(min[a], o[i + a]);
					max[a] = Math.max(max[a], o[i + a]);
				}
			}
			return new float[] { max[0] - min[0], max[1] - min[1], max[2] - min[2] };
		}
	}

	/**
	 * states holds null for empty cells; blocks counts the non-null entries, and open is true when
	 * any connected part failed the parity test.
	 */
	record Result(Vec3i size, BlockState[] states, int blocks, boolean open) {}

	private static final List<Direction> HORIZONTAL = List.of(
			Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
	/**
	 * Cached once, because an enum's values() builds a new array on each call.
	 */
	private static final Direction[] DIRECTIONS = Direction.values();

	// masques sur la grille 4×4×4 de sous-cellules (bit = y·16 + x·4 + z) : moitiés
	// basse/haute, moitiés par face et cœur central
	private static final long BOTTOM = 0xFFFFFFFFL;
	/**
	 * TOP covers sub-layers j = 2 and 3, the upper 32 bits; BOTTOM covers j = 0 and 1.
	 */
	private static final long TOP = 0xFFFFFFFF00000000L;
	private static final Map<Direction, Long> SIDE = new EnumMap<>(Direction.class);
	private static final long CENTER;

	static {
		// k is the z sub-index and i the x sub-index, so NORTH is the low-z half and WEST the
		// low-x half. CENTER holds the 2×2 middle column through all four layers, 16 bits.
		long n = 0, s = 0, w = 0, e = 0, c = 0;
		for (int j = 0; j < 4; j++) {
			for (int i = 0; i < 4; i++) {
				for (int k = 0; k < 4; k++) {
					long bit = 1L << ((j * 4 + i) * 4 + k);
					if (k < 2) {
						n |= bit;
					} else {
						s |= bit;
					}
					if (i < 2) {
						w |= bit;
					} else {
						e |= bit;
					}
					if ((i == 1 || i == 2) && (k == 1 || k == 2)) {
						c |= bit;
					}
				}
			}
		}
		SIDE.put(Direction.NORTH, n);
		SIDE.put(Direction.SOUTH, s);
		SIDE.put(Direction.WEST, w);
		SIDE.put(Direction.EAST, e);
		CENTER = c;
	}

	private final ObjModel model;
	private final Settings settings;
	/**
	 * Oriented and scaled positions, nine floats per triangle; after the constructor each axis
	 * runs from 0 up to about its grid side.
	 */
	private final float[] p;
	private final int n;
	private final int sx;
	private final int sy;
	private final int sz;
	private final Map<Block, BlockColors.Entry> entries = new HashMap<>();
	private final Set<Block> paletteBlocks = new HashSet<>();
	/**
	 * Maps an rgb value with its two low bits per channel masked off to the nearest palette block.
	 */
	private final Map<Integer, Block> matched = new HashMap<>();
	/**
	 * Per variant, maps a base block to its shaped block; null is stored too when none was found.
	 */
	private final Map<BlockFamily.Variant, Map<Block, Block>> variants = new EnumMap<>(BlockFamily.Variant.class);

	private ObjVoxelizer(ObjModel model, Settings settings) {
		this.model = model;
		this.settings = settings;
		n = model.triangles;
		p = settings.orientation.apply(model.pos);
		float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
		float[] max = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
		for (int i = 0; i < p.length; i += 3) {
			for (int a = 0; a < 3; a++) {
				min[a] = Math.min(min[a], p[i + a]);
				max[a] = Math.max(max[a], p[i + a]);
			}
		}
		// un modèle plat (aucune hauteur) n'a pas d'échelle verticale
		double extY = max[1] - min[1];
		// The negated test also rejects NaN spans and an empty position array, whose float span
		// comes out as negative infinity.
		if (!(extY > 1e-9)) {
			throw new IllegalArgumentException("Modèle plat (hauteur nulle) : essayez l'axe vertical Z.");
		}
		double extX = max[0] - min[0], extZ = max[2] - min[2];
		// Cells per model unit along y; for example a span of 2.0 with a height of 64 gives 32.
		double scaleY = settings.height / extY;
		// une dimension explicite étire son axe seul ; sinon l'axe suit l'échelle de la hauteur
		double[] scale = {
				settings.sizeX > 0 && extX > 1e-9 ? settings.sizeX / extX : scaleY,
				scaleY,
				settings.sizeZ > 0 && extZ > 1e-9 ? settings.sizeZ / extZ : scaleY };
		// Each axis is shifted to start at 0 before scaling, so y ends exactly at settings.height.
		for (int i = 0; i < p.length; i += 3) {
			for (int a = 0; a < 3; a++) {
				p[i + a] = (float) ((p[i + a] - min[a]) * scale[a]);
			}
		}
		// Derived sides keep the model's proportions: a span of 1.0 beside a height span of 2.0 at
		// height 64 gives side(1,2,64) = 32.
		sx = settings.sizeX > 0 ? settings.sizeX : side(extX, extY, settings.height);
		sy = settings.height;
		sz = settings.sizeZ > 0 ? settings.sizeZ : side(extZ, extY, settings.height);
		// The product is computed in long so three large sides cannot overflow int before the
		// comparison.
		if (sx > SIDE_MAX || sz > SIDE_MAX || (long) sx * sy * sz > VOLUME_MAX) {
			throw new IllegalArgumentException(
					"Trop grand (" + sx + "×" + sy + "×" + sz + ") : réduisez la taille.");
		}
		// entries covers every known block so variant can find colours of bases outside the
		// palette; paletteBlocks lets variant prefer palette families.
		for (BlockColors.Entry e : BlockColors.all()) {
			entries.put(e.block(), e);
		}
		for (BlockColors.Entry e : settings.palette) {
			paletteBlocks.add(e.block());
		}
	}

	static int side(double ext, double extY, int height) {
		// The 1e-4 margin absorbs float noise, so 32.00001 gives ceil(31.99991) = 32 instead of
		// 33. A span of zero still yields one cell.
		return Math.max(1, (int) Math.ceil(ext * height / extY - 1e-4));
	}

	static Result run(ObjModel model, Settings settings) {
		// Settings errors are raised before construction, so they come ahead of any size error.
		if (settings.source == ObjImport.Source.COLORS && settings.palette.isEmpty()) {
			throw new IllegalArgumentException("Palette vide : cochez au moins un bloc.");
		}
		if (settings.source == ObjImport.Source.AUTOSHADE && settings.shades.size() < 2) {
			throw new IllegalArgumentException("Autoshade : au moins 2 teintes dans le groupe de Palette.");
		}
		return new ObjVoxelizer(model, settings).convert();
	}

	private int index(int x, int y, int z) {
		// x is the slowest axis and z the fastest: with sy = 10 and sz = 4, (1,2,3) maps to
		// (1·10+2)·4+3 = 51. The column number x*sz+z used by bins follows the same order.
		return (x * sy + y) * sz + z;
	}

	// ---- conversion ----

	private Result convert() {
		// 1. étanchéité : une arête portée un nombre impair de fois ⇒ partie ouverte,
		//    exclue du remplissage
		boolean[] closed = closedParts();
		// A single open part sets Result.open, even when the other parts are watertight.
		boolean anyOpen = false;
		for (boolean c : closed) {
			anyOpen |= !c;
		}

		// 2. surface exacte + couleur moyenne par voxel
		BitSet surface = new BitSet();
		BitSet open = new BitSet();
		// Present only in COLORS mode; it maps a voxel index to summed r, g and b plus a sample
		// count.
		Map<Integer, int[]> sums = settings.source == ObjImport.Source.COLORS ? new HashMap<>() : null;
		for (int t = 0; t < n; t++) {
			rasterize(t, closed[t], surface, open, sums);
		}

		// 3. intérieur et formes : rayons verticaux par colonne, sur les triangles du bac
		//    de la cellule
		int[][] bins = settings.fill || settings.shapes ? bins(closed) : null;
		// 0 marks an empty cell; any other value is a shape code from shape or FULL.
		byte[] codes = new byte[sx * sy * sz];
		// One centre ray plus sixteen sub-rays, reused for every column because cast resets them.
		RayHits center = new RayHits();
		RayHits[] sub = new RayHits[16];
		for (int i = 0; i < 16; i++) {
			sub[i] = new RayHits();
		}
		for (int x = 0; x < sx; x++) {
			for (int z = 0; z < sz; z++) {
				// When bins exist, every column has an array, empty if no triangle touches it.
				int[] tris = bins != null ? bins[x * sz + z] : null;
				if (settings.fill) {
					center.cast(tris, x + 0.5, z + 0.5);
				}
				if (settings.shapes) {
					for (int i = 0; i < 4; i++) {
						for (int k = 0; k < 4; k++) {
							sub[i * 4 + k].cast(tris, x + (i + 0.5) / 4.0, z + (k + 0.5) / 4.0);
						}
					}
				}
				// y must increase, because inside only walks forward. Within one cell the four
				// sub-layer heights also increase, so every sub-ray sees rising heights.
				for (int y = 0; y < sy; y++) {
					int idx = index(x, y, z);
					boolean surf = surface.get(idx);
					// Interior is judged at the cell centre height, using the winding rule along
					// the centre ray.
					boolean inside = settings.fill && center.inside(y + 0.5);
					if (surf || inside) {
						// Only surface voxels get a shape; interior voxels, and everything when
						// shapes is off, stay full blocks.
						if (settings.shapes && surf) {
							long mask = 0;
							for (int j = 0; j < 4; j++) {
								// The four sub-layer heights are y+0.125, y+0.375, y+0.625 and
								// y+0.875.
								double h = y + (j + 0.5) / 4.0;
								for (int s = 0; s < 16; s++) {
									if (sub[s].inside(h)) {
										mask |= 1L << (j * 16L + s);
									}
								}
							}
							// Open-part triangles are kept out of the bins, so their rays see
							// nothing and the mask is 0; the open bit makes shape return FULL for
							// such voxels instead of dropping them.
							codes[idx] = shape(mask, open.get(idx));
						} else {
							codes[idx] = FULL;
						}
					}
				}
			}
		}

		// 4. matière de chaque voxel plein
		BlockState[] out = new BlockState[codes.length];
		int blocks = 0;
		// Reused per column; after columnColors, -1 means the column has no colour at all.
		int[] columnRgb = new int[sy];
		Vec3 sun = settings.sun;
		for (int x = 0; x < sx; x++) {
			for (int z = 0; z < sz; z++) {
				if (sums != null) {
					columnColors(sums, x, z, columnRgb);
				}
				for (int y = 0; y < sy; y++) {
					int idx = index(x, y, z);
					byte code = codes[idx];
					if (code == 0) {
						continue;
					}
					BlockState base = switch (settings.source) {
						// A negative colour, meaning no colour anywhere in the column, falls back
						// to settings.material.
						case COLORS -> (columnRgb[y] >= 0 ? match(columnRgb[y]) : settings.material)
								.defaultBlockState();
						// Shading reads neighbouring codes and casts shadows through them, so it
						// needs the finished codes array from step 3.
						case AUTOSHADE -> shade(codes, x, y, z, sun);
						case MATERIAL -> settings.material.defaultBlockState();
					};
					out[idx] = state(code, base);
					blocks++;
				}
			}
		}
		return new Result(new Vec3i(sx, sy, sz), out, blocks, anyOpen);
	}

	/**
	 * Visits every cell in the triangle's clamped bounding box and keeps those passing the overlap
	 * test. In COLORS mode it samples the colour at the triangle point nearest the cell centre, so
	 * a voxel touched by several triangles averages all their samples.
	 */
	private void rasterize(int t, boolean closed, BitSet surface, BitSet open,
			@Nullable Map<Integer, int[]> sums) {
		int o = t * 9;
		int x0 = cell(Math.min(p[o], Math.min(p[o + 3], p[o + 6])), sx);
		int x1 = cell(Math.max(p[o], Math.max(p[o + 3], p[o + 6])), sx);
		int y0 = cell(Math.min(p[o + 1], Math.min(p[o + 4], p[o + 7])), sy);
		int y1 = cell(Math.max(p[o + 1], Math.max(p[o + 4], p[o + 7])), sy);
		int z0 = cell(Math.min(p[o + 2], Math.min(p[o + 5], p[o + 8])), sz);
		int z1 = cell(Math.max(p[o + 2], Math.max(p[o + 5], p[o + 8])), sz);
		double[] bary = new double[3];
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				for (int z = z0; z <= z1; z++) {
					if (!overlaps(x + 0.5, y + 0.5, z + 0.5, o)) {
						continue;
					}
					int idx = index(x, y, z);
					surface.set(idx);
					if (!closed) {
						open.set(idx);
					}
					if (sums != null) {
						closest(x + 0.5, y + 0.5, z + 0.5, o, bary);
						int rgb = color(t, bary);
						if (rgb >= 0) {
							int[] s = sums.computeIfAbsent(idx, k -> new int[4]);
							s[0] += rgb >> 16 & 0xFF;
							s[1] += rgb >> 8 & 0xFF;
							s[2] += rgb & 0xFF;
							s[3]++;
						}
					}
				}
			}
		}
	}

	private static int cell(float v, int size) {
		// Clamping puts a coordinate equal to the side, such as the top at y = height, into the
		// last cell, and puts negative noise into cell 0.
		return Math.clamp((int) Math.floor(v), 0, size - 1);
	}

	/** Chevauchement triangle/cube (test des axes séparateurs d'Akenine-Möller), demi-côté
	 *  élargi de 1e-5. */
	private boolean overlaps(double cx, double cy, double cz, int o) {
		// Coordinates are made relative to the cell centre. Tests run in order: the three box
		// axes, then the triangle's plane, then the nine edge cross-product axes. The first
		// separating axis returns false.
		double h = 0.50001;
		double ax = p[o] - cx, ay = p[o + 1] - cy, az = p[o + 2] - cz;
		double bx = p[o + 3] - cx, by = p[o + 4] - cy, bz = p[o + 5] - cz;
		double qx = p[o + 6] - cx, qy = p[o + 7] - cy, qz = p[o + 8] - cz;
		if (Math.min(ax, Math.min(bx, qx)) > h || Math.max(ax, Math.max(bx, qx)) < -h) {
			return false;
		}
		if (Math.min(ay, Math.min(by, qy)) > h || Math.max(ay, Math.max(by, qy)) < -h) {
			return false;
		}
		if (Math.min(az, Math.min(bz, qz)) > h || Math.max(az, Math.max(bz, qz)) < -h) {
			return false;
		}
		double[][] edges = { { bx - ax, by - ay, bz - az }, { qx - bx, qy - by, qz - bz },
				{ ax - qx, ay - qy, az - qz } };
		double[] e0 = edges[0], e1 = edges[1];
		double nx = e0[1] * e1[2] - e0[2] * e1[1];
		double ny = e0[2] * e1[0] - e0[0] * e1[2];
		double nz = e0[0] * e1[1] - e0[1] * e1[0];
		// The plane distance is compared with the box radius projected on the normal; a degenerate
		// triangle has a zero normal and passes this test.
		if (Math.abs(nx * ax + ny * ay + nz * az) > h * (Math.abs(nx) + Math.abs(ny) + Math.abs(nz))) {
			return false;
		}
		for (double[] e : edges) {
			// axes = (0,-ez,ey), (ez,0,-ex), (-ey,ex,0)
			if (separated(0, -e[2], e[1], ax, ay, az, bx, by, bz, qx, qy, qz, h)) {
				return false;
			}
			if (separated(e[2], 0, -e[0], ax, ay, az, bx, by, bz, qx, qy, qz, h)) {
				return false;
			}
			if (separated(-e[1], e[0], 0, ax, ay, az, bx, by, bz, qx, qy, qz, h)) {
				return false;
			}
		}
		return true;
	}

	private static boolean separated(double ux, double uy, double uz, double ax, double ay, double az,
			double bx, double by, double bz, double qx, double qy, double qz, double h) {
		// Projects the three vertices on axis u and reports separation when their interval lies
		// wholly beyond ±r. A zero axis gives r = 0 and all projections 0, so it never separates.
		double pa = ux * ax + uy * ay + uz * az;
		double pb = ux * bx + uy * by + uz * bz;
		double pq = ux * qx + uy * qy + uz * qz;
		double r = h * (Math.abs(ux) + Math.abs(uy) + Math.abs(uz));
		return Math.min(pa, Math.min(pb, pq)) > r || Math.max(pa, Math.max(pb, pq)) < -r;
	}

	/** Point du triangle le plus près du centre du voxel (Ericson), en coordonnées barycentriques. */
	private void closest(double px, double py, double pz, int o, double[] bary) {
		// Tests the Voronoi regions in order: vertex A, vertex B, edge AB, vertex C, edge AC, edge
		// BC, then the interior. bary receives the weights of A, B and C, which sum to 1.
		double ax = p[o], ay = p[o + 1], az = p[o + 2];
		double abx = p[o + 3] - ax, aby = p[o + 4] - ay, abz = p[o + 5] - az;
		double acx = p[o + 6] - ax, acy = p[o + 7] - ay, acz = p[o + 8] - az;
		double apx = px - ax, apy = py - ay, apz = pz - az;
		double d1 = abx * apx + aby * apy + abz * apz, d2 = acx * apx + acy * apy + acz * apz;
		if (d1 <= 0 && d2 <= 0) {
			set(bary, 1, 0, 0);
			return;
		}
		double bpx = px - p[o + 3], bpy = py - p[o + 4], bpz = pz - p[o + 5];
		double d3 = abx * bpx + aby * bpy + abz * bpz, d4 = acx * bpx + acy * bpy + acz * bpz;
		if (d3 >= 0 && d4 <= d3) {
			set(bary, 0, 1, 0);
			return;
		}
		double vc = d1 * d4 - d3 * d2;
		if (vc <= 0 && d1 >= 0 && d3 <= 0) {
			double v = d1 / (d1 - d3);
			set(bary, 1 - v, v, 0);
			return;
		}
		double cpx = px - p[o + 6], cpy = py - p[o + 7], cpz = pz - p[o + 8];
		double d5 = abx * cpx + aby * cpy + abz * cpz, d6 = acx * cpx + acy * cpy + acz * cpz;
		if (d6 >= 0 && d5 <= d6) {
			set(bary, 0, 0, 1);
			return;
		}
		double vb = d5 * d2 - d1 * d6;
		if (vb <= 0 && d2 >= 0 && d6 <= 0) {
			double w = d2 / (d2 - d6);
			set(bary, 1 - w, 0, w);
			return;
		}
		double va = d3 * d6 - d5 * d4;
		if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
			double w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
			set(bary, 0, 1 - w, w);
			return;
		}
		// Interior case: the weights are the normalised sub-areas, with v = vb/(va+vb+vc) and w =
		// vc/(va+vb+vc).
		double denom = 1 / (va + vb + vc);
		double v = vb * denom, w = vc * denom;
		set(bary, 1 - v - w, v, w);
	}

	private static void set(double[] b, double u, double v, double w) {
		b[0] = u;
		b[1] = v;
		b[2] = w;
	}

	/** Couleur d'un triangle au point barycentrique : texture (UV requis), sinon couleurs de
	 *  sommet, sinon celle du matériau (-1 sans matériau). */
	private int color(int t, double[] b) {
		ObjModel.Material mat = model.material[t];
		// uv stores six floats per triangle; a NaN first u marks a triangle without UVs.
		int u = t * 6;
		if (mat != null && mat.texture() != null && !Float.isNaN(model.uv[u])) {
			float tu = (float) (b[0] * model.uv[u] + b[1] * model.uv[u + 2] + b[2] * model.uv[u + 4]);
			float tv = (float) (b[0] * model.uv[u + 1] + b[1] * model.uv[u + 3] + b[2] * model.uv[u + 5]);
			return mat.texture().sample(tu, tv);
		}
		int c = t * 3;
		int c0 = model.vertexRgb[c], c1 = model.vertexRgb[c + 1], c2 = model.vertexRgb[c + 2];
		// All three vertex colours must be present (non-negative). For example, red and blue
		// corners with weights (0.5, 0.5, 0) give 0x7F007F.
		if (c0 >= 0 && c1 >= 0 && c2 >= 0) {
			int r = (int) (b[0] * (c0 >> 16 & 0xFF) + b[1] * (c1 >> 16 & 0xFF) + b[2] * (c2 >> 16 & 0xFF));
			int g = (int) (b[0] * (c0 >> 8 & 0xFF) + b[1] * (c1 >> 8 & 0xFF) + b[2] * (c2 >> 8 & 0xFF));
			int bl = (int) (b[0] * (c0 & 0xFF) + b[1] * (c1 & 0xFF) + b[2] * (c2 & 0xFF));
			// Clamping guards against weights slightly outside [0,1] from float error.
			return (Math.clamp(r, 0, 255) << 16) | (Math.clamp(g, 0, 255) << 8) | Math.clamp(bl, 0, 255);
		}
		return mat != null ? mat.rgb() : -1;
	}

	/** Couleurs d'une colonne : chaque voxel prend la dernière couleur moyenne vue en dessous. */
	private void columnColors(Map<Integer, int[]> sums, int x, int z, int[] rgb) {
		int last = -1;
		for (int y = 0; y < sy; y++) {
			int[] s = sums.get(index(x, y, z));
			if (s != null && s[3] > 0) {
				// Each channel is averaged with integer division.
				last = ((s[0] / s[3]) << 16) | ((s[1] / s[3]) << 8) | (s[2] / s[3]);
			}
			// Cells without samples, often interior ones, inherit the last colour below. For
			// example, with samples red at y = 3 and blue at y = 6 and sy = 8, cells 3 to 5 are
			// red and 6 to 7 blue.
			rgb[y] = last;
		}
		// avant le premier voxel : la couleur du premier
		int first = 0;
		while (first < sy && rgb[first] < 0) {
			first++;
		}
		// Cells 0 to 2 of that example also become red. When no cell has a colour, every entry
		// stays -1.
		if (first < sy) {
			java.util.Arrays.fill(rgb, 0, first, rgb[first]);
		}
	}

	// ---- étanchéité : parité des arêtes partagées, par composante connexe ----

	private boolean[] closedParts() {
		// Welds vertices by quantised position, links each triangle's vertices with union-find and
		// counts every undirected edge. An edge used an odd number of times marks its whole
		// component open, and a triangle is closed when its component has no such edge. For
		// example, each edge of a closed cube appears twice, while the border edges of a lone quad
		// appear once.
		float[] min = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
		// The 1e-9 floor keeps q finite when every vertex coincides.
		float ext = 1e-9f;
		for (int i = 0; i < p.length; i += 3) {
			for (int a = 0; a < 3; a++) {
				min[a] = Math.min(min[a], p[i + a]);
			}
		}
		for (int i = 0; i < p.length; i += 3) {
			for (int a = 0; a < 3; a++) {
				ext = Math.max(ext, p[i + a] - min[a]);
			}
		}
		// Maps [0, ext] onto [0, 2^20-1], so each coordinate fits in 21 bits and three of them
		// pack into 63 bits. Vertices closer than about ext/2^20 merge into one.
		double q = ((1 << 20) - 1.0) / ext;
		Map<Long, Integer> ids = new HashMap<>();
		int[] vid = new int[n * 3];
		for (int v = 0; v < n * 3; v++) {
			long key = 0;
			for (int a = 0; a < 3; a++) {
				key = (key << 21) | Math.round((p[v * 3 + a] - min[a]) * q);
			}
			// Ids are handed out in order of first appearance, starting at 0.
			vid[v] = ids.computeIfAbsent(key, k -> ids.size());
		}
		int[] parent = new int[ids.size()];
		for (int i = 0; i < parent.length; i++) {
			parent[i] = i;
		}
		long[] edges = new long[n * 3];
		int count = 0;
		for (int t = 0; t < n; t++) {
			for (int e = 0; e < 3; e++) {
				int a = vid[t * 3 + e], b = vid[t * 3 + (e + 1) % 3];
				union(parent, a, b);
				// An edge whose two ends welded together is left out of the parity count.
				if (a != b) {
					// The smaller id goes in the high half, so A→B and B→A produce the same key
					// and sorting brings them together.
					edges[count++] = ((long) Math.min(a, b) << 32) | Math.max(a, b);
				}
			}
		}
		java.util.Arrays.sort(edges, 0, count);
		boolean[] openRoot = new boolean[parent.length];
		for (int i = 0; i < count; ) {
			int j = i;
			while (j < count && edges[j] == edges[i]) {
				j++;
			}
			if ((j - i) % 2 != 0) {
				// Either endpoint leads to the same root, since the triangle loop has already
				// joined them.
				openRoot[find(parent, (int) (edges[i] >>> 32))] = true;
			}
			i = j;
		}
		boolean[] closed = new boolean[n];
		for (int t = 0; t < n; t++) {
			// The first vertex's root is enough, since all three vertices were joined.
			closed[t] = !openRoot[find(parent, vid[t * 3])];
		}
		return closed;
	}

	private static int find(int[] parent, int i) {
		// Path halving: each step points a node at its grandparent, shortening later searches.
		while (parent[i] != i) {
			parent[i] = parent[parent[i]];
			i = parent[i];
		}
		return i;
	}

	private static void union(int[] parent, int a, int b) {
		int ra = find(parent, a), rb = find(parent, b);
		if (ra != rb) {
			// No rank is kept; ra is simply attached under rb.
			parent[ra] = rb;
		}
	}

	/** Bac des triangles étanches par colonne (passe de comptage puis de remplissage). */
	private int[][] bins(boolean[] closed) {
		// Pass 0 only counts the triangles per column. Pass 1 allocates exact-size arrays, resets
		// the counts and reuses them as write cursors. Only watertight triangles are binned, once
		// per column inside their xz bounding box.
		int[] counts = new int[sx * sz];
		for (int pass = 0; pass < 2; pass++) {
			int[][] bins = null;
			if (pass == 1) {
				bins = new int[sx * sz][];
				for (int i = 0; i < counts.length; i++) {
					bins[i] = new int[counts[i]];
				}
				java.util.Arrays.fill(counts, 0);
			}
			for (int t = 0; t < n; t++) {
				if (!closed[t]) {
					continue;
				}
				int o = t * 9;
				int x0 = cell(Math.min(p[o], Math.min(p[o + 3], p[o + 6])), sx);
				int x1 = cell(Math.max(p[o], Math.max(p[o + 3], p[o + 6])), sx);
				int z0 = cell(Math.min(p[o + 2], Math.min(p[o + 5], p[o + 8])), sz);
				int z1 = cell(Math.max(p[o + 2], Math.max(p[o + 5], p[o + 8])), sz);
				for (int x = x0; x <= x1; x++) {
					for (int z = z0; z <= z1; z++) {
						int c = x * sz + z;
						if (bins != null) {
							bins[c][counts[c]] = t;
						}
						counts[c]++;
					}
				}
			}
			if (bins != null) {
				return bins;
			}
		}
		throw new IllegalStateException();
	}

	// ---- intérieur : rayons verticaux dans un tableau réutilisé ----

	private final class RayHits {

		private double[] ys = new double[16];
		private int[] signs = new int[16];
		private int size;
		private int cursor;
		/**
		 * Sum of the signs of every crossing below the cursor.
		 */
		private int winding;

		/** Intersecte les triangles candidats (bac de la cellule) au rayon vertical de (px,pz). */
		void cast(int @Nullable [] tris, double px, double pz) {
			size = 0;
			winding = 0;
			cursor = 0;
			if (tris == null) {
				return;
			}
			px += RAY_DX;
			pz += RAY_DZ;
			for (int t : tris) {
				int o = t * 9;
				double ax = p[o], az = p[o + 2];
				double bx = p[o + 3], bz = p[o + 5];
				double cx = p[o + 6], cz = p[o + 8];
				// Twice the signed area of the xz projection; its sign says which way the triangle
				// faces along the ray, and near-zero triangles are edge-on and skipped.
				double d = (bx - ax) * (cz - az) - (bz - az) * (cx - ax);
				if (Math.abs(d) < 1e-12) {
					continue;
				}
				// Barycentric weights of the ray point in the xz projection; the ray hits only
				// when none is negative.
				double w0 = ((bx - px) * (cz - pz) - (bz - pz) * (cx - px)) / d;
				double w1 = ((cx - px) * (az - pz) - (cz - pz) * (ax - px)) / d;
				double w2 = 1 - w0 - w1;
				if (w0 < 0 || w1 < 0 || w2 < 0) {
					continue;
				}
				// The crossing height is interpolated from the vertex heights with the same
				// weights.
				add(w0 * p[o + 1] + w1 * p[o + 4] + w2 * p[o + 7], d > 0 ? 1 : -1);
			}
		}

		private void add(double y, int sign) {
			if (size == ys.length) {
				// Both arrays double together, so their sizes stay equal.
				ys = java.util.Arrays.copyOf(ys, size * 2);
				signs = java.util.Arrays.copyOf(signs, size * 2);
			}
			int i = size++;
			// Insertion sort keeps ys ascending, which the forward cursor in inside relies on.
			while (i > 0 && ys[i - 1] > y) {
				ys[i] = ys[i - 1];
				signs[i] = signs[i - 1];
				i--;
			}
			ys[i] = y;
			signs[i] = sign;
		}

		/** Avance le long du rayon jusqu'à h : winding non nul ⇒ intérieur. h doit croître entre les appels. */
		boolean inside(double h) {
			// In a consistently oriented closed mesh, entering and leaving crossings carry
			// opposite signs, so between them the winding is ±1 and the point is inside.
			while (cursor < size && ys[cursor] < h) {
				winding += signs[cursor];
				cursor++;
			}
			return winding != 0;
		}
	}

	// ---- matière ----

	private Block match(int rgb) {
		// Masking the two low bits of each channel lets close colours share one cache entry:
		// 0x7F007F becomes 0x7C007C.
		int key = rgb & 0xFCFCFC;
		Block cached = matched.get(key);
		if (cached != null) {
			return cached;
		}
		double[] lab = BlockColors.lab(key);
		// settings.material is kept only if no palette entry gives a finite distance.
		Block best = settings.material;
		double bestD = Double.MAX_VALUE;
		for (BlockColors.Entry e : settings.palette) {
			double d = distance(e.lab(), lab);
			if (d < bestD) {
				bestD = d;
				best = e.block();
			}
		}
		matched.put(key, best);
		return best;
	}

	private static double distance(double[] a, double[] b) {
		// Squared Lab distance, enough for ranking because the square root keeps the order.
		double dl = a[0] - b[0], da = a[1] - b[1], db = a[2] - b[2];
		return dl * dl + da * da + db * db;
	}

	// ---- formes ----

	private static final byte FULL = 1;
	private static final byte SLAB_BOTTOM = 2;
	private static final byte SLAB_TOP = 3;
	/**
	 * Stair codes run from 4 to 11: the 4 is followed by 2·d plus 1 for a top half, so EAST (d =
	 * 1) top gives 7.
	 */
	private static final byte STAIRS = 4; // +2·dir (dir = index horizontal), impair ⇒ haut
	private static final byte WALL = 12;

	/** Code de forme d'après le masque 4×4×4 occupé : plein, dalle, escalier, mur ou vide. */
	private static byte shape(long m, boolean open) {
		// Ranks the 64 sub-cells in order: nearly full, slab, stair, wall, then the dominant half.
		// For example, a full bottom half plus the north quarter of the top gives bottom 32 and
		// top 16, so no slab, and with top·north = 16 and top·south = 0 it becomes code 4, a
		// bottom-half stair facing north.
		int total = Long.bitCount(m);
		if (total == 0) {
			// A surface voxel whose sub-rays find no inside is dropped, unless it belongs to an
			// open part.
			return open ? FULL : 0;
		}
		// 48 of 64 sub-cells means at least three quarters filled.
		if (total >= 48) {
			return FULL;
		}
		// dalle : une moitié presque pleine, l'autre presque vide
		int bottom = Long.bitCount(m & BOTTOM), top = Long.bitCount(m & TOP);
		if (bottom >= 24 && top <= 6) {
			return SLAB_BOTTOM;
		}
		if (top >= 24 && bottom <= 6) {
			return SLAB_TOP;
		}
		// escalier : une moitié pleine, l'autre occupée d'un seul côté
		for (int d = 0; d < 4; d++) {
			Direction dir = HORIZONTAL.get(d);
			long side = SIDE.get(dir), other = SIDE.get(dir.getOpposite());
			if (bottom >= 26 && Long.bitCount(m & TOP & side) >= 12
					&& Long.bitCount(m & TOP & other) <= 4) {
				return (byte) (STAIRS + d * 2);
			}
			if (top >= 26 && Long.bitCount(m & BOTTOM & side) >= 12
					&& Long.bitCount(m & BOTTOM & other) <= 4) {
				return (byte) (STAIRS + d * 2 + 1);
			}
		}
		// mur : matière concentrée dans le cœur central
		int center = Long.bitCount(m & CENTER);
		// CENTER has 16 bits; a wall needs at least half of them filled and at most 4 sub-cells
		// outside.
		if (center >= 8 && total - center <= 4) {
			return WALL;
		}
		// sinon, forme dominante
		if (total >= 28) {
			return FULL;
		}
		if (bottom >= 14 && bottom >= 2 * top) {
			return SLAB_BOTTOM;
		}
		if (top >= 14 && top >= 2 * bottom) {
			return SLAB_TOP;
		}
		// Leftover masks of 12 to 27 sub-cells become full blocks, and sparser ones become empty.
		return total >= 12 ? FULL : 0;
	}

	private BlockState state(byte code, BlockState base) {
		Block b = base.getBlock();
		// A missing slab, stair or wall variant falls back to base, so a shape never leaves a
		// voxel empty.
		if (code == FULL) {
			return base;
		}
		if (code == SLAB_BOTTOM || code == SLAB_TOP) {
			return slab(b, code == SLAB_TOP ? SlabType.TOP : SlabType.BOTTOM);
		}
		if (code == WALL) {
			Block wall = variant(b, BlockFamily.Variant.WALL);
			return wall != null ? wall.defaultBlockState() : base;
		}
		// s/2 is the HORIZONTAL index and s%2 the half: code 7 gives s = 3, EAST, TOP.
		int s = code - STAIRS;
		return stairs(b, HORIZONTAL.get(s / 2), s % 2 == 1 ? Half.TOP : Half.BOTTOM);
	}

	/** Voxel plein dans la grille ? */
	private boolean solid(byte[] codes, int x, int y, int z) {
		// Cells outside the grid count as empty, so faces on the grid border are exposed.
		return x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz && codes[index(x, y, z)] != 0;
	}

	private BlockState shade(byte[] codes, int x, int y, int z, Vec3 sun) {
		// face exposée la plus tournée vers le soleil
		double light = -1;
		Direction lit = null;
		for (Direction d : DIRECTIONS) {
			if (!solid(codes, x + d.getStepX(), y + d.getStepY(), z + d.getStepZ())) {
				double dot = Math.max(0, d.getStepX() * sun.x + d.getStepY() * sun.y
						+ d.getStepZ() * sun.z);
				if (dot > light) {
					light = dot;
					lit = d;
				}
			}
		}
		List<BlockState> shades = settings.shades;
		if (lit == null) {
			// A voxel with no exposed face gets the last shade, the one used for the least light.
			return shades.get(shades.size() - 1);
		}
		if (light > 0 && shadowed(codes, x, y, z, lit, sun)) {
			light *= SHADOW;
		}
		// Light is squeezed into [0.15, 1] and index 0 takes full light. With 5 shades, a sunlit
		// face with dot 1 gives index 0; the same face in shadow gives 0.4475 and round(0.5525·4)
		// = 2.
		light = 0.15 + 0.85 * light;
		return shades.get(Math.clamp((int) Math.round((1 - light) * (shades.size() - 1)), 0,
				shades.size() - 1));
	}

	// ombre : marche le long du rayon solaire, sur SHADOW_RANGE blocs au plus
	private static final int SHADOW_RANGE = 48;
	/**
	 * Factor applied to a shadowed face's light.
	 */
	private static final double SHADOW = 0.35;

	private boolean shadowed(byte[] codes, int x, int y, int z, Direction face, Vec3 sun) {
		// The march starts 0.51 past the cell centre, just outside the lit face, and moves in
		// steps of half the sun vector. That makes 95 samples, from t = 0.5 to 47.5.
		double ox = x + 0.5 + face.getStepX() * 0.51;
		double oy = y + 0.5 + face.getStepY() * 0.51;
		double oz = z + 0.5 + face.getStepZ() * 0.51;
		for (double t = 0.5; t < SHADOW_RANGE; t += 0.5) {
			int cx = (int) Math.floor(ox + sun.x * t);
			int cy = (int) Math.floor(oy + sun.y * t);
			int cz = (int) Math.floor(oz + sun.z * t);
			if (cx == x && cy == y && cz == z) {
				continue;
			}
			if (cx < 0 || cy < 0 || cz < 0 || cx >= sx || cy >= sy || cz >= sz) {
				// Leaving the grid means nothing can cast a shadow on this face.
				return false;
			}
			if (codes[index(cx, cy, cz)] != 0) {
				return true;
			}
		}
		return false;
	}

	private BlockState slab(Block base, SlabType type) {
		Block slab = variant(base, BlockFamily.Variant.SLAB);
		return slab == null ? base.defaultBlockState()
				: slab.defaultBlockState().trySetValue(SlabBlock.TYPE, type);
	}

	private BlockState stairs(Block base, Direction facing, Half half) {
		Block stairs = variant(base, BlockFamily.Variant.STAIRS);
		return stairs == null ? base.defaultBlockState()
				: stairs.defaultBlockState().trySetValue(StairBlock.FACING, facing)
						.trySetValue(StairBlock.HALF, half);
	}

	/** Variante (dalle, escalier, mur) : celle de la famille du bloc, sinon celle de la famille
	 *  la plus proche en teinte, de préférence dans la palette. Mise en cache par bloc. */
	private @Nullable Block variant(Block base, BlockFamily.Variant v) {
		// The cache also stores null, so containsKey tells a cached miss apart from a block never
		// looked up.
		Map<Block, Block> cache = variants.computeIfAbsent(v, k -> new HashMap<>());
		if (cache.containsKey(base)) {
			return cache.get(base);
		}
		Block result = null;
		try {
			BlockFamily own = BlockFamilies.getFamily(base);
			result = own != null ? own.get(v) : null;
			if (result == null) {
				BlockColors.Entry entry = entries.get(base);
				// A base without a known colour is matched against mid grey.
				double[] lab = entry != null ? entry.lab() : BlockColors.lab(0x808080);
				double bestD = Double.MAX_VALUE;
				boolean bestInPalette = false;
				for (BlockFamily f : BlockFamilies.getAllFamilies().toList()) {
					Block shaped = f.get(v);
					BlockColors.Entry e = entries.get(f.getBaseBlock());
					if (shaped == null || e == null) {
						continue;
					}
					boolean inPalette = paletteBlocks.contains(f.getBaseBlock());
					double d = distance(e.lab(), lab);
					// une famille de la palette passe avant toute autre
					if ((inPalette && !bestInPalette)
							|| (inPalette == bestInPalette && d < bestD)) {
						bestD = d;
						bestInPalette = inPalette;
						result = shaped;
					}
				}
			}
		} catch (RuntimeException | LinkageError e) {
			result = null; // sans variante, le bloc plein sert
		}
		// The result is cached even after an exception, so later calls for the same block skip the
		// lookup.
		cache.put(base, result);
		return result;
	}
}
