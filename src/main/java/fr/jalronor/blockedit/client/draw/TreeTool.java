/*
 * Builds seeded procedural trees out of real blocks, previews them as ghosts and places, exports
 * or persists them. The public static fields hold the live controls; params() snapshots them into
 * an immutable Params, applying the seeded randomization, and Params.key() identifies that
 * snapshot. generate() runs Gen, which first lays out abstract cells (log, leaf, stair and so on)
 * around a ground origin at y 0 and then turns them into block states, and wraps the map with its
 * bounds in a Result. current() caches the last Result in latest and, for the per-frame preview,
 * builds new ones on a single worker thread. Placement runs pressed(), dragged() and released() in
 * that order to collect a row of pre-built trees, or confirm() for the pinned one, and both end in
 * place().
 */
package fr.jalronor.blockedit.client.draw;

import fr.jalronor.blockedit.client.capabilities.ShapeVariants;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.ShelfBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import static java.lang.Math.*;

/**
 * The tree tool: a parameterized, seeded tree made of real blocks. {@link Species} supplies a
 * preset for every control, and the controls can be randomized around their values. Trunks and
 * leaves come from the species' own wood and leaves, a palette group, or a palette group shaded
 * along the sun.
 */
public final class TreeTool {

	/**
	 * Upper bounds of the controls: params() clamps randomized values to them and load() uses them
	 * as the ranges of stored values.
	 */
	public static final int HEIGHT_MAX = 96;
	public static final int TRUNK_MAX = 6;
	public static final int TRUNKS_MAX = 6;
	public static final int BRANCHES_MAX = 32;
	public static final int FOLIAGE_MAX = 16;
	public static final int SPACING_MAX = 64;

	public enum Species {
		/**
		 * Arguments in order: label, registry prefix of the wood, crown, height, trunk width, lean
		 * in degrees, trunk count, bare-trunk share of the height in percent, branch count, branch
		 * thickness, branch angle in degrees, foliage radius, leaf density in percent, roots.
		 */
		OAK("Chêne", "oak", Crown.ROUND, 9, 1, 0, 1, 40, 5, 1, 30, 3, 80, false),
		BIRCH("Bouleau", "birch", Crown.NARROW, 11, 1, 0, 1, 45, 3, 1, 50, 2, 85, false),
		SPRUCE("Sapin", "spruce", Crown.CONE, 18, 1, 0, 1, 20, 0, 1, 0, 5, 90, false),
		JUNGLE("Jungle", "jungle", Crown.ROUND, 24, 2, 0, 1, 60, 6, 2, 25, 5, 85, true),
		ACACIA("Acacia", "acacia", Crown.UMBRELLA, 9, 1, 15, 1, 40, 3, 1, 45, 4, 75, false),
		DARK_OAK("Chêne noir", "dark_oak", Crown.WIDE, 10, 2, 0, 1, 40, 6, 1, 20, 5, 90, true),
		CHERRY("Cerisier", "cherry", Crown.DROOPING, 9, 1, 10, 1, 35, 4, 1, 35, 4, 80, false),
		MANGROVE("Palétuvier", "mangrove", Crown.ROUND, 12, 1, 0, 1, 45, 4, 1, 30, 4, 80, true),
		PALE_OAK("Chêne pâle", "pale_oak", Crown.WIDE, 12, 2, 0, 1, 45, 6, 1, 25, 5, 85, true),
		PALM("Palmier", "jungle", Crown.PALM, 12, 1, 20, 1, 90, 7, 1, 30, 6, 90, false);

		/**
		 * Display name, also used in the placement label and in export file names.
		 */
		public final String label;
		/**
		 * Prefix of the registry paths this species resolves: "<wood>_wood", "<wood>_leaves" and
		 * "<wood>_sapling".
		 */
		final String wood;
		final Crown crown;
		final int height, trunk, lean, trunks, trunkLength, branches, branchThickness, branchAngle, foliage, density;
		final boolean roots;

		Species(String label, String wood, Crown crown, int height, int trunk, int lean, int trunks, int trunkLength,
				int branches, int branchThickness, int branchAngle, int foliage, int density, boolean roots) {
			this.label = label;
			this.wood = wood;
			this.crown = crown;
			this.height = height;
			this.trunk = trunk;
			this.lean = lean;
			this.trunks = trunks;
			this.trunkLength = trunkLength;
			this.branches = branches;
			this.branchThickness = branchThickness;
			this.branchAngle = branchAngle;
			this.foliage = foliage;
			this.density = density;
			this.roots = roots;
		}

		/**
		 * The all-bark "_wood" block rather than the log, so every face of the trunk shows bark;
		 * oak wood when the path is not registered.
		 */
		BlockState log() { return block(wood + "_wood", Blocks.OAK_WOOD); }

		BlockState leaves() { return block(wood + "_leaves", Blocks.OAK_LEAVES); }

		/** The species sapling; the mangrove grows from a propagule. */
		BlockState sapling() {
			return switch (this) {
				case MANGROVE -> block("mangrove_propagule", Blocks.OAK_SAPLING);
				default -> block(wood + "_sapling", Blocks.OAK_SAPLING);
			};
		}

		/** The root material: the mangrove has its own roots block, the others their wood. */
		BlockState rootBlock() {
			return this == MANGROVE ? block("mangrove_roots", Blocks.OAK_LOG) : log();
		}
	}

	/**
	 * Looks the path up in the minecraft namespace and returns the default state, using the
	 * fallback block when the id is not registered; for example CHERRY asks for "cherry_wood".
	 */
	private static BlockState block(String path, net.minecraft.world.level.block.Block fallback) {
		Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
		return (BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : fallback)
				.defaultBlockState();
	}

	/**
	 * Chooses, inside Gen, the trunk top height, the branch lengths and the shape of the canopy,
	 * the clusters and the fronds.
	 */
	enum Crown {
		ROUND, NARROW, CONE, UMBRELLA, WIDE, DROOPING, PALM
	}

	/** What the trunk and branches are made of. */
	public enum Fill {
		/** The species' own wood and leaves. */
		ESSENCE("Essence"),
		/** Blocks of a palette group, picked per cell by hash. */
		PALETTE("Palette"),
		/**
		 * Blocks of a palette group chosen by the sunlight each cell receives: lit cells take the
		 * first blocks of the group, shaded ones the last.
		 */
		AUTOSHADE("Autoshade");

		public final String label;

		Fill(String label) {
			this.label = label;
		}
	}

	// Parameters.
	public static Species species = Species.OAK;
	/**
	 * Live controls edited by the interface and read by params(); lean is in degrees, trunkLength
	 * is the bare share of the height in percent, branchLength and density are percentages,
	 * roundness runs 0 to 100.
	 */
	public static int height = 9, trunk = 1, lean, trunks = 1, trunkLength = 40, branches = 5, branchThickness = 1;
	public static int branchAngle = 30, foliage = 3, density = 80, branchLength = 100, roundness = 70;
	/**
	 * When rootsRandom is set, params() replaces roots with a coin drawn from the seed, so the
	 * same seed always gives the same answer.
	 */
	public static boolean roots, shapes, rootsRandom;
	/**
	 * randomAmount is the spread in percent (0 disables it) and randomMask the set of R_ bits
	 * naming the controls it applies to.
	 */
	public static int randomAmount, randomMask;

	/** Parameters included in the randomization mask. */
	public static final int R_HEIGHT = 1, R_TRUNK = 2, R_LEAN = 4, R_TRUNKS = 8, R_TRUNK_LENGTH = 16,
			R_BRANCHES = 32, R_BRANCH_LENGTH = 64, R_BRANCH_THICKNESS = 128, R_BRANCH_ANGLE = 256,
			R_FOLIAGE = 512, R_ROUNDNESS = 1024, R_DENSITY = 2048;
	/** Shape kinds the wood decoration may place, OR'd together. */
	public static final int STAIRS = 1, SLABS = 2, SHELVES = 4, TRAPDOORS = 8, FENCES = 16;
	/** What follows the canopy: leaves, ground cover, saplings. */
	public static final int LEAVES = 1, GRASS = 2, SAPLINGS = 4;
	/**
	 * All five shape bits set, 31, which is also the default load() uses.
	 */
	public static int shapeKinds = STAIRS | SLABS | SHELVES | TRAPDOORS | FENCES;
	/**
	 * foliageKinds is a set of LEAVES, GRASS and SAPLINGS bits (0 to 7); spacing is the minimum
	 * horizontal distance between two trees of one drag row.
	 */
	public static int foliageKinds = LEAVES, spacing = 6;
	public static boolean foliageOn = true;
	/**
	 * With PALETTE or AUTOSHADE the named group supplies the blocks; a null or unknown group name
	 * falls back to the current palette group (see group()).
	 */
	public static Fill trunkFill = Fill.ESSENCE, leafFill = Fill.ESSENCE;
	public static @Nullable String trunkGroup, leafGroup;
	/**
	 * Drives both the parameter variations and every random choice of Gen; reroll() replaces it
	 * after each placement so the next tree differs.
	 */
	public static long seed = new Random().nextLong();
	public static boolean scrollHeight = true;

	/** Colours of the bounding frame and of the origin marker. */
	private static final int FRAME = 0x8040ff80, ORIGIN = 0xffffd040;
	/**
	 * hover follows the aim every frame; pinned, once set, takes precedence in origin() until it
	 * is cleared.
	 */
	private static @Nullable BlockPos hover, pinned;
	/** Trees laid on the current drag, drawn as a row; released together on mouse-up. */
	private static final List<Pending> pending = new ArrayList<>();
	/**
	 * Bumped whenever the row changes and handed to GhostRenderer.show as the key of the row
	 * preview.
	 */
	private static long pendingKey;
	/**
	 * True between pressed() and released(); dragged() ignores movement otherwise.
	 */
	private static boolean pressing;

	/**
	 * A single daemon thread: generations run one at a time in submission order, and the thread
	 * does not keep the JVM alive on exit.
	 */
	private static final java.util.concurrent.ExecutorService WORKER =
			java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "BlockEdit tree");
				t.setDaemon(true);
				return t;
			});
	/**
	 * Last finished Result; volatile because the worker writes it and the render path reads it.
	 */
	private static volatile @Nullable Result latest;
	private static java.util.concurrent.@Nullable CompletableFuture<Result> running;
	/**
	 * Volatile because the worker's completion callback compares each result's key with it.
	 */
	private static volatile long runningKey;

	private TreeTool() {}

	/**
	 * Each vary() call consumes one draw from rr in a fixed order, so a given seed always yields
	 * the same variations; the sun angles are zeroed unless a fill uses autoshade, so moving the
	 * sun does not change the cache key of an unshaded tree.
	 */
	private static Params params() {
		boolean shade = trunkFill == Fill.AUTOSHADE || leafFill == Fill.AUTOSHADE;
		boolean sh = shapeKinds != 0;
		// A stream distinct from the Random(seed) that Gen uses for the shape itself.
		Random rr = new Random(seed * 31 + 7);
		// A third, separate stream, so the roots coin does not shift the parameter draws.
		boolean withRoots = rootsRandom ? new Random(seed ^ 0x5deece66dL).nextBoolean() : roots;
		return new Params(species,
				vary(rr, R_HEIGHT, height, 3, HEIGHT_MAX),
				vary(rr, R_TRUNK, trunk, 1, TRUNK_MAX),
				vary(rr, R_LEAN, lean, 0, 60),
				vary(rr, R_TRUNKS, trunks, 1, TRUNKS_MAX),
				vary(rr, R_TRUNK_LENGTH, trunkLength, 0, 95),
				vary(rr, R_BRANCHES, branches, 0, BRANCHES_MAX),
				vary(rr, R_BRANCH_THICKNESS, branchThickness, 1, 4),
				vary(rr, R_BRANCH_ANGLE, branchAngle, -30, 90),
				vary(rr, R_FOLIAGE, foliage, 1, FOLIAGE_MAX),
				vary(rr, R_DENSITY, density, 10, 100),
				vary(rr, R_BRANCH_LENGTH, branchLength, 20, 300),
				vary(rr, R_ROUNDNESS, roundness, 0, 100),
				withRoots, sh, shapeKinds, foliageOn,
				foliageKinds,
				// With the essence wood, shapes use the blocks closest in colour to the bark.
				sh && trunkFill == Fill.ESSENCE ? shapeMaterials(species) : null,
				seed, trunkFill, trunkFill == Fill.ESSENCE ? List.of() : List.copyOf(group(trunkGroup).blocks),
				leafFill, leafFill == Fill.ESSENCE ? List.of() : List.copyOf(group(leafGroup).blocks),
				shade ? fr.jalronor.blockedit.client.brush.Brush.sunAzimuth : 0,
				shade ? fr.jalronor.blockedit.client.brush.Brush.sunElevation : 0);
	}

	/** Perturbs one parameter around its base when it is rolled, clamped to its range. */
	private static int vary(Random rr, int bit, int v, int min, int max) {
		// The draw happens before the early return, so every parameter consumes exactly one value
		// and toggling one mask bit does not change the variation of the others.
		double u = rr.nextDouble() * 2 - 1;
		if ((randomMask & bit) == 0 || randomAmount == 0) return v;
		// The spread is at least a tenth of the range, so a base of zero still varies; for height
		// 9 (range 3 to 96) at 50 %, span is max(9, 9.3) × 0.5 = 4.65 and a draw u = 0.4 gives
		// round(10.86) = 11.
		double span = Math.max(Math.abs(v), (max - min) / 10.0) * randomAmount / 100.0;
		return Math.clamp(Math.round(v + u * span), min, max);
	}

	/**
	 * Linear search by exact name; a null name or one no group matches returns the current palette
	 * group.
	 */
	public static fr.jalronor.blockedit.client.editor.EditorPalette.Group group(@Nullable String name) {
		if (name != null)
			for (fr.jalronor.blockedit.client.editor.EditorPalette.Group g : fr.jalronor.blockedit.client.editor.EditorPalette.groups())
				if (g.name.equals(name)) return g;
		return fr.jalronor.blockedit.client.editor.EditorPalette.current();
	}

	/** Selects a species and snaps every control to its preset. */
	public static void setSpecies(Species s) {
		species = s;
		height = s.height;
		trunk = s.trunk;
		lean = s.lean;
		trunks = s.trunks;
		trunkLength = s.trunkLength;
		branches = s.branches;
		branchThickness = s.branchThickness;
		branchAngle = s.branchAngle;
		foliage = s.foliage;
		density = s.density;
		roots = s.roots;
		branchLength = 100;
		roundness = 70;
	}

	/** Shape templates, in the order of the shape material indices. */
	private static final BlockState[] TEMPLATES = {
			net.minecraft.world.level.block.Blocks.OAK_STAIRS.defaultBlockState(),
			net.minecraft.world.level.block.Blocks.OAK_SLAB.defaultBlockState(),
			net.minecraft.world.level.block.Blocks.OAK_FENCE.defaultBlockState(),
			net.minecraft.world.level.block.Blocks.OAK_TRAPDOOR.defaultBlockState(),
			net.minecraft.world.level.block.Blocks.OAK_SHELF.defaultBlockState(),
	};
	/**
	 * Per-species cache filled lazily by shapeMaterials().
	 */
	private static final Map<Species, Block[]> SHAPE_MATERIALS = new EnumMap<>(Species.class);

	/** The essence's own shape materials, indexed as the template array, each resolved once. */
	private static Block[] shapeMaterials(Species sp) {
		return SHAPE_MATERIALS.computeIfAbsent(sp, k -> {
			Block bark = k.log().getBlock();
			List<fr.jalronor.blockedit.client.context.BlockColors.Entry> all = fr.jalronor.blockedit.client.context.BlockColors.all();
			// The bark's colour.
			double[] lab = null;
			// When several entries match the bark, the last one wins.
			for (var e : all) if (e.block() == bark) lab = e.lab();
			Block[] out = new Block[TEMPLATES.length];
			for (int i = 0; i < TEMPLATES.length; i++) {
				double best = Double.MAX_VALUE;
				for (var e : all) {
					if (lab == null || fr.jalronor.blockedit.client.capabilities.ShapeVariants.convert(TEMPLATES[i], e.block()) == null) continue;
					// Squared distance in Lab space; the square root is not needed because only
					// the order of distances matters.
					double d = sq(e.lab()[0] - lab[0]) + sq(e.lab()[1] - lab[1]) + sq(e.lab()[2] - lab[2]);
					if (d < best) { best = d; out[i] = e.block(); }
				}
				// no shape-capable block found: fall back to plain planks.
				if (out[i] == null) out[i] = Gen.planks(bark);
			}
			return out;
		});
	}

	/** Rolls a new seed. */
	public static void reroll() {
		seed = new Random().nextLong();
	}

	/** Remembers where the tree would grow while unpinned (hover follows the aim). */
	public static void hover(@Nullable BlockHitResult hit) {
		// The cell next to the hit face, that is the free cell the trunk starts in.
		hover = hit == null ? null
				: hit.getBlockPos().relative(hit.getDirection());
	}

	/** Pins the tree at the aimed spot so parameter changes apply live. */
	public static void pin(@Nullable BlockHitResult hit) {
		// A null hit leaves the current pin untouched.
		if (hit != null) pinned = hit.getBlockPos().relative(hit.getDirection());
	}

	public static boolean isPinned() {
		return pinned != null;
	}

	public static void unpin() {
		pinned = null;
	}

	private static @Nullable BlockPos origin() {
		return pinned != null ? pinned : hover;
	}

	/** Drops one tree at the aimed spot and opens the drag row. */
	public static void pressed() {
		BlockPos at = origin();
		pending.clear();
		pressing = true;
		if (at != null) addPending(at);
	}

	/** Drops a tree at the aimed spot when the drag has moved far enough from the last one. */
	public static void dragged(@Nullable BlockHitResult hit) {
		// Distance is horizontal only: with spacing 6 the limit is 36, so a tree 4 and 4 blocks
		// away (32) blocks the drop while one 5 and 4 away (41) does not.
		if (!pressing || hit == null) return;
		BlockPos at = hit.getBlockPos().relative(hit.getDirection());
		double min = (double) spacing * spacing;
		for (Pending p : pending)
			if (sq(p.at.getX() - at.getX()) + sq(p.at.getZ() - at.getZ()) < min) return;
		addPending(at);
	}

	/**
	 * Builds synchronously so the tree exists before it joins the row, skips empty trees, and
	 * rerolls afterwards so the next tree of the drag is different.
	 */
	private static void addPending(BlockPos at) {
		Result r = current(true);
		if (r == null || r.blocks.isEmpty()) return;
		pending.add(new Pending(at.immutable(), r));
		pendingKey++;
		reroll();
	}

	/** Places every tree of the drag row at once. */
	public static void released() {
		pressing = false;
		if (pending.isEmpty()) return;
		List<Pending> list = List.copyOf(pending);
		pending.clear();
		pendingKey++;
		if (place(list)) pinned = null;
	}

	/** Plants the tree at the pinned spot, then rerolls. */
	public static void confirm() {
		if (pinned == null) return;
		Result r = current(true);
		if (r != null && place(List.of(new Pending(pinned, r)))) {
			pinned = null;
			reroll();
		}
	}

	/**
	 * A tree keeps its own generated Result, so rerolling the seed afterwards leaves the trees
	 * already in the row unchanged.
	 */
	private record Pending(BlockPos at, Result result) {}

	private static double sq(double v) {
		return v * v;
	}

	/**
	 * Merges all trees into one map of absolute positions so they go through a single
	 * DrawFill.apply call; where trees overlap, the later tree's block replaces the earlier one.
	 * Returns false when there is no level or nothing to write, and callers then keep their pin.
	 */
	private static boolean place(List<Pending> list) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return false;
		Long2ObjectLinkedOpenHashMap<BlockState> out = new Long2ObjectLinkedOpenHashMap<>();
		// One mutable position is reused for every cell; asLong() stores its value, so the reuse
		// is harmless.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (Pending p : list) {
			BlockPos at = p.at;
			p.result.blocks.forEach((key, s) -> {
				int y = BlockPos.getY(key);
				pos.set(at.getX() + BlockPos.getX(key), at.getY() + y, at.getZ() + BlockPos.getZ(key));
				// Cells in unloaded chunks or outside the build height are dropped.
				if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) return;
				BlockState old = level.getBlockState(pos);
				// Cells below the origin, the roots, are written whatever is there; others need
				// overwrite mode or an air or replaceable block.
				if (y < 0 || DrawFill.overwrite || old.isAir() || old.canBeReplaced())
					out.put(pos.asLong(), s);
			});
		}
		if (out.isEmpty()) return false;
		// The label uses the current species for every tree, with the count when several trees are
		// placed.
		return DrawFill.apply(out, list.size() == 1 ? "Arbre " + species.label
				: "Arbres " + species.label + " × " + list.size(), null);
	}

	// ---- render -------------------------------------------------------------

	private record Result(long key, Long2ObjectLinkedOpenHashMap<BlockState> blocks, BlockPos min, BlockPos max) {}

	/**
	 * With now set, builds on the calling thread and stores the result; otherwise it returns
	 * latest at once, even if built for other parameters, and starts a worker job when none is
	 * running for the current key.
	 */
	private static @Nullable Result current(boolean now) {
		Params p = params();
		long key = p.key();
		Result r = latest;
		if (r != null && r.key == key) return r;
		if (now) return latest = r = generate(p, key);
		// The frame must never stall on the generator: trees are built on a worker and shown once
		// they land; a stale result is only kept when nothing is shown yet.
		if (running == null || runningKey != key) {
			// cancel(false) does not stop the worker; the key test in the callback below is what
			// keeps an outdated tree from replacing a newer one.
			if (running != null) running.cancel(false);
			runningKey = key;
			running = java.util.concurrent.CompletableFuture.supplyAsync(() -> generate(p, key), WORKER)
					.whenComplete((res, err) -> {
						// res is null when generation threw; a result whose key no longer matches
						// is still shown if nothing has been shown yet.
						if (res != null && (latest == null || res.key == runningKey)) latest = res;
					});
		}
		return r;
	}

	/**
	 * Draws two previews: the drag row as one ghost set anchored at its first tree with a marker
	 * on each tree, then the live tree at origin() with its bounding frame and a thicker origin
	 * marker when pinned.
	 */
	public static void renderWorld() {
		if (!pending.isEmpty()) {
			BlockPos base = pending.getFirst().at;
			// The copy fixes the list the supplier sees, since pending changes on later drags.
			List<Pending> list = List.copyOf(pending);
			fr.jalronor.blockedit.client.ghost.GhostRenderer.show("tree-chain", pendingKey, base, () -> {
				fr.jalronor.blockedit.client.ghost.GhostSet set = new fr.jalronor.blockedit.client.ghost.GhostSet();
				for (Pending p : list) {
					BlockPos rel = p.at.subtract(base);
					// Each tree's cells are shifted by its position relative to the first tree.
					p.result.blocks.forEach((key, s) -> set.add(BlockPos.of(key).offset(rel), s));
				}
				return set;
			});
			for (Pending p : list)
				Gizmos.cuboid(new AABB(p.at), GizmoStyle.stroke(ORIGIN, 2f)).setAlwaysOnTop();
		}
		BlockPos at = origin();
		if (at == null) return;
		Result r = current(false);
		if (r == null) return;
		fr.jalronor.blockedit.client.ghost.GhostRenderer.show("tree", r.key, at, () -> DrawFill.ghosts(r.blocks));
		// The upper corner gets +1 because min and max are inclusive cell coordinates while the
		// box must cover the whole last cell.
		Gizmos.cuboid(new AABB(at.offset(r.min).getX(), at.getY() + r.min.getY(), at.getZ() + r.min.getZ(),
				at.getX() + r.max.getX() + 1, at.getY() + r.max.getY() + 1, at.getZ() + r.max.getZ() + 1),
				GizmoStyle.stroke(FRAME, 1f)).setAlwaysOnTop();
		Gizmos.cuboid(new AABB(at), GizmoStyle.stroke(ORIGIN, pinned != null ? 3f : 1.5f)).setAlwaysOnTop();
	}

	/**
	 * Height counts from the ground at y 0, or from the lowest cell when that is higher, so roots
	 * below ground do not count: bounds from -3 to 11 give 11 - 0 + 1 = 12.
	 */
	public static String status() {
		Result r = latest;
		if (r == null) return "…";
		return "Hauteur " + (r.max.getY() - Math.max(0, r.min.getY()) + 1)
				+ " · " + r.blocks.size() + " blocs";
	}

	public static String hint() {
		return pinned != null ? "Clic G / Entrée = poser · Échap = libérer"
				: "Clic G = poser · clic D = épingler";
	}

	// ---- export -------------------------------------------------------------

	private static @Nullable Stamp stamp(String name) {
		Result r = current(true);
		if (r == null || r.blocks.isEmpty()) {
			fr.jalronor.blockedit.client.tools.ToolSlot.overlay("§cAucun arbre à enregistrer.");
			return null;
		}
		var size = new net.minecraft.core.Vec3i(r.max.getX() - r.min.getX() + 1,
				r.max.getY() - r.min.getY() + 1, r.max.getZ() - r.min.getZ() + 1);
		BlockState[] states = new BlockState[size.getX() * size.getY() * size.getZ()];
		r.blocks.forEach((key, s) -> states[Stamp.index(size,
				BlockPos.getX(key) - r.min.getX(), BlockPos.getY(key) - r.min.getY(),
				BlockPos.getZ(key) - r.min.getZ())] = s);
		return new Stamp(name, size, states);
	}

	/**
	 * The species label followed by the low 24 bits of the seed in hex, so at most six hex digits.
	 */
	private static String fileName() {
		return species.label + " " + Long.toHexString(seed & 0xffffffL);
	}

	public static void saveBlueprint() {
		Stamp s = stamp(fileName());
		if (s != null) Blueprints.save(s, s.name(), "Arbres", "arbre");
	}

	public static void saveSchematic() {
		Stamp s = stamp(fileName());
		if (s != null) SchematicExport.exportStamp(s, s.name(), SchematicExport.Format.SCHEM);
	}

	// ---- settings -----------------------------------------------------------

	public static void load(Properties p) {
		try {
			species = Species.valueOf(p.getProperty("tree-species", "OAK"));
			trunkFill = Fill.valueOf(p.getProperty("tree-trunk-fill", "ESSENCE"));
			leafFill = Fill.valueOf(p.getProperty("tree-leaf-fill", "ESSENCE"));
		} catch (IllegalArgumentException e) {
			species = Species.OAK;
			trunkFill = leafFill = Fill.ESSENCE;
		}
		height = DrawFill.intProp(p, "tree-height", species.height, 3, HEIGHT_MAX);
		trunk = DrawFill.intProp(p, "tree-trunk", species.trunk, 1, TRUNK_MAX);
		lean = DrawFill.intProp(p, "tree-lean", species.lean, 0, 60);
		trunks = DrawFill.intProp(p, "tree-trunks", species.trunks, 1, TRUNKS_MAX);
		trunkLength = DrawFill.intProp(p, "tree-trunk-length", species.trunkLength, 0, 95);
		branches = DrawFill.intProp(p, "tree-branches", species.branches, 0, BRANCHES_MAX);
		branchThickness = DrawFill.intProp(p, "tree-branch-thickness", species.branchThickness, 1, 4);
		branchAngle = DrawFill.intProp(p, "tree-branch-angle", species.branchAngle, -30, 90);
		foliage = DrawFill.intProp(p, "tree-foliage", species.foliage, 1, FOLIAGE_MAX);
		density = DrawFill.intProp(p, "tree-density", species.density, 10, 100);
		roots = Boolean.parseBoolean(p.getProperty("tree-roots", "" + species.roots));
		branchLength = DrawFill.intProp(p, "tree-branch-length", 100, 20, 300);
		shapeKinds = DrawFill.intProp(p, "tree-shape-kinds", 31, 0, 31);
		foliageKinds = DrawFill.intProp(p, "tree-foliage-kinds", 1, 0, 7);
		foliageOn = Boolean.parseBoolean(p.getProperty("tree-foliage-on", "true"));
		roundness = DrawFill.intProp(p, "tree-roundness", 70, 0, 100);
		shapes = Boolean.parseBoolean(p.getProperty("tree-shapes", "false"));
		// An explicit "shapes off" turns every shape kind off.
		if (p.containsKey("tree-shapes") && !shapes) shapeKinds = 0;
		rootsRandom = Boolean.parseBoolean(p.getProperty("tree-roots-random", "false"));
		randomAmount = DrawFill.intProp(p, "tree-random-amount", 0, 0, 100);
		randomMask = DrawFill.intProp(p, "tree-random-mask", 0, 0, 4095);
		trunkGroup = p.getProperty("tree-trunk-group");
		leafGroup = p.getProperty("tree-leaf-group");
		scrollHeight = Boolean.parseBoolean(p.getProperty("tree-scroll-height", "true"));
		spacing = DrawFill.intProp(p, "tree-spacing", 6, 1, SPACING_MAX);
	}

	/**
	 * Writes every control under the same keys load() reads; a null group removes its key so
	 * load() yields null again.
	 */
	public static void save(Properties p) {
		p.setProperty("tree-species", species.name());
		p.setProperty("tree-trunk-fill", trunkFill.name());
		p.setProperty("tree-leaf-fill", leafFill.name());
		p.setProperty("tree-height", "" + height);
		p.setProperty("tree-trunk", "" + trunk);
		p.setProperty("tree-lean", "" + lean);
		p.setProperty("tree-trunks", "" + trunks);
		p.setProperty("tree-trunk-length", "" + trunkLength);
		p.setProperty("tree-branches", "" + branches);
		p.setProperty("tree-branch-thickness", "" + branchThickness);
		p.setProperty("tree-branch-angle", "" + branchAngle);
		p.setProperty("tree-foliage", "" + foliage);
		p.setProperty("tree-density", "" + density);
		p.setProperty("tree-roots", "" + roots);
		p.setProperty("tree-roots-random", "" + rootsRandom);
		p.setProperty("tree-random-amount", "" + randomAmount);
		p.setProperty("tree-random-mask", "" + randomMask);
		p.setProperty("tree-branch-length", "" + branchLength);
		p.setProperty("tree-shape-kinds", "" + shapeKinds);
		p.setProperty("tree-foliage-kinds", "" + foliageKinds);
		p.setProperty("tree-foliage-on", "" + foliageOn);
		p.setProperty("tree-roundness", "" + roundness);
		p.setProperty("tree-shapes", "" + (shapeKinds != 0));
		if (trunkGroup != null) p.setProperty("tree-trunk-group", trunkGroup);
		else p.remove("tree-trunk-group");
		if (leafGroup != null) p.setProperty("tree-leaf-group", leafGroup);
		else p.remove("tree-leaf-group");
		p.setProperty("tree-scroll-height", "" + scrollHeight);
		p.setProperty("tree-spacing", "" + spacing);
	}

	// ---- generation ---------------------------------------------------------

	private static Result generate(Params p, long key) {
		Gen g = new Gen(p);
		g.build();
		Long2ObjectLinkedOpenHashMap<BlockState> out = g.materials();
		int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
		int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
		for (long l : out.keySet()) {
			int x = BlockPos.getX(l), y = BlockPos.getY(l), z = BlockPos.getZ(l);
			min[0] = Math.min(min[0], x);
			min[1] = Math.min(min[1], y);
			min[2] = Math.min(min[2], z);
			max[0] = Math.max(max[0], x);
			max[1] = Math.max(max[1], y);
			max[2] = Math.max(max[2], z);
		}
		if (out.isEmpty()) return new Result(key, out, BlockPos.ZERO, BlockPos.ZERO);
		return new Result(key, out, new BlockPos(min[0], min[1], min[2]), new BlockPos(max[0], max[1], max[2]));
	}

	/**
	 * Immutable snapshot of every input of a generation, safe to hand to the worker while the
	 * static controls keep changing.
	 */
	private record Params(Species species, int height, int trunk, int lean, int trunks, int trunkLength,
			int branches, int branchThickness, int branchAngle, int foliage, int density, int branchLength,
			int roundness, boolean roots,
			boolean shapes, int shapeKinds, boolean foliageOn, int foliageKinds,
			@Nullable Block[] shapeMaterials, long seed, TreeTool.Fill trunkFill,
			List<BlockState> trunkBlocks, TreeTool.Fill leafFill, List<BlockState> leafBlocks, int sunAz, int sunEl) {
		/** A seeded tree is deterministic, so hashing the parameters keys the cache reliably. */
		long key() {
			// Folds the record hash, the seed and the contents of the shape material array into
			// one long used as the cache key.
			return hashCode() * 31L + Long.hashCode(seed) + java.util.Arrays.hashCode(shapeMaterials);
		}
	}

	/**
	 * Two phases: build() fills cells with abstract parts in origin-relative coordinates, then
	 * materials() turns them into block states. The order of rand() calls fixes the tree for a
	 * seed, so reordering or adding calls changes every tree; noise() is keyed by position and
	 * does not depend on call order.
	 */
	private static final class Gen {
		/** What a generated cell becomes. */
		private enum Part { LOG, ROOT, TWIG, LEAF, PLANT, STAIR, STAIR_TOP, SLAB, SLAB_TOP, SHELF, TRAPDOOR }

		/**
		 * axis orients logs and roots; facing orients stairs, shelves and trapdoors, and put()
		 * sets it to NORTH.
		 */
		private record Cell(Part part, net.minecraft.core.Direction.Axis axis, net.minecraft.core.Direction facing) {}
		private final Params p;
		private final Random rnd;
		/** Long-keyed: no BlockPos boxing per generated block. */
		private final Long2ObjectLinkedOpenHashMap<Cell> cells = new Long2ObjectLinkedOpenHashMap<>();
		/** Branch ends that get a leaf cluster. */
		private final List<double[]> clusters = new ArrayList<>();
		/** Base of each trunk, where the roots start. */
		private final List<Vec3> trunkBases = new ArrayList<>();

		Gen(Params p) {
			this.p = p;
			this.rnd = new Random(p.seed);
		}

		private double rand(double a, double b) {
			return a + rnd.nextDouble() * (b - a);
		}

		/** Hash noise in [0,1): fixed per block, so detail never shimmers between rebuilds. */
		private double noise(long pos, int salt) {
			// Mixes position, seed and salt into a hash and keeps its low 24 bits divided by 2^24,
			// so values lie in [0,1); each salt gives an independent field over the same cells.
			return (HashCommon.mix(pos ^ p.seed ^ salt * -7046029254386353131L) & 0xffffffL) / (double) 0x1000000;
		}

		/**
		 * Higher rank wins in put(): a leaf landing on a log is ignored, while a log replaces a
		 * leaf.
		 */
		private static int rank(Part part) {
			return switch (part) { case LOG -> 5; case ROOT -> 4; case TWIG -> 3; case LEAF -> 2; case PLANT -> 0; default -> 1; };
		}

		/**
		 * Equal rank does not replace, so the first axis written for a cell stays.
		 */
		private void put(int x, int y, int z, Part part, net.minecraft.core.Direction.Axis axis) {
			long l = BlockPos.asLong(x, y, z);
			Cell old = cells.get(l);
			if (old == null || rank(old.part) < rank(part))
				cells.put(l, new Cell(part, axis, net.minecraft.core.Direction.NORTH));
		}

		/**
		 * Samples the segment every 0.3 block or less so no cell is skipped, interpolating
		 * thickness from ta to tb; below 1.5 a sample is one cell, otherwise a ball of radius th /
		 * 2. The axis follows the dominant component of the direction.
		 */
		private void limb(Vec3 a, Vec3 b, double ta, double tb, Part part, boolean twigEnd) {
			Vec3 d = b.subtract(a);
			double len = d.length();
			if (len < 1e-6) return;
			net.minecraft.core.Direction.Axis axis = abs(d.y) >= abs(d.x) && abs(d.y) >= abs(d.z)
					? net.minecraft.core.Direction.Axis.Y : abs(d.x) >= abs(d.z) ? net.minecraft.core.Direction.Axis.X : net.minecraft.core.Direction.Axis.Z;
			int steps = (int) ceil(len / 0.3);
			for (int i = 0; i <= steps; i++) {
				double t = (double) i / steps;
				Vec3 c = a.add(d.scale(t));
				double th = ta + (tb - ta) * t;
				// With twigEnd, thin samples beyond 60 % of the segment become twigs.
				Part pt = twigEnd && th < 1.5 && t > 0.6 ? Part.TWIG : part;
				if (th < 1.5) put((int) floor(c.x), (int) floor(c.y), (int) floor(c.z), pt, axis);
				else {
					double r = th / 2;
					// The 0.1 slack admits borderline cells; for th = 3, r = 1.5, r2 = 2.35 and a
					// 5 × 5 × 5 box is scanned.
					double r2 = r * r + 0.1;
					int ri = (int) ceil(r);
					for (int x = (int) floor(c.x) - ri; x <= (int) floor(c.x) + ri; x++)
						for (int y = (int) floor(c.y) - ri; y <= (int) floor(c.y) + ri; y++)
							for (int z = (int) floor(c.z) - ri; z <= (int) floor(c.z) + ri; z++)
								if (sq(x + 0.5 - c.x) + sq(y + 0.5 - c.y) + sq(z + 0.5 - c.z) <= r2)
									put(x, y, z, pt, axis);
				}
			}
		}

		/** A leaf ellipsoid with a noisy edge; density thins it and droop hangs strands below it. */
		private void blob(Vec3 c, double rx, double ry, double rz, double droop) {
			double dens = p.density / 100.0;
			// roundFactor() can reach 1 + 1.65 × (1 - roundness / 100), so the scan box is grown
			// by that factor; at roundness 0 it is 2.65 times the radii.
			double grow = 1 + 1.65 * (1 - p.roundness / 100.0);
			double scale = min(rx, min(ry, rz));
			int x0 = (int) floor(c.x - rx * grow), x1 = (int) floor(c.x + rx * grow);
			int y0 = (int) floor(c.y - ry * grow), y1 = (int) floor(c.y + ry * grow);
			int z0 = (int) floor(c.z - rz * grow), z1 = (int) floor(c.z + rz * grow);
			for (int x = x0; x <= x1; x++)
				for (int y = y0; y <= y1; y++)
					for (int z = z0; z <= z1; z++) {
						// Normalized ellipsoid distance, 1 on the nominal surface; the noisy round
						// factor moves that surface in or out per cell.
						double d = sqrt(sq((x + 0.5 - c.x) / rx) + sq((y + 0.5 - c.y) / ry) + sq((z + 0.5 - c.z) / rz));
						if (d > roundFactor(x + 0.5, y + 0.5, z + 0.5, scale)) continue;
						long l = BlockPos.asLong(x, y, z);
						// The core is kept denser than the edge.
						double keep = d < 0.6 ? min(1.0, dens + 0.3) : dens;
						if (noise(l, 1) >= keep) continue;
						put(x, y, z, Part.LEAF, net.minecraft.core.Direction.Axis.Y);
						// Only cells in the lower part and outer shell of the blob may drop a
						// strand of 1 to 3 leaves straight down.
						if (droop > 0 && y <= c.y - ry * 0.4 && d > 0.55 && noise(l, 2) < droop) {
						int n = 1 + (int) (noise(l, 3) * 3);
						for (int k = 1; k <= n; k++) put(x, y - k, z, Part.LEAF, net.minecraft.core.Direction.Axis.Y);
						}
					}
		}

		/**
		 * For each trunk: spread the azimuth, walk the trunk upward in unit steps, wrap it in
		 * tapered logs, grow branches along the crown zone and add the canopy. Clusters, plants,
		 * roots and shapes follow once all trunks exist, shapes last because they look for free
		 * cells beside the finished wood.
		 */
		void build() {
			Crown crown = p.species.crown;
			double h = p.height, R = p.foliage;
			int n = p.trunks;
			double baseAz = rand(0, TAU);
			// The crown rises by this share of the height: palms stay bare longer than a birch.
			double crownBottom = Math.max(1, h * p.trunkLength / 100.0);
			for (int t = 0; t < n; t++) {
				// Trunks are spaced evenly around the circle, with jitter only when there are
				// several.
				double az = baseAz + TAU * t / n + (n > 1 ? rand(-0.3, 0.3) : 0);
				// Several trunks splay by at least 12 degrees in total plus up to 8; with lean 0
				// and two trunks each leans 12 to 20 degrees.
				double lean = toRadians(p.lean + (n > 1 ? Math.max(0, 12 - p.lean) + rand(0, 8) : 0));
				// Several trunks are moved off the centre by 0.6 of the trunk width, at least 1;
				// trunk 2 gives 1.2.
				double off = n > 1 ? Math.max(1, p.trunk * 0.6) : 0;
				// Odd trunk widths are centred on the base cell, even ones straddle the origin.
				double cx = (p.trunk % 2 == 1 ? 0.5 : 0) + cos(az) * off;
				double cz = (p.trunk % 2 == 1 ? 0.5 : 0) + sin(az) * off;
				Vec3 base = new Vec3(cx, 0, cz);
				trunkBases.add(base);
				// The trunk stops below the canopy centre: a ROUND crown of height 9 and foliage 3
				// stops at 9 - 1.8 = 7.2; several trunks also get 80 to 100 % of that.
				double top = Math.max(2, switch (crown) {
					case CONE -> h - 3;
					case UMBRELLA -> h - Math.max(1, R * 0.3);
					case ROUND, DROOPING -> h - R * 0.6;
					case WIDE -> h - R * 0.5;
					case PALM -> h - 1;
					default -> h - 1;
				}) * (n > 1 ? rand(0.8, 1.0) : 1.0);
				List<Vec3> pts = new ArrayList<>();
				Vec3 pos = base;
				pts.add(pos);
				// The drift accumulates over the walk, so the trunk bends gradually instead of
				// zigzagging; palms get none.
				double wob = crown == Crown.PALM ? 0 : 0.06;
				double dx = 0, dz = 0;
				while (pos.y < top) {
					double f = pos.y / top;
					// A palm leans fully at the base and only a quarter at the top, giving its
					// curved trunk.
					double a = crown == Crown.PALM ? lean * (1 - 0.75 * f) : lean;
					dx += rand(-wob, wob);
					dz += rand(-wob, wob);
					Vec3 dir = new Vec3(cos(az) * sin(a) + dx, cos(a), sin(az) * sin(a) + dz).normalize();
					pos = pos.add(dir);
					pts.add(pos);
				}
				// The trunk tapers from its full thickness to 60 % at the top (at least 1).
				double t0 = p.trunk, t1 = p.trunk < 2 ? 1 : Math.max(1, p.trunk * 0.6);
				for (int i = 1; i < pts.size(); i++) {
					double fa = (i - 1.0) / (pts.size() - 1), fb = (double) i / (pts.size() - 1);
					limb(pts.get(i - 1), pts.get(i), t0 + (t1 - t0) * fa, t0 + (t1 - t0) * fb, Part.LOG, false);
				}
				Vec3 tip = pts.getLast();
				// Branches are shared out with the remainder going to the first trunks: 5 branches
				// on 2 trunks give 3 and 2.
				int count = p.branches / n + (t < p.branches % n ? 1 : 0);
				if (crown != Crown.PALM)
					for (int b = 0; b < count; b++) {
						// Places branch b in its own slice of the zone between crownBottom and the
						// top, with jitter inside the slice, capped at 0.95; with crownBottom 3.6,
						// top 7.2 and 5 branches, branch 0 with jitter 0.5 lands at 0.5 + 0.5 ×
						// 0.5 / 5 = 0.55.
						double f = Math.min(0.95, crownBottom / Math.max(1, top)
								+ (1 - crownBottom / Math.max(1, top)) * (b + rand(0.2, 0.8)) / Math.max(1, count));
						Vec3 start = pts.get(Math.clamp((int) Math.round(f * (pts.size() - 1)), 0, pts.size() - 1));
						// Each branch turns a fixed 2.39996 radians from the previous one, plus
						// jitter, so successive branches do not line up.
						double baz = az + b * 2.39996 + rand(-0.35, 0.35);
						double el = toRadians(p.branchAngle + rand(-10, 10));
						double len = (switch (crown) {
							case CONE -> R * (1 - f) + 1; case NARROW -> R * rand(0.4, 0.7);
							case WIDE -> R * rand(1.0, 1.4); case UMBRELLA -> R * rand(0.8, 1.2);
							case DROOPING -> R * rand(0.7, 1.1); default -> R * rand(0.7, 1.1);
						}) * p.branchLength / 100.0 + p.branchThickness;
						Vec3 dir = new Vec3(cos(baz) * cos(el), sin(el), sin(baz) * cos(el));
						Vec3 mid = start.add(dir.scale(len * 0.5)).add(0,
								crown == Crown.UMBRELLA ? len * 0.2 : 0, 0);
						Vec3 end = mid.add(dir.scale(len * 0.5)).add(rand(-0.5, 0.5),
								crown == Crown.UMBRELLA ? len * 0.25 : rand(-0.3, 0.6), rand(-0.5, 0.5));
						double bt = p.branchThickness;
						// Two segments taper from full thickness to 70 % and then to 1; only the
						// outer one may end in twigs, and only when fence shapes are enabled.
						limb(start, mid, bt, Math.max(1, bt * 0.7), Part.LOG, false);
						limb(mid, end, Math.max(1, bt * 0.7), 1, Part.LOG, p.shapes && (p.shapeKinds & FENCES) != 0);
						// Cones get no end clusters because their tiers already cover the
						// branches.
						if (crown != Crown.CONE) clusters.add(new double[]{end.x, end.y, end.z, len});
					}
				if (p.foliageOn) foliage(crown, tip, top, crownBottom, R, pts);
				if (p.foliageOn && crown == Crown.PALM) fronds(tip, count, R);
			}
			// Clusters wait until every trunk is done, so they use rand() only after all trunk and
			// branch draws.
			if (p.foliageOn)
				for (double[] c : clusters) clusterAt(crown, new Vec3(c[0], c[1], c[2]), R);
			if (p.foliageOn) plants();
			if (p.roots) roots();
			if (p.shapes) { smoothWood(); flare(); }
		}

		/**
		 * Lays the main canopy on the trunk tip, one shape per crown; CONE instead stacks flat
		 * tiers along the trunk.
		 */
		private void foliage(Crown crown, Vec3 tip, double top, double crownBottom, double R, List<Vec3> trunk) {
			double h = p.height;
			switch (crown) {
				case ROUND -> { blob(tip.add(0, R * 0.3, 0), R, R * 0.85, R, 0); }
				case NARROW -> {
					// A tall ellipsoid spanning the zone between crownBottom and the height, at
					// least 2 blocks high in each half.
					double ch = Math.max(2, (h - crownBottom) / 2);
					blob(new Vec3(tip.x, h - ch, tip.z), Math.max(1.5, R * 0.8), ch + 0.5, Math.max(1.5, R * 0.8), 0);
				}
				case CONE -> {
					double dens = p.density / 100.0;
					// Tiers run from crownBottom to three blocks above the top; the radius shrinks
					// with height and odd layers are cut to 60 %, which gives the stepped layers.
					int last = (int) ceil(top) + 3;
					for (int y = (int) floor(crownBottom); y <= last; y++) {
						double f = (y - crownBottom) / Math.max(1.0, last - crownBottom);
						double r = R * pow(1 - f, 1.15) + 0.4;
						if (y % 2 == 1) r *= 0.6;
						// Each tier is centred where the possibly leaning trunk is at that height.
						Vec3 axis = at(trunk, y + 0.5);
						double cx = axis.x, cz = axis.z;
						// Only the lower three quarters are made irregular, so the tip stays
						// pointed.
						if (f < 0.75) r *= roundFactor(cx, y, cz, 1);
						for (int x = (int) floor(cx - r); x <= (int) floor(cx + r); x++)
							for (int z = (int) floor(cz - r); z <= (int) floor(cz + r); z++) {
								double d = sqrt(sq(x + 0.5 - cx) + sq(z + 0.5 - cz)) / Math.max(0.5, r);
								if (d > 1) continue;
								long l = BlockPos.asLong(x, y, z);
								if (noise(l, 4) < (d < 0.6 ? min(1.0, dens + 0.3) : dens))
									put(x, y, z, Part.LEAF, net.minecraft.core.Direction.Axis.Y);
							}
						// Step-off collars anchor each tier on the trunk.
						int ax = (int) floor(cx), az = (int) floor(cz);
						// Four leaves around the trunk at each tier below the top tie the tiers to
						// the trunk.
						if (y <= Math.ceil(top))
							for (var d : net.minecraft.core.Direction.Plane.HORIZONTAL)
								put(ax + d.getStepX(), y, az + d.getStepZ(), Part.LEAF, net.minecraft.core.Direction.Axis.Y);
					}
					Vec3 head = at(trunk, top);
					// A spike of three leaves above the trunk top.
					for (int k = 1; k <= 3; k++)
						put((int) floor(head.x), (int) ceil(top) + k, (int) floor(head.z), Part.LEAF, net.minecraft.core.Direction.Axis.Y);
				}
				case UMBRELLA -> blob(tip.add(0, 1, 0), R * 0.8, Math.max(1, R * 0.3), R * 0.8, 0);
				case WIDE -> blob(tip.add(0, R * 0.2, 0), R * 1.2, R * 0.6, R * 1.2, 0);
				case DROOPING -> blob(tip.add(0, R * 0.2, 0), R * 1.1, R * 0.7, R * 1.1, 0.35);
				// Palm: a small tuft at the root of the fronds.
				case PALM -> blob(tip.add(0, 0.5, 0), 1.5, 1.2, 1.5, 0);
			}
		}

		/**
		 * Interpolates along the trunk polyline at height y; a flat segment uses its first point,
		 * and above the last point its x and z are kept.
		 */
		private static Vec3 at(List<Vec3> trunk, double y) {
			for (int i = 1; i < trunk.size(); i++) {
				Vec3 a = trunk.get(i - 1), b = trunk.get(i);
				if (b.y >= y) return a.add(b.subtract(a).scale(b.y - a.y < 1e-6 ? 0 : Math.clamp((y - a.y) / (b.y - a.y), 0, 1)));
			}
			Vec3 last = trunk.getLast();
			return new Vec3(last.x, y, last.z);
		}

		/** Smooth 3D value noise from lattice hashes, for lumpy, lobed boundaries. */
		private double smooth(double x, double y, double z) {
			int xi = (int) floor(x), yi = (int) floor(y), zi = (int) floor(z);
			double fx = fade(x - xi), fy = fade(y - yi), fz = fade(z - zi);
			double v = 0;
			for (int dx = 0; dx <= 1; dx++)
				for (int dy = 0; dy <= 1; dy++)
					for (int dz = 0; dz <= 1; dz++) {
						double w = (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
						v += w * noise(BlockPos.asLong(xi + dx, yi + dy, zi + dz), 7);
					}
			return v;
		}

		/**
		 * Smoothstep: 0 at 0, 1 at 1, with zero slope at both ends so cell borders do not show.
		 */
		private static double fade(double t) {
			return t * t * (3 - 2 * t);
		}

		/** Radius multiplier from a 3D noise field, stronger the less round the crown is. */
		private double roundFactor(double x, double y, double z, double scale) {
			double irregular = 1 - p.roundness / 100.0;
			if (irregular <= 0) return 1;
			double s = Math.max(1.5, scale * 2);
			double s2 = Math.max(1, s / 2.5);
			double n = (smooth(x / s, y / s, z / s) * 2 - 1) * 1.1
					+ (smooth(x / s2 + 31.7, y / s2, z / s2) * 2 - 1) * 0.55;
			return Math.max(0.15, 1 + irregular * n);
		}

		private void clusterAt(Crown crown, Vec3 c, double R) {
			// Cluster size is 45 to 65 % of the foliage radius plus 0.8; foliage 4 gives 2.6 to
			// 3.4.
			double s = R * rand(0.45, 0.65) + 0.8;
			switch (crown) {
				case NARROW -> blob(c, s * 0.6, s * 0.8, s * 0.6, 0);
				case WIDE -> blob(c, s * 1.1, s * 0.6, s * 1.1, 0);
				case UMBRELLA -> blob(c.add(0, 1, 0), s * 1.2, Math.max(1, s * 0.35), s * 1.2, 0);
				case DROOPING -> blob(c, s, s * 0.7, s, 0.35);
				default -> blob(c, s, s * 0.8, s, 0);
			}
		}

		/** Palm fronds: arcs bending down from the tip, with side leaves hanging along most of them. */
		private void fronds(Vec3 tip, int count, double R) {
			// At least three fronds. Each walks in half-block steps, bending down a little more
			// each step as the y component drops by 0.09 before renormalizing, and gets side
			// leaves, thinned by density, over its first three quarters.
			int n = Math.max(3, count);
			double az0 = rand(0, TAU);
			double dens = p.density / 100.0;
			for (int i = 0; i < n; i++) {
				double az = az0 + TAU * i / n + rand(-0.2, 0.2);
				double el = toRadians(p.branchAngle + rand(-10, 10));
				Vec3 dirH = new Vec3(cos(az), 0, sin(az));
				Vec3 side = new Vec3(-sin(az), 0, cos(az));
				Vec3 v = new Vec3(dirH.x * cos(el), sin(el), dirH.z * cos(el));
				Vec3 pos = tip.add(0, 0.5, 0);
				double len = R * rand(0.85, 1.15) * p.branchLength / 100.0;
				double walked = 0;
				while (walked < len) {
					pos = pos.add(v.scale(0.5));
					walked += 0.5;
					v = v.add(0, -0.09, 0).normalize();
					int x = (int) floor(pos.x), y = (int) floor(pos.y), z = (int) floor(pos.z);
					put(x, y, z, Part.LEAF, net.minecraft.core.Direction.Axis.Y);
					if (walked < len * 0.75)
						for (int s = -1; s <= 1; s += 2) {
							Vec3 q = pos.add(side.scale(s * 0.9)).add(0, -0.4, 0);
							if (noise(BlockPos.asLong((int) floor(q.x), (int) floor(q.y), (int) floor(q.z)), 5) < dens)
								put((int) floor(q.x), (int) floor(q.y), (int) floor(q.z), Part.LEAF, net.minecraft.core.Direction.Axis.Y);
						}
				}
			}
		}

		/** Roots: curving segments spreading from each trunk base; mangroves get arching prop roots. */
		private void roots() {
			// Four to six roots per trunk base, thickness tapering outward. Plain roots slope from
			// 0.5 down to 1.5 to 3 below ground; mangrove prop roots start 2 to 4 above ground and
			// fall on a quadratic curve to -1.5, so they arch.
			boolean prop = p.species == Species.MANGROVE;
			for (Vec3 base : trunkBases) {
				int n = 4 + rnd.nextInt(3);
				double az0 = rand(0, TAU);
				for (int i = 0; i < n; i++) {
					double az = az0 + TAU * i / n + rand(-0.3, 0.3);
					Vec3 out = new Vec3(cos(az), 0, sin(az));
					double reach = p.trunk * 0.5 + rand(2, 4) + (prop ? 1 : 0);
					double startY = prop ? rand(2, 4) : 0.5;
					double endY = prop ? -1.5 : -rand(1.5, 3);
					// Six segments per root.
					Vec3 prev = base.add(out.scale(p.trunk * 0.4)).add(0, startY, 0);
					int steps = 6;
					for (int s = 1; s <= steps; s++) {
						double f = (double) s / steps;
						double y = startY + (endY - startY) * (prop ? f * f : f);
						Vec3 next = base.add(out.scale(p.trunk * 0.4 + reach * f)).add(0, y, 0);
						// Thick at the trunk end, tapering like the stems above.
						limb(prev, next, Math.max(1, p.trunk * 0.5 * (1 - f)), 1, Part.ROOT, false);
						prev = next;
					}
				}
			}
		}

		/**
		 * Fills the notches beside the wood with stairs, or slabs when stairs are off, facing back
		 * towards the logs.
		 */
		private void smoothWood() {
			// Candidates are collected first and placed afterwards, so the map is not changed
			// while it is being iterated and new stairs do not spawn more stairs.
			boolean stairs = (p.shapeKinds & STAIRS) != 0;
			boolean slabs = (p.shapeKinds & SLABS) != 0;
			if (!stairs && !slabs) return;
			// A free cell framed by a log beside it and a log under or over it; some are skipped.
			List<long[]> out = new ArrayList<>();
			for (var e : cells.long2ObjectEntrySet()) {
				if (e.getValue().part != Part.LOG) continue;
				long l = e.getLongKey();
				int x = BlockPos.getX(l), y = BlockPos.getY(l), z = BlockPos.getZ(l);
				for (var d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
					int ax = x + d.getStepX(), az = z + d.getStepZ();
					// A candidate sits in the inner corner of an L of logs: a log beside it at the
					// log's height and a log above or below it; v 1 makes a bottom stair resting
					// on that log, v -1 a top stair hanging under it. Cells below y 1 are left
					// free and 15 % of candidates are skipped.
					for (int v = 1; v >= -1; v -= 2) {
						int ay = y + v;
						long a = BlockPos.asLong(ax, ay, az);
						if (ay < 1 || cells.containsKey(a)) continue;
						Cell support = cells.get(BlockPos.asLong(ax, y, az));
						Cell beside = cells.get(BlockPos.asLong(x, ay, z));
						if (support == null || support.part != Part.LOG
								|| beside == null || beside.part != Part.LOG || noise(a, 14) < 0.15) continue;
						out.add(new long[]{a, d.getOpposite().ordinal(), v});
					}
				}
			}
			for (long[] o : out) {
				// The same cell can be collected from several logs; the first entry wins.
				if (cells.containsKey(o[0])) continue;
				boolean bottom = o[2] == 1;
				Part part = stairs ? (bottom ? Part.STAIR : Part.STAIR_TOP) : (bottom ? Part.SLAB : Part.SLAB_TOP);
				cells.put(o[0], new Cell(part, net.minecraft.core.Direction.Axis.Y,
						net.minecraft.core.Direction.values()[(int) o[1]]));
			}
		}

		/**
		 * Root flare: shapes on the free ground cells beside the trunk's bottom logs, then slabs in
		 * the corners next to the stairs.
		 */
		private void flare() {
			List<Part> kinds = new ArrayList<>();
			if ((p.shapeKinds & STAIRS) != 0) kinds.add(Part.STAIR);
			if ((p.shapeKinds & SHELVES) != 0) kinds.add(Part.SHELF);
			if ((p.shapeKinds & TRAPDOORS) != 0) kinds.add(Part.TRAPDOOR);
			if (kinds.isEmpty()) return;
			// One style per kind, a mix when several kinds are on, and a last style placing nothing.
			int styles = kinds.size() + (kinds.size() > 1 ? 1 : 0) + 1;
			int style = rnd.nextInt(styles);
			if (style == styles - 1) return;
			boolean mix = style == kinds.size();
			// Free ground cells beside the bottom logs; about a quarter of them stay empty.
			List<long[]> around = new ArrayList<>();
			for (var en : cells.long2ObjectEntrySet()) {
				// Only logs at ground level, y 0.
				if (en.getValue().part != Part.LOG || BlockPos.getY(en.getLongKey()) != 0) continue;
				int x = BlockPos.getX(en.getLongKey()), z = BlockPos.getZ(en.getLongKey());
				for (var d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
					long nb = BlockPos.asLong(x + d.getStepX(), 0, z + d.getStepZ());
					if (!cells.containsKey(nb)) around.add(new long[]{nb, d.ordinal()});
				}
			}
			for (long[] a : around) {
				// A cell can appear twice in the list; it is only filled once, and 25 % of cells
				// stay empty.
				if (cells.containsKey(a[0]) || noise(a[0], 9) < 0.25) continue;
				// Mixed: each cell draws its shape, deterministic from its position.
				Part part = mix ? kinds.get((int) (noise(a[0], 10) * kinds.size())) : kinds.get(style);
				var out = net.minecraft.core.Direction.values()[(int) a[1]];
				cells.put(a[0], new Cell(part, net.minecraft.core.Direction.Axis.Y,
						part == Part.STAIR ? out.getOpposite() : out));
			}
			if ((p.shapeKinds & SLABS) == 0) return;
			// Slabs fill the free diagonal corners next to a stair.
			List<Long> slabs = new ArrayList<>();
			for (var en : cells.long2ObjectEntrySet()) {
				if (en.getValue().part != Part.STAIR) continue;
				long l = en.getLongKey();
				int x = BlockPos.getX(l), z = BlockPos.getZ(l);
				for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
					long c = BlockPos.asLong(x + sx, 0, z + sz);
					if (cells.containsKey(c)) continue;
					Cell a = cells.get(BlockPos.asLong(x + sx, 0, z)), b = cells.get(BlockPos.asLong(x, 0, z + sz));
					if ((a != null && a.part == Part.STAIR) || (b != null && b.part == Part.STAIR))
						slabs.add(c);
				}
			}
			for (long l : slabs)
				if (!cells.containsKey(l))
					cells.put(l, new Cell(Part.SLAB, net.minecraft.core.Direction.Axis.Y, net.minecraft.core.Direction.NORTH));
		}

		/** Turns the leaves into plants when leaves are off, otherwise sets plants on some of them. */
		private void plants() {
			// Without GRASS or SAPLINGS nothing changes. With leaves off every leaf cell becomes a
			// plant; otherwise about 30 % of leaf cells with a free cell above get a plant on top.
			boolean leaves = (p.foliageKinds & LEAVES) != 0;
			boolean plants = (p.foliageKinds & (GRASS | SAPLINGS)) != 0;
			if (!plants) return;
			List<Long> leafCells = new ArrayList<>();
			for (var e : cells.long2ObjectEntrySet())
				if (e.getValue().part == Part.LEAF) leafCells.add(e.getLongKey());
			for (long l : leafCells) {
				if (!leaves) { cells.put(l, new Cell(Part.PLANT, net.minecraft.core.Direction.Axis.Y, net.minecraft.core.Direction.NORTH)); continue; }
				long above = BlockPos.offset(l, net.minecraft.core.Direction.UP);
				if (!cells.containsKey(above) && noise(l, 11) < 0.3)
					cells.put(above, new Cell(Part.PLANT, net.minecraft.core.Direction.Axis.Y, net.minecraft.core.Direction.NORTH));
			}
		}

		/**
		 * Shading is computed only when a fill needs it. Each part becomes a block state; a shaped
		 * part with no matching variant and no fallback axis yields null and is left out.
		 */
		Long2ObjectLinkedOpenHashMap<BlockState> materials() {
			Long2DoubleOpenHashMap light = (p.trunkFill == Fill.AUTOSHADE || p.leafFill == Fill.AUTOSHADE) ? shade() : null;
			Long2ObjectLinkedOpenHashMap<BlockState> out = new Long2ObjectLinkedOpenHashMap<>();
			for (var e : cells.long2ObjectEntrySet()) {
				long l = e.getLongKey();
				Cell c = e.getValue();
				BlockState s = switch (c.part) {
					case LOG -> axis(pick(p.trunkFill, p.trunkBlocks, p.species.log(), l, light), c.axis);
					// Essence roots use the species root block.
					case ROOT -> p.trunkFill == Fill.ESSENCE
							? axis(p.species.rootBlock(), c.axis)
							: axis(pick(p.trunkFill, p.trunkBlocks, null, l, light), c.axis);
					// A twig with no fence variant falls back to its material placed along the
					// branch axis.
					case TWIG -> shaped(Blocks.OAK_FENCE.defaultBlockState(), material(2, l, light), c.axis);
					case LEAF -> leaves(pick(p.leafFill, p.leafBlocks, p.species.leaves(), l, light));
					case PLANT -> plant(l);
					case STAIR -> shaped(Blocks.OAK_STAIRS.defaultBlockState()
							.setValue(StairBlock.FACING, c.facing), material(0, l, light), null);
					case STAIR_TOP -> shaped(Blocks.OAK_STAIRS.defaultBlockState()
							.setValue(StairBlock.FACING, c.facing).setValue(StairBlock.HALF, Half.TOP), material(0, l, light), null);
					case SLAB -> shaped(Blocks.OAK_SLAB.defaultBlockState()
							.setValue(SlabBlock.TYPE, SlabType.BOTTOM), material(1, l, light), null);
					case SLAB_TOP -> shaped(Blocks.OAK_SLAB.defaultBlockState()
							.setValue(SlabBlock.TYPE, SlabType.TOP), material(1, l, light), null);
					case SHELF -> shaped(Blocks.OAK_SHELF.defaultBlockState()
							.setValue(ShelfBlock.FACING, c.facing), material(4, l, light), null);
					case TRAPDOOR -> shaped(Blocks.OAK_TRAPDOOR.defaultBlockState()
							.setValue(TrapDoorBlock.FACING, c.facing).setValue(TrapDoorBlock.OPEN, true), material(3, l, light), null);
				};
				if (s != null) out.put(l, s);
			}
			// Second pass: fences connect to neighbouring twigs and logs.
			for (var e : out.long2ObjectEntrySet()) {
				BlockState s = e.getValue();
				if (!s.hasProperty(CrossCollisionBlock.NORTH)) continue;
				long l = e.getLongKey();
				int x = BlockPos.getX(l), y = BlockPos.getY(l), z = BlockPos.getZ(l);
				for (var side : java.util.Map.of(net.minecraft.core.Direction.NORTH, CrossCollisionBlock.NORTH,
						net.minecraft.core.Direction.SOUTH, CrossCollisionBlock.SOUTH,
						net.minecraft.core.Direction.EAST, CrossCollisionBlock.EAST,
						net.minecraft.core.Direction.WEST, CrossCollisionBlock.WEST).entrySet()) {
					Cell nb = cells.get(BlockPos.asLong(x + side.getKey().getStepX(), y, z + side.getKey().getStepZ()));
					if (nb != null && (nb.part == Part.TWIG || nb.part == Part.LOG))
						s = s.setValue(side.getValue(), true);
				}
				e.setValue(s);
			}
			return out;
		}

		/**
		 * Saplings only: always a sapling; with grass too: 40 % saplings; grass only: 70 % short
		 * grass and 30 % fern.
		 */
		private BlockState plant(long l) {
			boolean grass = (p.foliageKinds & GRASS) != 0;
			boolean sapling = (p.foliageKinds & SAPLINGS) != 0;
			// Saplings lead; grass is the common ground cover.
			if (sapling && (!grass || noise(l, 12) < 0.4)) return p.species.sapling();
			return noise(l, 13) < 0.7 ? Blocks.SHORT_GRASS.defaultBlockState() : Blocks.FERN.defaultBlockState();
		}

		/** A shape's material by its template index (0 stairs, 1 slab, 2 fence, 3 trapdoor, 4 shelf). */
		private BlockState material(int shape, long l, @Nullable Long2DoubleOpenHashMap light) {
			if (p.shapeMaterials != null && p.shapeMaterials[shape] != null)
				return p.shapeMaterials[shape].defaultBlockState();
			return pick(p.trunkFill, p.trunkBlocks, p.species.log(), l, light);
		}

		/** The essence block, a hashed pick from the group, or under autoshade the group block matching the light. */
		private BlockState pick(Fill fill, List<BlockState> blocks, @Nullable BlockState essence, long l,
				@Nullable Long2DoubleOpenHashMap light) {
			// An empty group behaves like ESSENCE; ROOT passes a null essence, which becomes the
			// species log.
			if (fill == Fill.ESSENCE || blocks.isEmpty()) return essence != null ? essence : p.species.log();
			if (fill == Fill.PALETTE || light == null)
				return blocks.get(Math.floorMod(HashCommon.mix(l ^ p.seed), blocks.size()));
			// Lit cells take the first blocks of the group, shaded ones the last.
			int last = blocks.size() - 1;
			// Light 1 maps to the first block and 0 to the last: with five blocks and light 0.8,
			// (1 - 0.8) × 4 = 0.8 rounds to index 1; a cell with no light value takes 0.5, the
			// middle.
			return blocks.get(Math.clamp((int) Math.round((1 - light.getOrDefault(l, 0.5)) * last), 0, last));
		}

		private static BlockState axis(BlockState s, net.minecraft.core.Direction.Axis axis) {
			return s.hasProperty(RotatedPillarBlock.AXIS) ? s.setValue(RotatedPillarBlock.AXIS, axis) : s;
		}

		/**
		 * Persistent leaves do not decay when placed away from logs.
		 */
		private static BlockState leaves(BlockState s) {
			return s.hasProperty(net.minecraft.world.level.block.LeavesBlock.PERSISTENT)
					? s.setValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT, true) : s;
		}

		/**
		 * The template's shape in the material, else in the material's planks. Without either, the
		 * material itself on the fallback axis, or nothing when there is no fallback axis.
		 */
		private static @Nullable BlockState shaped(BlockState template, BlockState material, net.minecraft.core.Direction.@Nullable Axis fallbackAxis) {
			BlockState v = ShapeVariants.convert(template, material.getBlock());
			if (v == null) v = ShapeVariants.convert(template, planks(material.getBlock()));
			if (v != null) return v;
			return fallbackAxis != null ? axis(material, fallbackAxis) : null;
		}

		/** A vanilla wood block's planks (oak_log -> oak_planks); other blocks pass through. */
		static Block planks(Block b) {
			Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b);
			String path = id.getPath().replaceFirst("^stripped_", "");
			for (String suffix : new String[]{"_log", "_wood", "_stem", "_hyphae", "_block"})
				if (path.endsWith(suffix)) {
					Identifier planks = Identifier.fromNamespaceAndPath(id.getNamespace(),
							path.substring(0, path.length() - suffix.length()) + "_planks");
					if (net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(planks))
						return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(planks);
				}
			return b;
		}

		/**
		 * Per-cell sunlight in [0,1]: each cell takes the sun from its best exposed face, and a
		 * voxel march toward the sun darkens cells lying in the shadow of others.
		 */
		private Long2DoubleOpenHashMap shade() {
			Long2DoubleOpenHashMap out = new Long2DoubleOpenHashMap();
			LongOpenHashSet solid = new LongOpenHashSet(cells.keySet());
			double az = toRadians(p.sunAz), el = toRadians(p.sunEl);
			double sx = -sin(az) * cos(el), sy = sin(el), sz = cos(az) * cos(el);
			int maxY = 0;
			for (long l : solid) maxY = Math.max(maxY, BlockPos.getY(l));
			for (long l : solid) {
				int x = BlockPos.getX(l), y = BlockPos.getY(l), z = BlockPos.getZ(l);
				double best = -1;
				net.minecraft.core.Direction lit = null;
				for (var d : net.minecraft.core.Direction.values())
					if (!solid.contains(BlockPos.asLong(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()))) {
						double dot = Math.max(0, d.getStepX() * sx + d.getStepY() * sy + d.getStepZ() * sz);
						if (dot > best) { best = dot; lit = d; }
					}
				if (lit == null) { out.put(l, 0); continue; }
				if (best > 0) {
					// The ray starts just beyond the lit face, so it does not hit its own cell.
					double ox = x + 0.5 + lit.getStepX() * 0.51, oy = y + 0.5 + lit.getStepY() * 0.51, oz = z + 0.5 + lit.getStepZ() * 0.51;
					for (double t = 0.5; t < 48; t += 0.5) {
						if (oy + sy * t > maxY + 1) break;
						int cx = (int) floor(ox + sx * t), cy = (int) floor(oy + sy * t), cz = (int) floor(oz + sz * t);
						if ((cx != x || cy != y || cz != z) && solid.contains(BlockPos.asLong(cx, cy, cz))) { best *= 0.35; break; }
					}
				}
				out.put(l, 0.15 + 0.85 * best);
			}
			return out;
		}
	}
}
