package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.editor.EditorTools;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Chemin à nœuds modifiable : Catmull-Rom, Bézier, caténaire, épaisseur en sphère. */
public final class PathTool {

	public enum Curve {
		LINE("Ligne"),
		CATMULL_ROM("Catmull-Rom"),
		BEZIER("Bézier"),
		CATENARY("Caténaire");

		public final String label;

		Curve(String label) {
			this.label = label;
		}
	}

	public enum Mode {
		TRACE("Tracé"), PROFILE("Profil 2D le long du chemin"), VOLUME("Volume 3D le long du chemin");

		public final String label;

		Mode(String label) {
			this.label = label;
		}
	}

	public static Mode mode = Mode.TRACE;
	public static String profile = "";
	public static String volume = "";
	public static int volumeQuarter;
	public static final int RADIUS_MAX = 16; // rayon max de l'épaisseur en sphère, en blocs

	private static final int NODE = 0xFFFFD040;
	private static final int NODE_SELECTED = 0xFFFFA020;
	private static final int LINE = 0x80FFD040;
	private static final double STEP = 0.25; // pas d'échantillonnage des courbes, en blocs

	public static Curve curve = Curve.CATMULL_ROM;
	public static int radius;
	public static int sag = 4; // affaissement de la caténaire, en blocs

	private static final List<BlockPos> nodes = new ArrayList<>();
	private static int selected = -1;

	private static final Long2ObjectLinkedOpenHashMap<BlockState> blocks = new Long2ObjectLinkedOpenHashMap<>();
	private static long blocksKey;
	private static @Nullable Snapshot reopened;

	/** État du chemin pour {@link HistoryLog} ; rouvre l'outil. */
	private static final class Snapshot implements HistoryLog.Reopen {
		/**
		 * All fields are captured when the snapshot is built, before the fill is applied.
		 */
		private final List<BlockPos> nodes = List.copyOf(PathTool.nodes);
		private final int selected = PathTool.selected;
		private final Curve curve = PathTool.curve;
		private final int radius = PathTool.radius;
		private final int sag = PathTool.sag;
		private final DrawFill.State fill = DrawFill.State.capture();

		@Override
		public void reopen() {
			PathTool.nodes.clear();
			PathTool.nodes.addAll(nodes);
			PathTool.selected = selected;
			PathTool.curve = curve;
			PathTool.radius = radius;
			PathTool.sag = sag;
			fill.restore();
			blocksKey = 0;
			// Only the snapshot recorded here may clear the path in close(); an older snapshot
			// leaves a newer path untouched.
			reopened = this;
			EditorTools.tool = EditorTools.Tool.PATH;
		}

		@Override
		public void close() {
			if (reopened == this) {
				cancel();
			}
		}
	}

	private PathTool() {
	}

	/** Un chemin est-il en cours de tracé ? */
	public static boolean isPending() {
		return !nodes.isEmpty();
	}

	public static int nodeCount() {
		return nodes.size();
	}

	public static boolean hasSelectedNode() {
		return selected >= 0 && selected < nodes.size();
	}

	/** Clic gauche : sélectionne le nœud visé, sinon pose un nœud collé à la face cliquée. */
	public static void click(@Nullable BlockHitResult hit, Vec3 eye, Vec3 dir) {
		int best = -1;
		double bestDist = Double.MAX_VALUE;
		for (int i = 0; i < nodes.size(); i++) {
			// The ray reaches 512 blocks. Hitting an existing node selects it and takes priority
			// over placing a new one.
			Optional<Vec3> p = new AABB(nodes.get(i)).inflate(0.1).clip(eye, eye.add(dir.scale(512)));
			if (p.isPresent() && p.get().distanceTo(eye) < bestDist) {
				bestDist = p.get().distanceTo(eye);
				best = i;
			}
		}
		if (best >= 0) {
			selected = best;
			return;
		}
		if (hit == null) {
			return;
		}
		BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
		// A new node goes right after the selected one, or at the end when nothing is selected.
		int at = hasSelectedNode() ? selected + 1 : nodes.size();
		nodes.add(at, pos);
		selected = at;
	}

	/** Déplace le nœud sélectionné d'un bloc (axe/sens donnés). */
	public static void move(int dx, int dy, int dz) {
		if (hasSelectedNode()) {
			nodes.set(selected, nodes.get(selected).offset(dx, dy, dz));
		}
	}

	public static void removeSelected() {
		if (!hasSelectedNode()) {
			return;
		}
		nodes.remove(selected);
		// Removing the last node moves the selection to the new last node; when the list empties,
		// the selection becomes -1.
		selected = Math.min(selected, nodes.size() - 1);
	}

	/** Entrée : applique le remplissage, puis efface le chemin. */
	public static void confirm() {
		if (nodes.isEmpty()) {
			return;
		}
		// Rebuild first so the blocks applied match the current nodes.
		update();
		String label = mode == Mode.TRACE ? "Chemin " + curve.label
				: mode == Mode.PROFILE ? "Profil " + profile : "Volume le long du chemin";
		// The path is cleared only if the fill was applied; otherwise it stays editable.
		if (DrawFill.apply(blocks, label, new Snapshot())) {
			cancel();
		}
	}

	public static void cancel() {
		nodes.clear();
		reopened = null;
		selected = -1;
		blocks.clear();
		blocksKey = 0;
	}

	public static int count() {
		return blocks.size();
	}

	public static @Nullable AABB selectedBox() {
		return hasSelectedNode() ? new AABB(nodes.get(selected)) : null;
	}

	/** Échantillons de la courbe en cours (vide sans nœud). */
	public static List<Vec3> curve() {
		return nodes.isEmpty() ? List.of() : samples();
	}

	/** Position d'un nœud au centre du bloc. */
	private static Vec3 node(int i) {
		return Vec3.atCenterOf(nodes.get(Math.clamp(i, 0, nodes.size() - 1)));
	}

	/** Échantillons de la courbe, espacés d'environ {@link #STEP} le long de l'arc. */
	private static List<Vec3> samples() {
		List<Vec3> out = new ArrayList<>();
		int n = nodes.size();
		if (n == 1) {
			out.add(node(0));
			return out;
		}
		if (curve == Curve.BEZIER) {
			// Une seule courbe sur toute la chaîne ; le pas suit le polygone de
			// contrôle, borne haute de la longueur de la courbe.
			double length = 0;
			for (int i = 1; i < n; i++) {
				length += node(i).distanceTo(node(i - 1));
			}
			// For example, three nodes 4 blocks apart give length 8, so 32 steps and 33 samples
			// including both ends.
			int steps = Math.max(1, (int) Math.ceil(length / STEP));
			for (int s = 0; s <= steps; s++) {
				out.add(bezier((double) s / steps));
			}
			return out;
		}
		for (int i = 0; i < n - 1; i++) {
			Vec3 a = node(i);
			Vec3 b = node(i + 1);
			// The caténaire dips below the chord, so 2|sag| is added to keep sampling dense. With
			// nodes 10 apart and sag 4 the length is 18, which gives 72 steps.
			double length = a.distanceTo(b) + (curve == Curve.CATENARY ? 2 * Math.abs(sag) : 0);
			int steps = Math.max(1, (int) Math.ceil(length / STEP));
			// Adjacent segments both emit their shared node; update skips the repeat because it
			// lands in the same block.
			for (int s = 0; s <= steps; s++) {
				double t = (double) s / steps;
				Vec3 v = switch (curve) {
					// node() clamps the index, so the first and last segments reuse their own end
					// node as the missing neighbour.
					case CATMULL_ROM -> catmullRom(node(i - 1), a, b, node(i + 2), t);
					case CATENARY -> a.lerp(b, t).add(0, -catenary(t) * sag, 0);
					default -> a.lerp(b, t);
				};
				out.add(v);
			}
		}
		return out;
	}

	/** Point de la courbe de Bézier ayant tous les nœuds pour points de contrôle (de Casteljau). */
	private static Vec3 bezier(double t) {
		List<Vec3> pts = new ArrayList<>();
		for (int i = 0; i < nodes.size(); i++) {
			pts.add(node(i));
		}
		for (int level = pts.size() - 1; level > 0; level--) {
			for (int i = 0; i < level; i++) {
				pts.set(i, pts.get(i).lerp(pts.get(i + 1), t));
			}
		}
		return pts.getFirst();
	}

	/** Interpolation de Catmull-Rom (passe par p1 et p2). */
	private static Vec3 catmullRom(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
		double t2 = t * t;
		double t3 = t2 * t;
		// 0.5·(2p1 + (p2-p0)t + (2p0 - 5p1 + 4p2 - p3)t² + (3p1 - p0 - 3p2 + p3)t³)
		return p1.scale(2)
				.add(p2.subtract(p0).scale(t))
				.add(p0.scale(2).subtract(p1.scale(5)).add(p2.scale(4)).subtract(p3).scale(t2))
				.add(p1.scale(3).subtract(p0).subtract(p2.scale(3)).add(p3).scale(t3))
				.scale(0.5);
	}

	/** Profil 0..1 → 0..1 d'une caténaire : affaissement max au milieu, 0 aux extrémités. */
	private static double catenary(double t) {
		double k = 1.5; // forme de la chaînette : cosh normalisé
		// t = 0 and t = 1 give 0, and t = 0.5 gives 1. A negative sag lifts the curve instead of
		// dropping it.
		return (Math.cosh(k) - Math.cosh(k * (2 * t - 1))) / (Math.cosh(k) - 1);
	}

	/** Rebalaye seulement quand une entrée du rendu change (l'horloge rafraîchit ~1×/s). */
	private static void update() {
		if (nodes.isEmpty()) {
			return;
		}
		if (mode != Mode.TRACE) {
			sweep();
			return;
		}
		// The seconds term forces a rebuild about once per second even when nothing else changes.
		// Resetting blocksKey to 0 forces a rebuild on the next call.
		long key = Objects.hash(nodes, curve, radius, sag, DrawFill.hash(),
				Minecraft.getInstance().level, System.currentTimeMillis() / 1000L);
		if (key == blocksKey) {
			return;
		}
		blocksKey = key;
		LongLinkedOpenHashSet positions = new LongLinkedOpenHashSet();
		int r = radius;
		BlockPos last = null;
		for (Vec3 p : samples()) {
			BlockPos c = BlockPos.containing(p);
			if (c.equals(last)) {
				continue;
			}
			last = c;
			for (int dx = -r; dx <= r; dx++) {
				for (int dy = -r; dy <= r; dy++) {
					for (int dz = -r; dz <= r; dz++) {
						// The + r rounds the sphere: with r = 1 the limit 2 keeps the centre,
						// faces and edges (19 blocks) but not the corners; r = 0 keeps only the
						// centre.
						if (dx * dx + dy * dy + dz * dz <= r * r + r) {
							positions.add(BlockPos.asLong(c.getX() + dx, c.getY() + dy, c.getZ() + dz));
						}
					}
				}
			}
		}
		blocks.clear();
		blocks.putAll(DrawFill.fill(positions));
	}

	/** Profil ou volume le long du chemin. */
	private static void sweep() {
		Object source = mode == Mode.PROFILE ? Profiles.get(profile) : volumeStamp();
		// Pour le presse-papier, l'identité du tableau d'états sert de clé.
		Object identity = mode == Mode.VOLUME && volume.isEmpty() ? Clipboard.states() : source;
		// There is no clock term here, so a sweep rebuilds only when an input or the source's
		// identity changes.
		long key = Objects.hash(nodes, curve, sag, mode, System.identityHashCode(identity), volumeQuarter);
		if (key == blocksKey) {
			return;
		}
		blocksKey = key;
		blocks.clear();
		// The key is already stored, so a missing source leaves blocks empty until an input
		// changes.
		if (source == null) {
			return;
		}
		Sweep.Template t = source instanceof Profiles.Profile p ? Sweep.of(p) : Sweep.of((Stamp) source, volumeQuarter);
		blocks.putAll(Sweep.run(samples(), t, 1_000_000));
	}

	/** Volume le long du chemin : le presse-papier ou un schéma du disque. */
	public static @Nullable Stamp volumeStamp() {
		if (volume.isEmpty()) {
			var clip = Clipboard.states();
			return clip == null ? null : new Stamp("Presse-papier", Clipboard.size(), clip);
		}
		return Schematics.load(volume);
	}

	/** Nœuds et segments du chemin en cours. */
	public static void renderWorld() {
		if (nodes.isEmpty()) {
			return;
		}
		update();
		if (!blocks.isEmpty()) {
			GhostSet ghosts = GhostRenderer.show("path", blocksKey, BlockPos.ZERO,
					() -> DrawFill.ghosts(blocks));
			if (ghosts.tooLarge()) {
				GhostRenderer.retractLast();
			}
		}
		for (int i = 0; i < nodes.size(); i++) {
			boolean sel = i == selected;
			Gizmos.cuboid(new AABB(nodes.get(i)).inflate(0.05), GizmoStyle.stroke(sel ? NODE_SELECTED : NODE, sel ? 3f : 2f))
					.setAlwaysOnTop();
			if (i > 0) {
				Gizmos.line(node(i - 1), node(i), LINE, 1f).setAlwaysOnTop();
			}
		}
	}

	public static String status() {
		return "Chemin · " + nodes.size() + " nœud(s) · " + count() + " blocs"
				+ " · Entrée = appliquer · Retour = retirer le nœud · Échap = effacer";
	}

	static void load(Properties p) {
		// An unknown curve name keeps the current curve, while an unknown mode falls back to
		// TRACE.
		try {
			curve = Curve.valueOf(p.getProperty("path-curve", "CATMULL_ROM"));
		} catch (IllegalArgumentException ignored) {
		}
		radius = DrawFill.intProp(p, "path-radius", 0, 0, RADIUS_MAX);
		sag = DrawFill.intProp(p, "path-sag", 4, -64, 64);
		try {
			mode = Mode.valueOf(p.getProperty("path-mode", "TRACE"));
		} catch (IllegalArgumentException ignored) {
			mode = Mode.TRACE;
		}
		profile = p.getProperty("path-profile", "");
		volume = p.getProperty("path-volume", "");
		volumeQuarter = DrawFill.intProp(p, "path-volume-quarter", 0, 0, 3);
	}

	static void save(Properties p) {
		p.setProperty("path-curve", curve.name());
		p.setProperty("path-radius", radius + "");
		p.setProperty("path-sag", sag + "");
		p.setProperty("path-mode", mode.name());
		p.setProperty("path-profile", profile);
		p.setProperty("path-volume", volume);
		p.setProperty("path-volume-quarter", volumeQuarter + "");
	}
}
