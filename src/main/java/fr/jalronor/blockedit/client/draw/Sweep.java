package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.ops.FreeRotation;
import fr.jalronor.blockedit.client.ops.Transform;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// balayage : fait suivre un gabarit (profil 2D ou tampon) le long d'une polyligne.
// la coupe reste verticale et pivote par quarts de tour selon la direction de marche.

final class Sweep {

	private Sweep() {}

	// gabarit balayé : u en travers, v en hauteur, w le long de la marche.

	interface Template {
		int width();
		int height();
		// longueur le long de la marche ; 1 pour une coupe.
		int length();
		int anchorU();
		int anchorV();
		@Nullable BlockState get(int u, int v, int w);
	}

	// pose le gabarit à chaque point de la polyligne ; s'arrête une fois max dépassé.

	static Long2ObjectLinkedOpenHashMap<BlockState> run(List<Vec3> points, Template t, int max) {
		Long2ObjectLinkedOpenHashMap<BlockState> out = new Long2ObjectLinkedOpenHashMap<>();
		// A single point has no direction, so nothing is placed.
		if (points.size() < 2) {
			return out;
		}
		Transform[] quarters = new Transform[4];
		// Start facing north so a first point without horizontal direction still has an
		// orientation.
		Vec3 lastForward = new Vec3(0, 0, -1);
		double walked = 0;
		for (int i = 0; i < points.size(); i++) {
			Vec3 p = points.get(i);
			if (i > 0) {
				walked += p.distanceTo(points.get(i - 1));
			}
			// The direction runs from the previous to the next point, which smooths corners. The
			// ends use the single neighbour.
			Vec3 d = points.get(Math.min(i + 1, points.size() - 1)).subtract(points.get(Math.max(i - 1, 0)));
			Vec3 f = new Vec3(d.x, 0, d.z);
			if (f.lengthSqr() < 1e-9) {
				f = lastForward; // pas de direction horizontale : garde la précédente
			} else {
				f = f.normalize();
			}
			lastForward = f;
			// Facing north (0,0,-1), right is (1,0,0), east.
			Vec3 right = new Vec3(-f.z, 0, f.x); // perpendiculaire horizontale.
			Transform rot = quarter(quarters, f);
			// Slices cycle along the walked distance. Length 3 at 7.4 blocks walked gives slice 1.
			// A profile always uses slice 0.
			int w = Math.floorMod((int) Math.floor(walked), t.length());
			for (int u = 0; u < t.width(); u++) {
				Vec3 across = p.add(right.scale(u - t.anchorU()));
				for (int v = 0; v < t.height(); v++) {
					BlockState s = t.get(u, v, w);
					if (s == null || s.isAir()) {
						continue;
					}
					// Rounding happens only here. Later points overwrite earlier cells.
					out.put(BlockPos.containing(across.x, across.y + v - t.anchorV(), across.z).asLong(), rot.apply(s));
				}
			}
			// Checked after a whole point, so the result can exceed max by one point's cells.
			if (out.size() > max) {
				break;
			}
		}
		return out;
	}

	// rotation du quart qui aligne l'axe du tampon sur la marche.
	// -Z au nord.

	private static Transform quarter(Transform[] cache, Vec3 f) {
		// Angle is clockwise from north, rounded to the nearest quarter. For example, (0.8,0,-0.6)
		// is about 53°, giving q=1 (east).
		int q = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(f.x, -f.z)) / 90.0), 4);
		if (cache[q] == null) {
			Vec3 dir = switch (q) {
				case 1 -> new Vec3(1, 0, 0);
				case 2 -> new Vec3(0, 0, 1);
				case 3 -> new Vec3(-1, 0, 0);
				default -> new Vec3(0, 0, -1);
			};
			Transform exact = FreeRotation.NONE.rotated(Direction.Axis.Y, ArrayTool.yawFor(dir)).exact();
			// One transform per quarter, built on first use. Identity if no exact block transform
			// exists.
			cache[q] = exact != null ? exact : Transform.IDENTITY;
		}
		return cache[q];
	}

	// coupe : profil 2D, la même tranche à chaque pas.

	static Template of(Profiles.Profile p) {
		return new Template() {
			public int width() { return p.width; }
			public int height() { return p.height; }
			public int length() { return 1; }
			public int anchorU() { return p.anchorX; }
			public int anchorV() { return p.anchorY; }
			public @Nullable BlockState get(int u, int v, int w) { return p.get(u, v); }
		};
	}

	// tampon tourné de quarter quarts de tour ; son axe Z suit la marche.

	static Template of(Stamp stamp, int quarter) {
		FreeRotation r = FreeRotation.NONE.rotated(Direction.Axis.Y, Math.toRadians(90 * Math.floorMod(quarter, 4)));
		Transform tr = r.exact() != null ? r.exact() : Transform.IDENTITY;
		Vec3i src = stamp.size();
		Vec3i size = tr.size(src);
		FreeRotation.Grid grid = new FreeRotation.Grid(size);
		BlockState[] st = stamp.states();
		// Stamp states are x-major: index (x*sy + y)*sz + z.
		FreeRotation.NONE.apply(src, tr, (x, y, z) -> st[(x * src.getY() + y) * src.getZ() + z], grid::set);
		int sx = size.getX(), sy = size.getY(), sz = size.getZ();
		return new Template() {
			public int width() { return sx; }
			public int height() { return sy; }
			public int length() { return sz; }
			// centré en travers, posé par le bas.
			public int anchorU() { return sx / 2; }
			public int anchorV() { return 0; }
			public @Nullable BlockState get(int u, int v, int w) {
				// Walk slice 0 reads the last Z slice, so the stamp's -Z end leads along the walk.
				return grid.get(u, v, sz - 1 - w);
			}
		};
	}
}
