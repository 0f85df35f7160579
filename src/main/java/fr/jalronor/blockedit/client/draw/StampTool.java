/*
 * Pastes a randomly drawn stamp (the clipboard when enabled, or a listed schematic) centred on the
 * block beside the hovered face, with an optional random quarter-turn and mirror. All state is
 * static: check() re-rolls current and transform whenever the source key changes, and every
 * successful single paste or every queued instance rolls again through next(). In multiple mode,
 * click starts a chain, dragged queues instances that stay at least spacing apart horizontally,
 * and released merges them into a single DrawFill.apply. renderWorld previews the queued chain and
 * the hovered stamp, while load and save persist the settings in Properties.
 */
package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.brush.ToolMask;
import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.Transform;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/** Outil "Tampon" : colle le presse-papier ou un fichier schematic tiré au hasard,
 *  avec rotation (et miroir) aléatoires. */
public final class StampTool {

	private StampTool() {}

	/** sources actives. */
	public static boolean useClipboard = true;
	/**
	 * Names handed to Schematics.load; insertion order is kept, duplicates are dropped, and save
	 * joins them with '|'.
	 */
	public static final Set<String> files = new LinkedHashSet<>();
	/** random rotation of each stamp. */
	public static boolean randomRotation = true;
	/** randomize mirroring too. */
	public static boolean randomMirror;
	/** "par defaut on ne colle pas l'air" : cochable. */
	public static boolean pasteAir;
	/** vertical offset of the stamp, clamped to ±{@link #SINK_MAX}. */
	public static int sink = 0;
	/**
	 * load clamps sink to the range -32..32.
	 */
	public static final int SINK_MAX = 32;

	/** "Multiplicateur" checkbox : repeated stamps while dragging. */
	public static boolean multiple;
	/** minimum horizontal distance between two instances. */
	public static int spacing = 8;
	/**
	 * load clamps spacing to the range 1..128.
	 */
	public static final int SPACING_MAX = 128;

	/** color of the outline box. */
	private static final int FRAME = 0xFF40FF80;

	/** placements in progress (click/drag) displayed until release. */
	private record Pending(BlockPos min, BlockPos at, Stamp stamp, Transform transform) {}
	/**
	 * Filled only in multiple mode, and cleared when a new chain starts and on release. Each entry
	 * keeps its own stamp and transform, because next() runs after every addition.
	 */
	private static final List<Pending> pending = new ArrayList<>();
	/**
	 * Cache key for the chain preview. It is bumped on every addition and on release, so
	 * GhostRenderer rebuilds the ghosts.
	 */
	private static long pendingKey;
	/**
	 * Set by click in multiple mode and cleared by released; dragged ignores events while it is
	 * false.
	 */
	private static boolean pressing;
	private static final Random RANDOM = new Random();

	private static @Nullable Stamp current;
	private static Transform transform = Transform.IDENTITY;
	private static int sourcesKey;
	/** block next to the hit face under the cursor. */
	private static @Nullable BlockPos hover;

	// -- sources & random --

	/** available sources: clipboard (if checked) then checked files. */
	public static List<Stamp> sources() {
		// Rebuilt on every call, so each checked file goes through Schematics.load again; files
		// that return null are skipped.
		List<Stamp> list = new ArrayList<>();
		BlockState[] clip = Clipboard.states();
		if (useClipboard && clip != null) {
			list.add(new Stamp("Presse-papier", Clipboard.size(), clip));
		}
		for (String f : files) {
			Stamp s = Schematics.load(f);
			if (s != null) {
				list.add(s);
			}
		}
		return list;
	}

	public static @Nullable Stamp current() {
		check();
		return current;
	}

	public static Transform transform() {
		return transform;
	}

	// re-rolls a stamp (src/transformation) if the sources change.
	private static void check() {
		// The clipboard array's identity is part of the key, so a new copy counts as a change of
		// source even when the flag and the file set are unchanged.
		int key = Objects.hash(useClipboard, System.identityHashCode(Clipboard.states()), files);
		// A null current also forces a roll, so a source added after an empty list is picked up on
		// the next call.
		if (key == sourcesKey && current != null) {
			return;
		}
		sourcesKey = key;
		next();
	}

	/** randomly picks a stamp and its transformation. */
	public static void next() {
		List<Stamp> list = sources();
		// With no sources, current becomes null but a transform is still rolled.
		current = list.isEmpty() ? null : list.get(RANDOM.nextInt(list.size()));
		transform = Transform.of(
			randomRotation ? RANDOM.nextInt(4) : 0,
			randomMirror && RANDOM.nextBoolean(),
			false, false);
	}

	/** turns the current transformation by one quarter turn. */
	public static void rotate() {
		transform = transform.rotated();
	}

	public static void hover(@Nullable BlockHitResult hit) {
		// Targets the block on the air side of the hit face, for example the block above a clicked
		// floor.
		hover = hit == null ? null : hit.getBlockPos().relative(hit.getDirection());
	}

	// min corner (nord-ouest au sol) while centring, at ground + sink.
	private static BlockPos min(BlockPos at, Vec3i size) {
		// Uses integer halves. Size 5x3x4 at (10,64,10) with sink -2 gives min (8,62,8), covering
		// x 8..12 and z 8..11.
		return at.offset(-(size.getX() / 2), sink, -(size.getZ() / 2));
	}

	// -- click/drag placement (multiple) --

	public static void click(@Nullable BlockHitResult hit) {
		hover(hit);
		// Called before the hover test so that check() runs even when nothing is hovered.
		Stamp stamp = current();
		if (hover == null) {
			return;
		}
		if (stamp == null) {
			ToolSlot.overlay("§cAucun tampon : copier une sélection (Ctrl+C) ou cocher un fichier.");
			return;
		}
		if (multiple) {
			pending.clear();
			pressing = true;
			addPending(hover);
			return;
		}
		// mono-instance.
		Long2ObjectLinkedOpenHashMap<BlockState> blocks = new Long2ObjectLinkedOpenHashMap<>();
		// Centring uses the transformed size, because a quarter turn swaps X and Z.
		blocks(blocks, stamp, transform, min(hover, transform.size(stamp.size())));
		if (blocks.isEmpty()) {
			return;
		}
		// nouveau tirage une fois le tampon appliqué.
		if (DrawFill.apply(blocks, "Tampon " + stamp.name(), null)) {
			next();
		}
	}

	public static void dragged(@Nullable BlockHitResult hit) {
		if (!pressing || hit == null) {
			return;
		}
		BlockPos at = hit.getBlockPos().relative(hit.getDirection());
		hover = at;
		for (Pending p : pending) {
			double dx = p.at.getX() - at.getX();
			double dz = p.at.getZ() - at.getZ();
			// Squared horizontal distance, with height ignored. With spacing 8, an instance at
			// dx=5, dz=6 gives 61 < 64 and is rejected, while dx=6, dz=6 gives 72 and is queued.
			if (dx * dx + dz * dz < (double) spacing * spacing) {
				return;
			}
		}
		addPending(at);
	}

	private static void addPending(BlockPos at) {
		Stamp stamp = current();
		if (stamp == null) {
			return;
		}
		// The corner is fixed now with the current transform, and next() then rolls a fresh stamp
		// for the next instance.
		pending.add(new Pending(min(at, transform.size(stamp.size())), at.immutable(), stamp, transform));
		pendingKey++;
		next();
	}

	/** Released: a single entry for all the stamps. */
	public static void released() {
		pressing = false;
		if (pending.isEmpty()) {
			return;
		}
		Long2ObjectLinkedOpenHashMap<BlockState> blocks = new Long2ObjectLinkedOpenHashMap<>();
		// Later instances replace earlier ones where their positions overlap, because put
		// overwrites the key.
		for (Pending p : pending) {
			blocks(blocks, p.stamp, p.transform, p.min);
		}
		// Taken before the clear so the undo label can show the count.
		int n = pending.size();
		pending.clear();
		pendingKey++;
		// The queue is emptied even when every block was filtered out; in that case nothing is
		// applied.
		if (!blocks.isEmpty()) {
			DrawFill.apply(blocks, n == 1 ? "Tampon" : "Tampons × " + n, null);
		}
	}

	// écriture pour une instance.
	private static void blocks(Long2ObjectLinkedOpenHashMap<BlockState> out, Stamp stamp, Transform transform, BlockPos min) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		Vec3i s = stamp.size();
		for (int x = 0; x < s.getX(); x++) {
			for (int y = 0; y < s.getY(); y++) {
				for (int z = 0; z < s.getZ(); z++) {
					BlockState state = stamp.get(x, y, z);
					// Null cells are always skipped, and air is written only when pasteAir is set.
					if (state == null || (!pasteAir && state.isAir())) {
						continue;
					}
					BlockPos pos = min.offset(transform.apply(x, y, z, s));
					// Positions in unloaded chunks or outside the build height are dropped
					// silently.
					if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) {
						continue;
					}
					BlockState old = level.getBlockState(pos);
					// A block is written only when overwriting is on or the target is air, and
					// ToolMask also accepts the existing block.
					if ((DrawFill.overwrite || old.isAir()) && ToolMask.test(level, pos, old)) {
						out.put(pos.asLong(), transform.apply(state));
					}
				}
			}
		}
	}

	// -- rendu --

	public static void renderWorld() {
		if (!pending.isEmpty()) {
			// copie figée des placements en cours.
			List<Pending> list = List.copyOf(pending);
			// Chain ghosts are positioned relative to the first instance's corner.
			BlockPos base = list.getFirst().min;
			GhostRenderer.show("stamp-chain", pendingKey, base, () -> {
				GhostSet set = new GhostSet();
				for (Pending p : list) {
					BlockPos rel = p.min.subtract(base);
					Vec3i s = p.stamp.size();
					for (int x = 0; x < s.getX(); x++) {
						for (int y = 0; y < s.getY(); y++) {
							for (int z = 0; z < s.getZ(); z++) {
								BlockState state = p.stamp.get(x, y, z);
								// The preview always leaves out air, whatever pasteAir says.
								if (state != null && !state.isAir()) {
									set.add(rel.offset(p.transform.apply(x, y, z, s)), p.transform.apply(state));
								}
							}
						}
					}
				}
				return set;
			});
		}
		Stamp stamp = current();
		if (hover == null || stamp == null) {
			return;
		}
		Vec3i size = transform.size(stamp.size());
		BlockPos min = min(hover, size);
		// The key does not include the hover position; min is passed separately, so moving the
		// cursor reuses the cached ghosts.
		long key = Objects.hash(System.identityHashCode(stamp), transform, pasteAir);
		GhostSet ghosts = GhostRenderer.show("stamp", key, min, () -> {
			GhostSet set = new GhostSet();
			Vec3i s = stamp.size();
			for (int x = 0; x < s.getX(); x++) {
				for (int y = 0; y < s.getY(); y++) {
					for (int z = 0; z < s.getZ(); z++) {
						BlockState state = stamp.get(x, y, z);
						if (state != null && !state.isAir()) {
							set.add(transform.apply(x, y, z, s), transform.apply(state));
						}
					}
				}
			}
			return set;
		});
		// tampon trop gros (schem geant) : pas d'apercu, on lache la capture.
		if (ghosts.tooLarge()) {
			GhostRenderer.retractLast();
		}
		// boite du volume qui sera ecrase.
		Gizmos.cuboid(new AABB(min.getX(), min.getY(), min.getZ(), min.getX() + size.getX(), min.getY() + size.getY(), min.getZ() + size.getZ()), GizmoStyle.stroke(FRAME, 1.5f)).setAlwaysOnTop();
	}

	// persistance

	static void load(Properties p) {
		useClipboard = Boolean.parseBoolean(p.getProperty("stamp-clipboard", "true"));
		randomRotation = Boolean.parseBoolean(p.getProperty("stamp-random-rotation", "true"));
		randomMirror = Boolean.parseBoolean(p.getProperty("stamp-random-mirror", "false"));
		pasteAir = Boolean.parseBoolean(p.getProperty("stamp-paste-air", "false"));
		sink = DrawFill.intProp(p, "stamp-sink", 0, -SINK_MAX, SINK_MAX);
		multiple = Boolean.parseBoolean(p.getProperty("stamp-multiple", "false"));
		spacing = DrawFill.intProp(p, "stamp-spacing", 8, 1, SPACING_MAX);
		files.clear();
		// Empty pieces are skipped, so an absent or empty property leaves no files.
		for (String f : p.getProperty("stamp-files", "").split("\\|")) {
			if (!f.isEmpty()) {
				files.add(f);
			}
		}
	}

	static void save(Properties p) {
		p.setProperty("stamp-clipboard", "" + useClipboard);
		p.setProperty("stamp-random-rotation", "" + randomRotation);
		p.setProperty("stamp-random-mirror", "" + randomMirror);
		p.setProperty("stamp-paste-air", "" + pasteAir);
		p.setProperty("stamp-sink", "" + sink);
		p.setProperty("stamp-multiple", "" + multiple);
		p.setProperty("stamp-spacing", "" + spacing);
		p.setProperty("stamp-files", String.join("|", files));
	}
}
