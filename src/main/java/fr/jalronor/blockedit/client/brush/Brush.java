package fr.jalronor.blockedit.client.brush;

import fr.jalronor.blockedit.client.Perf;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.backend.HistoryLog;
import fr.jalronor.blockedit.client.backend.StateStrings;
import fr.jalronor.blockedit.client.context.GradientSelection;
import fr.jalronor.blockedit.client.editor.EditorBlocks;
import fr.jalronor.blockedit.client.editor.EditorPalette;
import fr.jalronor.blockedit.client.editor.EditorScreen;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.ops.TerrainOperations;
import fr.jalronor.blockedit.client.tools.ToolSlot;
import fr.jalronor.blockedit.protocol.BufferBuilder;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongObjectBiConsumer;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The brushes: a drawing brush (painter, noise, gradient, biome, script...)
/// and a *terrain tool* - a second slot holding the terrain modes
/// (elevation, slope, smoothing...). Switching slots swaps mode, shape and
/// radius, so each slot keeps its own settings.
///
/// A *stroke* collects its blocks as you go into [#stroke]; hovering outside
/// a stroke fills [#preview]. Drawing never touches the world: the blocks are
/// sent to the backend in a single buffer on release.
public final class Brush {
	public enum Shape {
		SPHERE("Sphère"), CUBE("Cube"), CYLINDER("Cylindre");

		public final String label;

		Shape(final String label) {
			this.label = label;
		}
	}

	/// What goes onto the world: the *active* block alone, or blocks taken
	/// from the *palette*.
	public enum Fill {
		ACTIVE("Bloc actif"), PALETTE("Palette");

		public final String label;

		Fill(final String label) {
			this.label = label;
		}
	}

	/// The brush modes.
	public enum Mode {
		PAINTER("Peintre"), NOISE("Bruit"), BIOME("Biome"), GRADIENT("Dégradé"), SCRIPT("Script"), FREEHAND(
				"Dessin libre"), SCULPT("Sculpture"), WELD(
				"Souder / Fondre"), ROCK("Rocher"), ELEVATION(
				"Élévation"), SLOPE("Pente"), SMOOTH("Lisser"), DISTORT(
				"Déformer"), ROUGHEN("Rugosité"), SHATTER("Fissures"), EXTRUDE(
				"Extruder"), MODIFY("Modifier"), FLOODFILL(
				"Remplissage"), FLUID_BALL(
				"Boule de fluide"), AUTOSHADE("Autoshade"), SNOW(
				"Neige liss\u00e9e"), LEVEL(
				"Niveler");

		public final String label;

		Mode(final String label) {
			this.label = label;
		}

		/// The modes that belong to the terrain tool slot.
		public boolean terrain() {
			return switch (this) {
				case ELEVATION, SLOPE, SMOOTH, DISTORT, ROUGHEN, SHATTER,
					EXTRUDE, MODIFY, FLOODFILL, FLUID_BALL, AUTOSHADE, SNOW, LEVEL ->
					true;
				default -> false;
			};
		}
	}

	/// The axis a *gradient* runs along, or radial from the centre to the
	/// edge of the brush.
	public enum Axis {
		X("X"), Y("Y (bas \u2192 haut)"), Z("Z"), RADIAL("Centre \u2192 bord");

		public final String label;

		Axis(final String label) {
			this.label = label;
		}
	}

	/// Where a gradient takes its blocks: the palette, or the ramp chosen in
	/// the Gradient Helper (see [GradientSelection]).
	public enum GradientSource {
		PALETTE("Palette"), HELPER("Gradient Helper");

		public final String label;

		GradientSource(final String label) {
			this.label = label;
		}
	}

	/// Reliefs painted by the *elevation* mode: a dome, a cone, a plateau,
	/// a noise-shaped hill or a heightmap image.
	public enum Profile {
		DOME("Dôme"), CONE("Cône"), PLATEAU("Plateau"), NOISE(
				"Bruit"), IMAGE("Image");

		public final String label;

		Profile(final String label) {
			this.label = label;
		}
	}

	/// *Level*: flatten every column to the start height, or only raise the
	/// columns below it, or only lower the columns above it.
	public enum LevelMode {
		RAISE("Monter"), LOWER("Baisser"), FLATTEN("Aplanir");

		public final String label;

		LevelMode(final String label) {
			this.label = label;
		}
	}

	/// Sun direction and snow layers for the *autoshade* and *snow* modes.
	public static int sunAzimuth = 135;
	public static int sunElevation = 45;
	public static int snowLayers = 1;
	public static Shape shape = Shape.SPHERE;
	public static Fill fill = Fill.ACTIVE;
	public static int radius = 3;
	public static final int RADIUS_MAX = 32;
	public static boolean nonAirOnly = true;
	public static Mode mode = Mode.PAINTER;
	public static int noiseScale = 8;
	public static final int NOISE_SCALE_MAX = 64;
	/// Percentage of the noise range left empty: below it, the brush places
	/// nothing.
	public static int noiseThreshold = 0;
	public static long noiseSeed = new Random().nextLong();
	public static String biome = "minecraft:plains";
	/// Paint the biome over the whole height of each column rather than in
	/// the 4x4x4 cells under the brush.
	public static boolean biomeColumns = false;
	public static Axis gradientAxis = Axis.Y;
	/// Source of the gradient's blocks (see [GradientSource]).
	public static GradientSource gradientSource = GradientSource.PALETTE;
	/// How many passes the sculpt and weld modes make per dab.
	public static int force = 1;
	public static final int FORCE_MAX = 8;
	/// Jagged outlines of the rock, from 0 (clean sphere) to 100 (very rough).
	public static int rockRoughness = 50;
	public static long rockSeed = new Random().nextLong();
	/// The profile that the *elevation* mode gives to the reliefs.
	public static Profile profile = Profile.DOME;
	public static LevelMode levelMode = LevelMode.FLATTEN;
	/// The image whose values shape the reliefs under the *IMAGE* profile
	/// (see [Heightmaps]).
	public static String heightmap = "";
	/// The *elevation* speed: how many blocks the relief climbs (at its
	/// apex) per second.
	public static int elevationSpeed = 4;
	public static final int ELEVATION_SPEED_MAX = 20;
	/// Interval between elevation pulses while the button is held.
	private static final long PULSE_MS = 50L;
	/// Upper bound of the decoration scanned above a column's surface.
	private static final int SNOW_STACK_MAX = 16;
	private static final Long2ObjectOpenHashMap<Column> columns = new Long2ObjectOpenHashMap<>();
	/// Marker for columns that cannot be reshaped (no ground, masked), so
	/// they are not scanned again during the stroke.
	static final Column SKIP = new Column(Integer.MIN_VALUE);
	/// *Slope*: the point where the press started...
	private static @Nullable BlockPos slopeStart;
	/// ...or, in *2 points* mode, the first press only places point A, the
	/// second places point B and then paints the zone.
	public static boolean slopeTwoPoints = false;
	private static @Nullable BlockPos slopeA, slopeB;
	private static final int BIOME_COLOR = 0xFF40C0FF;
	private static final int BIOME_PREVIEW_MAX = 1500;
	/// *Smooth* acts on the relief (columns) instead of the blocks.
	public static boolean smoothRelief = false;
	public static int roughness = 30;
	public static int shatterSize = 6;
	public static final int SHATTER_SIZE_MAX = 32;
	/// The thickness of the cracks, in blocks.
	public static int shatterWidth = 1;
	public static final int SHATTER_WIDTH_MAX = 4;
	public static long shatterSeed = new Random().nextLong();
	public static boolean shatterVertical = false;
	/// How deep the cracks go under the surface.
	public static int shatterDepth = 0;
	public static final int SHATTER_DEPTH_MAX = 32;
	public static boolean extrudeLayer = false;
	/// The *modify* mode: variant switching, or a property and value to set
	/// on the blocks under the brush, with its noise scale and seed.
	public static boolean modifyVariant = false;
	public static String modifyProperty = "";
	public static String modifyValue = "";
	public static int modifyScale = 8;
	public static long modifySeed = new Random().nextLong();
	/// The script run by the *script* mode (see [Scripts]).
	public static String script = "";
	/// The *flood fill* fills volumes rather than flat layers.
	public static boolean floodVolume = false;
	/// The liquid that the *fluid ball* places.
	public static Fluids.Liquid liquid = Fluids.Liquid.WATER;
	/// How far the fluid ball spreads.
	public static int fluidSpread = 12;
	public static final int FLUID_SPREAD_MAX = 32;
	/// Ghost stand-ins for fluids in the preview.
	private static final BlockState WATER_GHOST = Blocks.STAINED_GLASS.blue().defaultBlockState();
	private static final BlockState LAVA_GHOST = Blocks.STAINED_GLASS.orange().defaultBlockState();
	/// The blocks of the current stroke and of the hover preview, in
	/// insertion order.
	private static Long2ObjectLinkedOpenHashMap<BlockState> stroke = new Long2ObjectLinkedOpenHashMap<>();
	private static Long2ObjectLinkedOpenHashMap<BlockState> preview = new Long2ObjectLinkedOpenHashMap<>();
	/// Biome mode: the 4x4x4 cells of the stroke (or columns), in
	/// insertion order.
	private static final LongLinkedOpenHashSet strokeCells = new LongLinkedOpenHashSet();
	private static LongLinkedOpenHashSet previewCells = new LongLinkedOpenHashSet();
	private static long previewKey;
	/// The version of the stroke shown as ghosts, refreshed at a rate that
	/// depends on the cost of the previous rebuild.
	private static long strokeShownVersion = -1;
	private static long strokeBuiltAt;
	private static long strokeBuildNanos;
	/// The preview key the background worker is building, 0 when none.
	private static volatile long previewWanted;

	private static @Nullable GhostSet previewGhosts;
	/// Time and duration of the last synchronous preview build: the next
	/// one waits at least 5 times that duration.
	private static long previewBuiltAt, previewBuildNanos;
	private static final ExecutorService PREVIEW_WORKER = Executors
			.newSingleThreadExecutor(r -> {
				final Thread t = new Thread(r, "BlockEdit - aperçu de brosse");
				t.setDaemon(true);
				return t;
			});
	private static long seed = new Random().nextLong();
	static final BlockState AIR = Blocks.AIR.defaultBlockState();
	/// Ghost shown for blocks the stroke turns into air.
	private static final BlockState ERASE = Blocks.STAINED_GLASS.red().defaultBlockState();

	/// True between the press and the release.
	private static boolean drawing;
	/// One warning per stroke above [Backends#maxBlocks].
	private static boolean limitReached;
	/// The last position reached by the stroke.
	private static @Nullable BlockPos last;
	/// Rock and fluid ball modes: position of the last dab.
	private static @Nullable BlockPos lastRock;
	/// Free-drawing distance in the air, used with Control. Shift + scroll
	/// adjusts it.
	public static int airDistance = 6;
	public static final int AIR_DISTANCE_MAX = 64;
	/// Free drawing: whether the stroke overwrites non-replaceable blocks.
	public static boolean freehandOverwrite = false;
	/// The target under the cursor.
	private static @Nullable BlockPos hover;
	/// The last block hit by the crosshair.
	private static @Nullable BlockPos lastHover;
	private static int version;

	private Brush() {
	}

	/// The column cached under `key`, or null when absent or [#SKIP].
	static @Nullable Column columnIfPresent(final long key) {
		final Column col = columns.get(key);
		return col == SKIP ? null : col;
	}

	/// The state of the block last hit by the crosshair, air when none.
	public static BlockState hoveredState() {
		final ClientLevel level = Minecraft.getInstance().level;
		return level == null || lastHover == null ? AIR : level.getBlockState(lastHover);
	}

	/// Selects the active tool - drawing brush or terrain tool -
	/// without losing what was adjusted in the other slot.
	public static void use(final boolean terrainTool) {
		// Selecting the slot that is already active does nothing. Switching first cancels any
		// stroke or preview of the outgoing mode.
		if (terrainTool == terrain) {
			return;
		}
		cancel();
		final Mode m = mode;
		final Shape sh = shape;
		final int r = radius;
		mode = otherMode;
		shape = otherShape;
		radius = otherRadius;
		otherMode = m;
		otherShape = sh;
		otherRadius = r;
		terrain = terrainTool;
	}

	public static boolean isTerrain() {
		return terrain;
	}

	public static boolean inStroke() {
		return drawing;
	}

	/// *Shift* inverts the modes that support removal.
	static boolean inverse() {
		return Minecraft.getInstance().hasShiftDown();
	}

	/// The position a brush acts on. Free drawing with Control draws in the
	/// air at [#airDistance] along the view direction.
	private static @Nullable BlockPos target(final @Nullable BlockHitResult hit, final @Nullable Vec3 eye,
			final @Nullable Vec3 dir) {
		if (mode == Mode.FLOODFILL) {
			// Flood fill targets the block in front of the hit face. The fluid ball sits radius +
			// 1 blocks out, so the ball lies clear of the face.
			return hit == null ? null : hit.getBlockPos().relative(hit.getDirection());
		}
		if (mode == Mode.FLUID_BALL) {
			return hit == null ? null : hit.getBlockPos().relative(hit.getDirection(), radius + 1);
		}
		if (mode != Mode.FREEHAND) {
			return hit == null ? null : hit.getBlockPos();
		}
		// With Control held, free drawing places the target in the air along the view, even when a
		// block is hit.
		if (Minecraft.getInstance().hasControlDown() && eye != null && dir != null) {
			return BlockPos.containing(eye.add(dir.scale(airDistance)));
		}
		return hit == null ? null : hit.getBlockPos().relative(hit.getDirection());
	}

	public static void pressed(final @Nullable BlockHitResult hit, final Vec3 eye, final Vec3 dir) {
		stroke.clear();
		strokeCells.clear();
		drawing = true;
		limitReached = false;
		last = null;
		lastRock = null;
		columns.clear();
		Manipulation.reset();
		lastPulse = System.currentTimeMillis();
		version++;
		final BlockPos target = target(hit, eye, dir);
		// In single-point slope mode, the press point is the fixed start of the ramp.
		slopeStart = mode == Mode.SLOPE && !slopeTwoPoints ? target : null;
		if (target != null && mode == Mode.LEVEL) {
			// The level height is fixed at the press and stays the same for the whole stroke.
			levelY = groundLevel(target);
		}
		if (mode == Mode.SLOPE && slopeTwoPoints) {
			if (target == null) {
				return;
			}
			if (slopeA == null) {
				slopeA = target;
				// The first press only records A. The stroke stays closed, so the drag and release
				// that follow do nothing.
				drawing = false;
				ToolSlot.overlay("§ePente : point 1 placé · clic G maintenu = point 2 puis peindre la zone");
				return;
			}
			slopeB = target;
		}
		if (target != null) {
			stroke(target);
		}
	}

	public static void dragged(final @Nullable BlockHitResult hit, final Vec3 eye, final Vec3 dir) {
		final long t = Perf.start();
		stroke(target(hit, eye, dir));
		Perf.end("brosse : trait (par mouvement)", t);
	}

	/// Extends the stroke to `target`, interpolating dabs between the last
	/// position and the new one so fast movements leave no gaps.
	private static void stroke(final @Nullable BlockPos target) {
		if (!(drawing && target != null && !target.equals(last))) {
			return;
		}
		if (mode == Mode.ELEVATION) {
			// Elevation dabs only once here. After that, renderWorld pulses at `last`, which keeps
			// following the cursor.
			final boolean first = last == null; // the very first dab
			last = target;
			if (first) {
				elevate(target, 0.1);
			}
			return;
		}
		if (mode == Mode.SLOPE && slopeB == null) {
			last = target;
			if (slopeStart != null) {
				slope(slopeStart, target);
			}
			return;
		}
		if (mode == Mode.FLOODFILL) {
			// Flood fill dabs once per target position within a stroke.
			if (!stroke.containsKey(target.asLong())) {
				dab(target, stroke, strokeCells, true);
			}
			last = target;
			return;
		}
		if (mode == Mode.ROCK || mode == Mode.FLUID_BALL) {
			if (lastRock == null
					|| Math.sqrt(lastRock.distSqr(target)) >= Math.max(2.0, radius * 1.5)) {
				dab(target, stroke, strokeCells, true);
				lastRock = target;
			}
			last = target;
			return;
		}
		if (last == null) {
			dab(target, stroke, strokeCells, true);
		} else {
			final int dist = Math.max(Math.abs(target.getX() - last.getX()),
					Math.max(Math.abs(target.getY() - last.getY()),
							Math.abs(target.getZ() - last.getZ())));
			// There is one dab per half radius of travel along the largest axis. With radius 3 and
			// a 7-block jump that is 7 dabs; with radius 6 it is ceil(7 / 3) = 3. Radii 0 and 1
			// divide by 1.
			final int steps = (int) Math.ceil((double) dist / Math.max(1, radius / 2));
			// The loop starts at i = 1 because the previous position was already dabbed. The last
			// step (t = 1) lands exactly on `target`.
			for (int i = 1; i <= steps; i++) {
				final double t = (double) i / steps;
				// Adding 0.5 before flooring rounds each interpolated coordinate to the nearest
				// block.
				dab(BlockPos.containing(last.getX() + (target.getX() - last.getX()) * t + 0.5,
						last.getY() + (target.getY() - last.getY()) * t + 0.5,
						last.getZ() + (target.getZ() - last.getZ()) * t + 0.5),
						stroke, strokeCells, true);
			}
		}
		last = target;
	}

	public static void released() {
		if (!drawing) {
			return;
		}
		drawing = false;
		apply();
		// A new seed for each stroke, so hashed palette picks change between strokes but stay
		// stable within one.
		seed = new Random().nextLong();
		stroke.clear();
		strokeCells.clear();
		columns.clear();
		Manipulation.reset();
		last = null;
		slopeStart = null;
		// A and B are cleared only once B has been set, so A survives the release of the first
		// press.
		if (slopeB != null) {
			slopeB = null;
			slopeA = null;
		}
	}

	public static void cancel() {
		drawing = false;
		preview.clear();
		previewCells.clear();
		previewGhosts = null;
		previewWanted = 0;
		stroke.clear();
		strokeCells.clear();
		columns.clear();
		Manipulation.reset();
		last = null;
		slopeStart = null;
		slopeB = null;
		slopeA = null;
	}

	/// Updates the target under the cursor.
	public static void hover(final @Nullable BlockHitResult hit, final @Nullable Vec3 eye,
			final @Nullable Vec3 dir) {
		// With no view direction there is no target.
		hover = dir == null ? null : target(hit, eye, dir);
		if (hit != null) {
			lastHover = hit.getBlockPos();
		}
	}

	/// Biome dropper: takes the biome under the cursor (or under the player)
	/// as the brush's biome.
	public static void pickBiome() {
		final Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) {
			return;
		}
		final BlockPos pos = lastHover != null ? lastHover : mc.player.blockPosition();
		mc.level.getBiome(pos).unwrapKey().ifPresent(k -> biome = k.identifier().toString());
	}

	/// *Scroll* resizes the brush - or the free-drawing distance with Shift.
	public static void scroll(final double amount) {
		if (mode == Mode.FREEHAND && Minecraft.getInstance().hasShiftDown()) {
			airDistance = Math.clamp(airDistance + (int) Math.signum(amount), 1, AIR_DISTANCE_MAX);
		} else {
			// Each scroll event changes the radius by one. Radius 0 is a single block.
			radius = Math.clamp(radius + (int) Math.signum(amount), 0, RADIUS_MAX);
		}
	}

	/// A dab of the brush around `center`, shared by the stroke and the
	/// preview. Terrain modes that reshape columns only act during a stroke.
	private static void dab(final BlockPos center, final Long2ObjectLinkedOpenHashMap<BlockState> into,
			final LongSet cells, final boolean limited) {
		final ClientLevel level = Minecraft.getInstance().level;
		// Column-reshaping modes skip the block painters and go to the branch below.
		if (level != null && mode != Mode.ELEVATION && mode != Mode.SLOPE && mode != Mode.LEVEL
				&& (mode != Mode.SMOOTH || !smoothRelief)) {
			final int max = Backends.get().maxBlocks();
			final List<BlockState> blocks = blocks();
			final int sizeBefore = into.size();
			final boolean custom = mode == Mode.SCRIPT
					? script(level, center, into, limited, () -> false)
					: custom(level, center, into, blocks, limited);
			if (custom) {
				// A rock or fluid ball dab that added nothing leaves the version as is.
				if (into.size() != sizeBefore || (mode != Mode.ROCK && mode != Mode.FLUID_BALL)) {
					version++;
				}
				return;
			}
			final int before = into.size() + cells.size();
			paint(level, center, into, cells, blocks, max, limited, () -> false);
			if (into.size() + cells.size() != before) {
				version++;
			}
		} else {
			// Zone modes act only during a real stroke, never for the hover preview.
			if (level != null && limited && mode == Mode.SLOPE && slopeA != null && slopeB != null) {
				slopeZone(level, center, slopeA, slopeB);
			}
			if (level != null && limited && mode == Mode.LEVEL) {
				levelZone(level, center);
			}
			if (level != null && limited && mode == Mode.SMOOTH) {
				Manipulation.relief(level, center);
				version++;
			}
		}
	}

	/// Painter, noise, gradient, free drawing and biome dab.
	private static void paint(final ClientLevel level, final BlockPos center,
			final Long2ObjectLinkedOpenHashMap<BlockState> into, final LongSet cells,
			final List<BlockState> blocks, final int max, final boolean limited,
			final BooleanSupplier abort) {
		final int r = radius;
		final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int dx = -r; dx <= r; dx++) {
			if (abort.getAsBoolean()) {
				return;
			}
			for (int dy = -r; dy <= r; dy++) {
				for (int dz = -r; dz <= r; dz++) {
					if (!inside(dx, dy, dz, r)) {
						continue;
					}
					pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
					// Biome mode records the 4x4x4 cells (or columns) under the brush.
					if (mode == Mode.BIOME) {
						// The shift by 2 floors negative coordinates as well: x = -1 falls in cell
						// -1. In column mode every cell sits at y = 0.
						final long cell = BlockPos.asLong(pos.getX() >> 2,
								biomeColumns ? 0 : pos.getY() >> 2, pos.getZ() >> 2);
						if (!cells.contains(cell) && level.isLoaded(pos)
								&& ToolMask.test(level, pos, level.getBlockState(pos))) {
							cells.add(cell);
						}
						continue;
					}
					final long key = pos.asLong();
					// On overlapping dabs the first block written wins.
					if (into.containsKey(key) || !level.isLoaded(pos)) {
						continue;
					}
					final BlockState old = level.getBlockState(pos);
					final boolean fits = mode == Mode.FREEHAND
							? freehandOverwrite || old.canBeReplaced()
							: !nonAirOnly || !old.isAir();
					if (!fits || !ToolMask.test(level, pos, old)) {
						continue;
					}
					final BlockState state = pick(blocks, pos, key, dx, dy, dz, r);
					if (state == null) {
						continue; // a gap in the noise
					}
					// The cap is checked before the write. A preview stops quietly; a stroke warns
					// once and records the limit.
					if (into.size() >= max) {
						if (!limited) {
							// The preview stops silently.
							return;
						}
						if (!limitReached) {
							ToolSlot.overlay("§eBrosse : limite de " + max + " blocs atteinte.");
						}
						limitReached = true;
						return;
					}
					into.put(key, state);
				}
			}
		}
	}

	/// Dispatches the modes that compute their own changes.
	/// False when the mode paints through [#paint].
	private static boolean custom(final ClientLevel level, final BlockPos center,
			final Long2ObjectLinkedOpenHashMap<BlockState> into, final List<BlockState> blocks,
			final boolean limited) {
		switch (mode) {
			case SCULPT -> sculpt(level, center, into, limited);
			case WELD -> weld(level, center, into, limited);
			case ROCK -> rock(level, center, into, blocks, limited);
			case SMOOTH -> Manipulation.smooth(level, center, into, limited);
			case DISTORT -> Manipulation.distort(level, center, into, limited);
			case ROUGHEN -> Manipulation.roughen(level, center, into, seed, limited);
			case SHATTER -> Manipulation.shatter(level, center, into, limited);
			case EXTRUDE -> Manipulation.extrude(level, center, into, limited);
			case MODIFY -> Manipulation.modify(level, center, into, limited);
			case FLOODFILL -> Fluids.flood(level, center, into, blocks, limited);
			case FLUID_BALL -> Fluids.ball(level, center, into, limited);
			case AUTOSHADE, SNOW -> terrainOperation(level, center, into, limited);
			default -> {
				return false;
			}
		}
		return true;
	}

	/// Autoshade and snow over the masked brush shape, computed by
	/// [TerrainOperations]; blocks already in the stroke keep priority.
	private static void terrainOperation(
			final ClientLevel level,
			final BlockPos center,
			final Long2ObjectLinkedOpenHashMap<BlockState> into,
			final boolean limited) {
		final List<BlockState> shades = EditorPalette.current().blocks;
		// Autoshade needs at least two shades in the palette group. Only a stroke shows the
		// warning.
		if (mode == Mode.AUTOSHADE && shades.size() < 2) {
			if (limited) ToolSlot.overlay("§eAutoshade : au moins 2 teintes dans le groupe de Palette");
			return;
		}

		final int r = radius;
		final LongArrayList area = new LongArrayList();
		final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
			if (!inside(dx, dy, dz, r)) continue;
			pos.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
			if (level.isLoaded(pos) && ToolMask.test(level, pos, level.getBlockState(pos))) area.add(pos.asLong());
		}

		final Map<BlockPos, BlockState> changes = mode == Mode.AUTOSHADE
				? TerrainOperations.autoshade(level, area, List.copyOf(shades),
						sunAzimuth, sunElevation)
				: TerrainOperations.snow(level, area, snowLayers);
		final int max = Backends.get().maxBlocks();
		for (final var e : changes.entrySet()) {
			final long key = e.getKey().asLong();
			if (into.containsKey(key)) continue;
			if (into.size() >= max) {
				if (limited && !limitReached) ToolSlot.overlay("§eBrosse : limite de " + max + " blocs atteinte.");
				// Only a stroke records that the limit was reached.
				limitReached |= limited;
				return;
			}
			into.put(key, e.getValue());
		}
	}

	/// Whether the hover preview is built on the background worker; the
	/// column-reshaping modes build it on the client thread.
	private static boolean asyncPreview() {
		return switch (mode) {
			case ELEVATION, SLOPE, LEVEL -> false;
			case SMOOTH -> !smoothRelief;
			default -> true;
		};
	}

	/// The blocks that the current mode distributes: the palette or gradient
	/// blocks when the mode uses them, otherwise the active block alone.
	private static List<BlockState> blocks() {
		final List<BlockState> palette = EditorPalette.current().blocks;
		final List<BlockState> blocks = switch (mode) {
			case GRADIENT -> gradientSource == GradientSource.PALETTE ? palette
					: GradientSelection.preview().stream()
							.map(e -> e.block().defaultBlockState()).toList();
			case PAINTER, FREEHAND, ROCK, FLOODFILL ->
				fill == Fill.PALETTE ? palette : List.of();
			case NOISE -> palette;
			case BIOME, SCRIPT, SCULPT, WELD, ELEVATION, SLOPE, SMOOTH, DISTORT, ROUGHEN,
				SHATTER, EXTRUDE, MODIFY, FLUID_BALL, AUTOSHADE, SNOW,
					LEVEL -> List.of();
		};
		return blocks.isEmpty() ? List.of(EditorBlocks.active()) : blocks;
	}

	/// The block for a position of the brush, or null when the noise leaves
	/// it empty.
	static @Nullable BlockState pick(final List<BlockState> blocks, final BlockPos pos, final long key,
			final int dx, final int dy, final int dz, final int r) {
		final int n = blocks.size();
		// One block is returned straight away, except for noise, which must still leave gaps below
		// the threshold.
		if (n == 1 && mode != Mode.NOISE) {
			return blocks.getFirst();
		}
		return switch (mode) {
			case NOISE -> {
				final double v = Noise.sample((double) pos.getX() / noiseScale, (double) pos.getY() / noiseScale,
						(double) pos.getZ() / noiseScale, noiseSeed);
				final double cut = noiseThreshold / 100.0;
				// What is left of the range above the cut is spread over the n blocks. With cut
				// 0.2, n = 4 and v = 0.6: (0.4 / 0.8) * 4 = 2, giving blocks[2]. The min keeps v
				// at the top of the range on the last index. load() clamps the threshold to 90, so
				// the divisor is 0.1 or more.
				yield v < cut ? null : blocks.get(Math.min(n - 1, (int) ((v - cut) / (1.0 - cut) * n)));
			}
			case GRADIENT -> {
				// Position along the gradient, with a small hashed jitter that
				// blurs the edges between bands.
				final double t = switch (gradientAxis) {
					// The band position lies strictly between 0 and 1. With r = 3, dx = -3 gives
					// 0.5 / 7 and dx = 3 gives 6.5 / 7.
					case X -> (dx + r + 0.5) / (2 * r + 1);
					case Y -> (dy + r + 0.5) / (2 * r + 1);
					case Z -> (dz + r + 0.5) / (2 * r + 1);
					// The radial distance can go past 1 in the corners of a cube. The clamp below
					// keeps the index within the list.
					case RADIAL -> Math.sqrt(dx * dx + (shape == Shape.CYLINDER ? 0 : dy * dy) + dz * dz) / (r + 0.5);
				};
				// The low 16 bits of the hash map to an offset in [-0.3, 0.3] bands. It depends on
				// the position and the stroke seed, so it stays stable during one stroke.
				final double jitter = ((HashCommon.mix(key ^ seed) & 0xFFFFL) / 65535.0 - 0.5) * 0.6;
				yield blocks.get(Math.clamp((int) Math.floor(t * n + jitter), 0, n - 1));
			}
			default -> {
				// floorMod keeps the index non-negative, since the mixed hash can be negative.
				final int idx = Math.floorMod(HashCommon.mix(key ^ seed), n);
				yield blocks.get(idx);
			}
		};
	}

	/// Script dab: runs the script on every masked position of the shape.
	/// Stops at the first script error or when the block cap is reached.
	private static boolean script(final ClientLevel level, final BlockPos c,
			final Long2ObjectLinkedOpenHashMap<BlockState> into, final boolean limited,
			final BooleanSupplier cancelled) {
		// An empty script counts as handled, so the dab does not fall back to paint().
		if (script.isEmpty()) {
			return true;
		}
		for (final BlockPos p : shapeAround(level, c)) {
			if (cancelled.getAsBoolean()) {
				return true;
			}
			final long key = p.asLong();
			if (into.containsKey(key)) {
				continue;
			}
			final BlockState old = level.getBlockState(p);
			if (!ToolMask.test(level, p, old)) {
				continue;
			}
			final BlockState st = Scripts.block(script, level, p, old, c, radius, seed);
			if (Scripts.error(script) != null) {
				return true;
			}
			// The result is compared to the old state by identity. An unchanged block is not added
			// to the stroke.
			if (st != null && st != old && !put(into, key, st, limited)) {
				return true;
			}
		}
		return true;
	}

	static boolean solid(final BlockState state) {
		return !state.isAir() && !state.canBeReplaced();
	}

	/// The state at `pos`, as already changed by `into` or else from the world.
	static BlockState state(final ClientLevel level,
			final Long2ObjectLinkedOpenHashMap<BlockState> into, final BlockPos pos) {
		final BlockState s = into.get(pos.asLong());
		return s != null ? s : level.getBlockState(pos);
	}

	/// Adds a block to a stroke, respecting the backend's block cap
	/// (reported once per stroke). False when the cap is reached.
	static boolean put(final Long2ObjectLinkedOpenHashMap<BlockState> into, final long key,
			final BlockState state, final boolean limited) {
		// Replacing a key already in the stroke is always allowed, even at the cap.
		if (!into.containsKey(key) && into.size() >= Backends.get().maxBlocks()) {
			if (limited && !limitReached) {
				ToolSlot.overlay("§eBrosse : limite de " + Backends.get().maxBlocks() + " blocs atteinte.");
			}
			if (limited) {
				limitReached = true;
			}
			return false;
		}
		into.put(key, state);
		return true;
	}

	/// The loaded positions inside the build height that fall in the brush
	/// shape around `c`, at the current radius.
	static List<BlockPos> shapeAround(final ClientLevel level, final BlockPos c) {
		final List<BlockPos> list = new ArrayList<>();
		final int r = radius;
		for (int dx = -r; dx <= r; dx++) {
			for (int dy = -r; dy <= r; dy++) {
				for (int dz = -r; dz <= r; dz++) {
					final BlockPos p = c.offset(dx, dy, dz);
					// Positions outside the build height or in unloaded chunks are left out of the
					// shape.
					if (inside(dx, dy, dz, r) && level.isLoaded(p) && !level.isOutsideBuildHeight(p)) {
						list.add(p);
					}
				}
			}
		}
		return list;
	}

	/// Sculpt: estimates the surface normal from the solid blocks of the
	/// shape, then grows the surface outward along it (copying the block
	/// beneath), or with Shift removes exposed surface blocks.
	private static void sculpt(final ClientLevel level, final BlockPos c,
			final Long2ObjectLinkedOpenHashMap<BlockState> into, final boolean limited) {
		final List<BlockPos> shape = shapeAround(level, c);
		double nx = 0, ny = 0, nz = 0;
		for (final BlockPos p : shape) {
			if (!solid(state(level, into, p))) {
				continue;
			}
			// Solid offsets are summed with their sign flipped. A mass lying below the centre
			// gives a positive ny, which makes the normal UP.
			nx -= p.getX() - c.getX();
			ny -= p.getY() - c.getY();
			nz -= p.getZ() - c.getZ();
		}
		// The normal points away from the solid mass; UP when undetermined.
		final Direction n = (nx == 0 && ny == 0 && nz == 0) ? Direction.UP
				: Direction.getApproximateNearest(nx, ny, nz);
		final boolean remove = inverse();
		for (int pass = 0; pass < force; pass++) {
			// Changes are gathered first and written after the pass, so each pass reads a state
			// that none of its own changes have touched yet.
			final Map<BlockPos, BlockState> changes = new HashMap<>();
			for (final BlockPos p : shape) {
				final BlockState st = state(level, into, p);
				if (remove || solid(st)) {
					// A solid block is removed only when the position beyond it along the normal
					// is not solid, so only the exposed face is eroded.
					if (remove && solid(st) && !solid(state(level, into, p.relative(n)))
							&& ToolMask.test(level, p, st)) {
						changes.put(p, AIR);
					}
					continue;
				}
				final BlockState below = state(level, into, p.relative(n.getOpposite()));
				if (solid(below) && ToolMask.test(level, p, st)) {
					changes.put(p, below);
				}
			}
			for (final Map.Entry<BlockPos, BlockState> e : changes.entrySet()) {
				if (!put(into, e.getKey().asLong(), e.getValue(), limited)) {
					return; // cap reached
				}
			}
		}
	}

	/// Weld: fills empty positions surrounded by enough solid neighbours with
	/// the most common neighbour, or with Shift melts away poorly supported
	/// solid blocks.
	private static void weld(final ClientLevel level, final BlockPos c,
			final Long2ObjectLinkedOpenHashMap<BlockState> into, final boolean limited) {
		final List<BlockPos> shape = shapeAround(level, c);
		final boolean remove = inverse();
		for (int pass = 0; pass < force; pass++) {
			final Map<BlockPos, BlockState> changes = new HashMap<>();
			for (final BlockPos p : shape) {
				final BlockState st = state(level, into, p);
				// When adding, solid positions are skipped. With Shift, empty positions are
				// skipped.
				if (solid(st) != remove) {
					continue; // fill what is empty, melt what is full
				}
				int sum = 0;
				final Map<BlockState, Integer> votes = new HashMap<>();
				for (int dx = -1; dx <= 1; dx++) {
					for (int dy = -1; dy <= 1; dy++) {
						for (int dz = -1; dz <= 1; dz++) {
							final BlockState s = state(level, into, p.offset(dx, dy, dz));
							if (!solid(s)) {
								continue;
							}
							// `+` binds tighter than `>>`, so the weight is 8 >> (Manhattan
							// distance): 8 for the centre, 4 for each of the 6 faces, 2 for each
							// of the 12 edges and 1 for each of the 8 corners. The full total is
							// 64.
							final int w = 8 >> Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
							sum += w;
							if (dx != 0 || dy != 0 || dz != 0) {
								votes.merge(s, w, Integer::sum);
							}
						}
					}
				}
				if (!ToolMask.test(level, p, st)) {
					continue;
				}
				// An empty position has no centre weight, so filling it needs 26 of the 56
				// neighbour points. The centre never votes.
				if (!remove && sum >= 26 && !votes.isEmpty()) {
					changes.put(p, Collections.max(votes.entrySet(), Map.Entry.comparingByValue()).getKey());
				} else if (remove && sum <= 38) {
					changes.put(p, AIR);
				}
			}
			for (final Map.Entry<BlockPos, BlockState> e : changes.entrySet()) {
				if (!put(into, e.getKey().asLong(), e.getValue(), limited)) {
					return;
				}
			}
		}
	}

	/// Rock: a sphere roughened by noise, smoothed by a majority filter. The
	/// blocks are drawn from the given list by hash.
	private static void rock(final ClientLevel level, final BlockPos c,
			final Long2ObjectLinkedOpenHashMap<BlockState> into, final List<BlockState> blocks, final boolean limited) {
		final int r = Math.max(1, radius);
		// The grid reaches about 1.4 r past the centre, so noise can push the outline beyond the
		// radius. For r = 3: big = 6 and the grid is 13 cells wide.
		final int big = (int) Math.ceil(r * 1.4) + 1;
		final int size = 2 * big + 1;
		// The noise is seeded by the rock seed and the dab position, so a
		// given spot always yields the same rock. The scale is at least 1.
		final long s = rockSeed ^ HashCommon.mix(c.asLong());
		final double rough = rockRoughness / 100.0;
		final double scale = Math.max(1.0, r * 0.7);
		final boolean[] raw = new boolean[size * size * size];
		for (int dx = -big; dx <= big; dx++) {
			for (int dy = -big; dy <= big; dy++) {
				for (int dz = -big; dz <= big; dz++) {
					final double d = Math.sqrt(dx * dx + dy * dy + dz * dz) / r;
					final double field = d + (Noise.sample(dx / scale, dy / scale, dz / scale, s) - 0.5) * rough * 1.2;
					raw[((dx + big) * size + (dy + big)) * size + (dz + big)] = field <= 1.0;
				}
			}
		}
		final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Only inner cells are tested, so the 3x3x3 window never reads outside the array.
		for (int x = 1; x < size - 1; x++) {
			for (int y = 1; y < size - 1; y++) {
				for (int z = 1; z < size - 1; z++) {
					// Majority of the 27 neighbours removes isolated cells.
					int count = 0;
					for (int i = -1; i <= 1; i++) {
						for (int j = -1; j <= 1; j++) {
							for (int k = -1; k <= 1; k++) {
								if (raw[((x + i) * size + (y + j)) * size + (z + k)]) {
									count++;
								}
							}
						}
					}
					// A cell is kept when at least 14 of the 27 cells in its window are filled,
					// which is a strict majority.
					if (count < 14) {
						continue;
					}
					pos.set(c.getX() + x - big, c.getY() + y - big, c.getZ() + z - big);
					if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) {
						continue;
					}
					final BlockState old = state(level, into, pos);
					if (!ToolMask.test(level, pos, old)) {
						continue;
					}
					final long key = pos.asLong();
					final BlockState state = blocks.size() == 1 ? blocks.getFirst()
							: blocks.get(Math.floorMod(HashCommon.mix(key ^ seed), blocks.size()));
					if (!put(into, key, state, limited)) {
						return;
					}
				}
			}
		}
	}

	/// Ground blocks: solid, excluding leaves and logs.
	private static boolean ground(final BlockState state) {
		// Leaves and logs are not ground, so tree canopies are never taken as the surface.
		return solid(state) && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS);
	}

	/// The Y of the ground surface at (x, z), scanning down from `hi` to
	/// `lo`: the first ground block with no ground above it.
	/// Integer.MIN_VALUE when the chunk is not loaded or none is found.
	static int surface(final ClientLevel level, final int x, final int z, int hi, int lo) {
		final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, 0, z);
		if (!level.isLoaded(p)) {
			return Integer.MIN_VALUE;
		}
		hi = Math.min(hi, level.getMaxY() - 1);
		lo = Math.max(lo, level.getMinY());
		// Starting from the block above `hi` keeps a ground block at `hi` from counting as the
		// surface when more ground lies above it.
		boolean above = ground(level.getBlockState(p.setY(hi + 1)));
		for (int y = hi; y >= lo; y--) {
			final boolean g = ground(level.getBlockState(p.setY(y)));
			if (g && !above) {
				return y;
			}
			above = g;
		}
		return Integer.MIN_VALUE;
	}

	/// The column cached for (x, z): [#SKIP] when it has no ground or its
	/// surface is masked.
	static Column column(final ClientLevel level, final int x, final int z, final int hi, final int lo) {
		// Columns are keyed with y = 0, so each (x, z) is scanned at most once per stroke,
		// whatever scan window later calls ask for.
		return columns.computeIfAbsent(BlockPos.asLong(x, 0, z), k -> {
			final int top = surface(level, x, z, hi, lo);
			if (top == Integer.MIN_VALUE) {
				return SKIP;
			}
			final BlockPos pos = new BlockPos(x, top, z);
			return ToolMask.test(level, pos, level.getBlockState(pos)) ? new Column(top) : SKIP;
		});
	}

	/// Reshapes the column so that its surface ends at `newTop`: the blocks
	/// previously written for it are removed from the stroke first, then the
	/// column is rebuilt with the block under the surface, the surface block,
	/// the decoration above it and the filler (air or the fluid above).
	/// False when the block cap is reached.
	static boolean reshape(final ClientLevel level, final int x, final int z, final Column col, int newTop,
			final boolean limited) {
		for (int y = col.lo; y <= col.hi; y++) {
			// Each reshape rewrites the column from its original surface, so blocks written by an
			// earlier reshape of the same column must leave the stroke first.
			stroke.remove(BlockPos.asLong(x, y, z));
		}
		// With hi below lo, the range is empty. If the early return below is taken, nothing stays
		// recorded for this column, and the next reshape removes nothing.
		col.hi = col.lo - 1; // the previous fill is gone
		final int top = col.top;
		// Keeps the new surface at least three blocks below the world's max Y. With a max Y of 320
		// it stops at 317.
		newTop = Math.clamp(newTop, level.getMinY(), level.getMaxY() - 3);
		if (newTop == top) {
			return true;
		}
		final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, top, z);
		final BlockState surface = level.getBlockState(p);
		BlockState under = level.getBlockState(p.setY(top - 1));
		// When the block under the surface is not ground, the surface block itself is used as the
		// fill.
		if (!ground(under)) {
			under = surface;
		}
		// Above the surface: a fluid becomes the filler; otherwise the
		// non-solid decoration (plants, snow layers) moves with the surface.
		BlockState filler = AIR;
		final List<BlockState> deco = new ArrayList<>();
		final BlockState above = level.getBlockState(p.setY(top + 1));
		if (above.getFluidState().isEmpty()) {
			// Beyond two blocks, only snow is carried along.
			for (int i = 1; i <= SNOW_STACK_MAX; i++) {
				final BlockState s = level.getBlockState(p.setY(top + i));
				// The scan stops at air, a solid block or a fluid. Past the second block it goes
				// on only through snow.
				if (s.isAir() || solid(s) || !s.getFluidState().isEmpty() || (i > 2 && !s.is(Blocks.SNOW))) {
					break;
				}
				deco.add(s);
			}
		} else {
			filler = above.getFluidState().createLegacyBlock();
		}
		// The span covers both the old and the new surface plus the decoration. Raising with top
		// 64, newTop 66 and one plant gives 64..67: under, under, surface, plant. Lowering to 62
		// gives 62..65: surface, plant, then filler at 64 and 65, which clears the old surface and
		// the old plant.
		final int lo = Math.min(top, newTop);
		final int hi = Math.max(top, newTop) + deco.size();
		col.lo = lo;
		col.hi = hi;
		for (int y = lo; y <= hi; y++) {
			final BlockState s = y < newTop ? under : y == newTop ? surface
					: y - newTop - 1 < deco.size() ? deco.get(y - newTop - 1) : filler;
			if (!put(stroke, BlockPos.asLong(x, y, z), s, true)) {
				return false;
			}
		}
		return true;
	}

	/// Height of the profile at (`dx`, `dz`) from the center, 0 at the
	/// border and outside.
	private static double profile(final BlockPos c, final int dx, final int dz, final int r) {
		if (profile == Profile.IMAGE) {
			if (heightmap.isEmpty()) {
				return 0;
			}
			// The image is sampled at the centre of each brush cell, with coordinates strictly
			// between 0 and 1.
			return Math.max(0, Heightmaps.sample(heightmap, (dx + r + 0.5) / (2 * r + 1), (dz + r + 0.5) / (2 * r + 1)));
		}
		final double t = (shape == Shape.CUBE ? Math.max(Math.abs(dx), Math.abs(dz))
				: Math.sqrt(dx * dx + dz * dz)) / (r + 0.5);
		if (t >= 1.0) {
			return 0;
		}
		// The dome is 1 at the centre, 0.5 at half the radius and 0 at the rim. A plateau at t =
		// 0.75 gives 0.5.
		final double dome = (Math.cos(Math.PI * t) + 1) / 2;
		return switch (profile) {
			case DOME -> dome;
			case CONE -> 1 - t;
			// Plateau: flat over half the radius, then a smooth fall.
			case PLATEAU -> t < 0.5 ? 1 : (Math.cos(Math.PI * (t - 0.5) * 2) + 1) / 2;
			// The dome modulated by the noise.
			case NOISE -> dome * 2 * Noise.sample((c.getX() + dx) / (double) noiseScale, 0,
					(c.getZ() + dz) / (double) noiseScale, noiseSeed);
			// Handled above.
			case IMAGE -> 0;
		};
	}

	private static long lastPulse;

	/// Raises (or with Shift lowers) the relief under the brush for a time
	/// step `dt`, weighted by the profile. Each column accumulates a fractional
	/// delta and is reshaped when it crosses a whole block.
	private static void elevate(final BlockPos c, final double dt) {
		final ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		final int r = radius;
		// A speed of 4 with a 50 ms pulse gives 0.2 blocks per pulse at the apex. The first dab
		// uses dt 0.1, which gives 0.4. The profile factor scales this down towards the rim.
		final double step = elevationSpeed * dt * (inverse() ? -1 : 1);
		boolean changed = false;
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				final double f = profile(c, dx, dz, r);
				if (f <= 0) {
					continue;
				}
				final int x = c.getX() + dx;
				final int z = c.getZ() + dz;
				// Each column is searched within r + 8 blocks of the dab's height.
				final Column col = column(level, x, z, c.getY() + r + 8, c.getY() - r - 8);
				if (col == SKIP) {
					continue;
				}
				// Rounding the accumulated delta decides when a whole block is crossed. Going from
				// 0.4 to 0.6 moves `after` from 0 to 1 and triggers a reshape; going from 0.1 to
				// 0.3 does not.
				final int before = (int) Math.round(col.delta);
				col.delta += step * f;
				final int after = (int) Math.round(col.delta);
				if (after == before) {
					continue;
				}
				changed = true;
				// The target is absolute (original top plus rounded delta), so repeated reshapes
				// do not stack up.
				if (!reshape(level, x, z, col, col.top + after, true)) {
					// Cap reached: stop the whole pulse.
					version++;
					return;
				}
			}
		}
		if (changed) {
			version++;
		}
	}

	/// Slope: a straight ramp from `a` to `b`, as wide as the brush,
	/// rebuilt from scratch at each move.
	private static void slope(final BlockPos a, final BlockPos b) {
		final ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		// The whole ramp is recomputed from the start point on every move. Resetting the cap
		// warning lets it show again if the new ramp still exceeds the cap.
		stroke.clear();
		columns.clear();
		limitReached = false;
		version++;
		final int r = radius;
		final double vx = b.getX() - a.getX();
		final double vz = b.getZ() - a.getZ();
		final double len2 = vx * vx + vz * vz;
		// The surface is searched within 32 blocks plus the radius beyond the two endpoints'
		// heights.
		final int hi = Math.max(a.getY(), b.getY()) + r + 32;
		final int lo = Math.min(a.getY(), b.getY()) - r - 32;

		for (int x = Math.min(a.getX(), b.getX()) - r; x <= Math.max(a.getX(), b.getX()) + r; x++) {
			for (int z = Math.min(a.getZ(), b.getZ()) - r; z <= Math.max(a.getZ(), b.getZ()) + r; z++) {
				// When both points share x and z, t is 0 and the ramp stays flat at A's height.
				final double t = len2 == 0 ? 0
						: Math.clamp(((x - a.getX()) * vx + (z - a.getZ()) * vz) / len2, 0, 1);
				final double px = a.getX() + vx * t - x;
				final double pz = a.getZ() + vz * t - z;
				// This is the squared distance from the column to the segment AB. Columns farther
				// than r + 0.5 are skipped.
				if (px * px + pz * pz > (r + 0.5) * (r + 0.5)) {
					continue;
				}
				final Column col = column(level, x, z, hi, lo);
				if (col == SKIP) {
					continue;
				}
				if (!reshape(level, x, z, col, (int) Math.round(a.getY() + (b.getY() - a.getY()) * t), true)) {
					return;
				}
			}
		}
	}

	/// Two-point slope: brings the columns painted under the brush to the
	/// height of the plane through `a` and `b`, extended beyond the points.
	private static void slopeZone(final ClientLevel level, final BlockPos c, final BlockPos a, final BlockPos b) {
		final int r = radius;
		final double vx = b.getX() - a.getX();
		final double vz = b.getZ() - a.getZ();
		final double len2 = vx * vx + vz * vz;
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				final int x = c.getX() + dx;
				final int z = c.getZ() + dz;
				// Columns already cached in this stroke are left alone, so passing over the same
				// ground twice does not reshape it again.
				if (!inside(dx, 0, dz, r) || columns.containsKey(BlockPos.asLong(x, 0, z))) {
					continue;
				}
				// Unlike slope(), t is not clamped here, so the plane carries on past A and B.
				final double t = len2 == 0 ? 0 : ((x - a.getX()) * vx + (z - a.getZ()) * vz) / len2;
				final int h = (int) Math.round(a.getY() + (b.getY() - a.getY()) * t);
				final Column col = column(level, x, z, h + 48, h - 48);
				if (col != SKIP && !reshape(level, x, z, col, h, true)) {
					break;
				}
			}
		}
		version++;
	}

	/// The target height of *level*, set at the press.
	private static int levelY;

	/// The Y of the ground at a press point: when the target is not ground,
	/// the surface up to 8 blocks below, otherwise the target's Y.
	private static int groundLevel(final BlockPos target) {
		final ClientLevel level = Minecraft.getInstance().level;
		if (level != null && !ground(level.getBlockState(target))) {
			// When the press point is not ground, the surface is searched at most 8 blocks down.
			// If nothing is found, the press Y is used.
			final int top = surface(level, target.getX(), target.getZ(), target.getY(), target.getY() - 8);
			return top == Integer.MIN_VALUE ? target.getY() : top;
		}
		return target.getY();
	}

	/// Level: brings the columns under the brush to [#levelY], according to
	/// [#levelMode].
	private static void levelZone(final ClientLevel level, final BlockPos c) {
		final int r = radius;
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				final int x = c.getX() + dx;
				final int z = c.getZ() + dz;
				if (!inside(dx, 0, dz, r) || columns.containsKey(BlockPos.asLong(x, 0, z))) {
					continue;
				}
				final Column col = column(level, x, z, levelY + r + 48, levelY - r - 48);
				if (col != SKIP
						&& (levelMode != LevelMode.RAISE || col.top < levelY)
						&& (levelMode != LevelMode.LOWER || col.top > levelY)
						&& !reshape(level, x, z, col, levelY, true)) {
					break;
				}
			}
		}
		version++;
	}

	/// Rebuilds the hover preview when any setting that affects it changed,
	/// on the background worker when possible.
	private static void updatePreview(final BlockPos center) {
		final ClientLevel level = Minecraft.getInstance().level;
		// The current second is part of the key, so the preview is rebuilt at least once per
		// second even when no setting changes.
		final long key = Objects.hash(center, radius, shape, fill, nonAirOnly,
				EditorBlocks.active(), EditorPalette.current().blocks, seed,
				ToolMask.hash(), level,
				// refreshed every second so the preview follows world changes
				System.currentTimeMillis() / 1000, mode,
				freehandOverwrite, noiseScale, noiseThreshold, noiseSeed, biomeColumns,
				gradientAxis, gradientSource, GradientSelection.fromId(),
				GradientSelection.toId(), GradientSelection.steps(),
				force, rockRoughness, rockSeed,
				inverse() && inversible(),
				smoothRelief, roughness, shatterSize, shatterWidth, shatterSeed,
				shatterVertical, shatterDepth, extrudeLayer, modifyVariant, modifyProperty,
				modifyValue, modifyScale, modifySeed, floodVolume, liquid,
				fluidSpread, script, Scripts.version(), sunAzimuth, sunElevation, snowLayers);
		// An empty result is rebuilt even when the key is unchanged, so a preview that found
		// nothing keeps being retried.
		if (key == previewKey && !(preview.isEmpty() && previewCells.isEmpty())) {
			return;
		}
		if (asyncPreview()) {
			if (key == previewWanted) {
				return;
			}
			previewWanted = key;
			final List<BlockState> blocks = blocks();
			final int max = Backends.get().maxBlocks();
			PREVIEW_WORKER.execute(() -> {
				// Superseded before it started: skip it.
				if (previewWanted != key) {
					return;
				}
				try {
					final Long2ObjectLinkedOpenHashMap<BlockState> into = new Long2ObjectLinkedOpenHashMap<>();
					final LongLinkedOpenHashSet cells = new LongLinkedOpenHashSet();

					final long t1 = Perf.start();
					final boolean own = mode == Mode.SCRIPT
							? script(level, center, into, false, () -> previewWanted != key)
							: custom(level, center, into, blocks, false);
					if (!own) {
						paint(level, center, into, cells, blocks, max, false, () -> previewWanted != key);
					}
					Perf.end("brosse : aperçu (arrière-plan)", t1);
					if (previewWanted != key) {
						return;
					}
					final GhostSet ghosts = mode == Mode.BIOME ? null : ghosts(into);
					if (ghosts != null) {
						GhostRenderer.prebuild(ghosts, true);
					}
					// The result is swapped in on the client thread.
					Minecraft.getInstance().execute(() -> {
						// Checked again on the client thread, because a newer request or a cancel
						// may have arrived while the task was queued.
						if (previewWanted != key) {
							return;
						}
						preview = into;
						previewCells = cells;
						previewGhosts = ghosts;
						previewKey = key;
						previewWanted = 0;
					});
				} catch (RuntimeException ignored) {
					Minecraft.getInstance().execute(() -> {
						if (previewWanted == key) {
							previewWanted = 0;
						}
					});
				}
			});
			return;
		}
		// Synchronous preview, throttled by the cost of the previous build.
		final long now = System.nanoTime();
		// Example: a build that took 4 ms blocks the next synchronous build for 20 ms.
		if (now - previewBuiltAt < 5 * previewBuildNanos) {
			return;
		}
		previewWanted = 0;
		previewKey = key;
		previewGhosts = null;
		preview.clear();
		previewCells.clear();
		final long t = Perf.start();
		dab(center, preview, previewCells, false);
		Perf.end("brosse : aperçu", t);
		previewBuiltAt = now;
		previewBuildNanos = System.nanoTime() - now;
	}

	/// The version of the stroke which the ghosts show: follows [#version]
	/// at most every 50 ms, or 5 times the last rebuild time if longer.
	private static long strokeGhostKey() {
		final long now = System.nanoTime();
		if (strokeShownVersion != version
				&& now - strokeBuiltAt >= Math.max(50_000_000L, 5 * strokeBuildNanos)) {
			strokeShownVersion = version;
			strokeBuiltAt = now;
		}
		return strokeShownVersion;
	}

	/// Builds the stroke's ghosts and measures the time it took (see
	/// [#strokeGhostKey]).
	private static GhostSet timedGhosts(final Long2ObjectLinkedOpenHashMap<BlockState> map) {
		final long t = System.nanoTime();
		final GhostSet set = ghosts(map);
		GhostRenderer.prebuild(set, true);
		strokeBuildNanos = System.nanoTime() - t;
		return set;
	}

	/// The ghosts of a set of changes: air is shown as red glass, water and
	/// lava as blue and orange glass.
	private static GhostSet ghosts(final Long2ObjectLinkedOpenHashMap<BlockState> map) {
		final GhostSet set = new GhostSet();
		map.forEach((LongObjectBiConsumer<BlockState>) (p, state) -> {
			set.add(BlockPos.of(p), state.isAir() ? ERASE
					: state.is(Blocks.WATER) ? WATER_GHOST
					: state.is(Blocks.LAVA) ? LAVA_GHOST : state);
		});
		return set;
	}

	/// Whether (dx, dy, dz) falls in the shape of radius `r`.
	static boolean inside(final int dx, final int dy, final int dz, final int r) {
		return switch (shape) {
			// Since the sum of squares is an integer, `<= r*r + r` is the same as `<= (r +
			// 0.5)^2`. With r = 3, (2,2,2) at 12 is inside, but (3,2,0) at 13 is not.
			case SPHERE -> dx * dx + dy * dy + dz * dz <= r * r + r;
			case CUBE -> true;
			case CYLINDER -> dx * dx + dz * dz <= r * r + r;
		};
	}

	/// Sends the finished stroke to the backend.
	private static void apply() {
		final ClientLevel level = Minecraft.getInstance().level;
		if (level == null || stroke.isEmpty() && strokeCells.isEmpty()) {
			return;
		}
		if (!Backends.get().isEnabled()) {
			Operations.chat("§c[BlockEdit] Inactif (ni monde solo, ni plugin sur ce serveur).");
			return;
		}
		if (mode == Mode.BIOME) {
			final LongOpenHashSet cells = new LongOpenHashSet();
			// These are biome coordinates (blocks / 4). The column expansion below includes both
			// the min and the max.
			final int minY = level.getMinY() >> 2;
			final int maxY = level.getMaxY() >> 2;
			for (final long c : strokeCells) { // biome cells (4x4x4)
				if (!biomeColumns) {
					cells.add(c);
				} else {
					for (int y = minY; y <= maxY; y++) {
						cells.add(BlockPos.asLong(BlockPos.getX(c), y, BlockPos.getZ(c)));
					}
				}
			}
			HistoryLog.label("Brosse Biome · " + biome.replace("minecraft:", ""));
			Backends.get().setBiome(cells, biome);
			return;
		}
		// The buffer is built on the worker; if that fails, it is built
		// again on the client thread.
		final Long2ObjectLinkedOpenHashMap<BlockState> done = stroke;
		stroke = new Long2ObjectLinkedOpenHashMap<>();
		// The label is taken when the stroke is applied, on the client thread, while Shift is
		// still read live.
		final String label = mode.label + (inverse() && (inversible() || mode == Mode.ELEVATION)
				? " (retrait)"
				: "");
		PREVIEW_WORKER.execute(() -> {
			BufferBuilder buffer;
			try {
				buffer = strokeBuffer(level, done);
			} catch (final RuntimeException error) {
				buffer = null;
			}
			final BufferBuilder computed = buffer;
			Minecraft.getInstance().execute(() -> {
				// If the worker failed, the buffer is built here from the same map.
				final BufferBuilder b = computed != null ? computed : strokeBuffer(level, done);
				if (b.size() == 0) {
					Operations.chat("§7[BlockEdit] Aucun bloc à modifier.");
					return;
				}
				HistoryLog.label(label + " · " + b.size() + " blocs");
				Backends.get().sendBuffer(b);
			});
		});
	}

	/// The buffer of the blocks of `map` that differ from the world.
	private static BufferBuilder strokeBuffer(
			final ClientLevel level, final Long2ObjectLinkedOpenHashMap<BlockState> map) {
		final var buffer = new BufferBuilder();
		final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		map.forEach((LongObjectBiConsumer<BlockState>) (p, state) -> {
			// Block states are shared instances, so identity tells whether the block differs from
			// the world. Only differing blocks are sent.
			if (level.getBlockState(pos.set(p)) != state) {
				buffer.set(pos.getX(), pos.getY(), pos.getZ(), StateStrings.of(state));
			}
		});
		return buffer;
	}

	/// Whether the current mode removes instead of adding under Shift.
	private static boolean inversible() {
		return mode == Mode.SCULPT || mode == Mode.WELD || mode == Mode.ROUGHEN
				|| mode == Mode.EXTRUDE;
	}

	/// Pulses the elevation, updates the preview and draws the ghosts and
	/// the brush outline while the editor screen is open.
	public static void renderWorld() {
		if (!(Minecraft.getInstance().gui.screen() instanceof EditorScreen)) {
			return;
		}
		// Elevation keeps raising while the button is held, even without moving.
		if (drawing && mode == Mode.ELEVATION && last != null) {
			final long now = System.currentTimeMillis();
			if (now - lastPulse >= PULSE_MS) {
				// The time step is capped at 0.25 s, so a long gap between frames moves the relief
				// by at most a quarter of the speed in one pulse.
				elevate(last, Math.min(0.25, (now - lastPulse) / 1000.0));
				lastPulse = now;
			}
		}
		// While drawing, the outline and the ghosts follow the last stroke position instead of the
		// hover target.
		final BlockPos c = drawing && last != null ? last : hover;
		if (!drawing && c != null) {
			updatePreview(c);
		}
		if (mode == Mode.BIOME) {
			if (c != null) {
				renderCells(drawing ? strokeCells : previewCells, c);
			}
		} else if (drawing ? !stroke.isEmpty() : c != null && !preview.isEmpty()) {
			// The stroke's ghosts while drawing, the hover preview otherwise.
			final GhostSet ghosts = drawing
					? GhostRenderer.show("brush", strokeGhostKey(), BlockPos.ZERO,
							() -> timedGhosts(stroke), true)
					: GhostRenderer.show("brush-hover", previewKey, BlockPos.ZERO,
							() -> previewGhosts != null ? previewGhosts : ghosts(preview), true);
			if (ghosts.tooLarge()) {
				GhostRenderer.retractLast();
			}
		}
		final int r = radius;
		// The slope points, drawn as flat boxes of the brush's radius.
		if (mode == Mode.SLOPE) {
			// The press point is shown only while drawing. A and B stay shown between presses.
			for (final BlockPos s : new BlockPos[] { drawing ? slopeStart : null, slopeA, slopeB }) {
				if (s != null) {
					Gizmos.cuboid(new AABB(s.getX() - r, s.getY(), s.getZ() - r,
									s.getX() + r + 1, s.getY() + 1, s.getZ() + r + 1),
							GizmoStyle.stroke(SLOPE_POINT, 2f)).setAlwaysOnTop();
				}
			}
		}
		if (c == null) {
			return;
		}
		Gizmos.cuboid(new AABB(c.getX() - r, c.getY() - r, c.getZ() - r, c.getX() + r + 1, c.getY() + r + 1, c.getZ() + r + 1),
						GizmoStyle.stroke(0xFFFFFFFF, 1.5f))
				.setAlwaysOnTop();
	}

	/// The marked biome cells: one box per 4x4x4 cell, or per 4x4 column
	/// spanning the brush height in column mode.
	private static void renderCells(final LongSet cells, final BlockPos c) {
		// Past 1500 cells nothing is drawn.
		if (cells.size() > BIOME_PREVIEW_MAX) {
			return;
		}
		final GizmoStyle style = GizmoStyle.strokeAndFill(BIOME_COLOR, 1f, 0x3040C0FF);
		for (final long cell : cells) {
			final int x = BlockPos.getX(cell) << 2;
			final int z = BlockPos.getZ(cell) << 2;
			// In column mode each box spans only the brush height around the cursor, not the whole
			// column that will be painted.
			final AABB box = biomeColumns
					? new AABB(x, c.getY() - radius, z, x + 4, c.getY() + radius + 1, z + 4)
					: new AABB(x, BlockPos.getY(cell) << 2, z, x + 4, (BlockPos.getY(cell) << 2) + 4, z + 4);
			Gizmos.cuboid(box, style);
		}
	}

	private static final int OUTLINE = 0xFFFFFFFF;
	private static final int SLOPE_POINT = 0xFFFFC040;

	/// The other slot: the terrain tool while the drawing brush is active,
	/// or the drawing brush while the terrain tool is active.
	private static boolean terrain = false;
	private static Mode otherMode = Mode.ELEVATION;
	private static Shape otherShape = Shape.SPHERE;
	private static int otherRadius = 3;

	public static void load(final Properties p) {
		// Loading always starts on the drawing brush.
		terrain = false;
		try {
			// An unknown name stops the rest of this block, so the later fields keep their current
			// values.
			otherShape = Shape.valueOf(p.getProperty("terrain-shape", "SPHERE"));
			otherMode = Mode.valueOf(p.getProperty("terrain-mode", "ELEVATION"));
		} catch (final IllegalArgumentException ignored) {
		}
		try {
			shape = Shape.valueOf(p.getProperty("brush-shape", "SPHERE"));
			fill = Fill.valueOf(p.getProperty("brush-fill", "ACTIVE"));
			mode = Mode.valueOf(p.getProperty("brush-mode", "PAINTER"));
			gradientAxis = Axis.valueOf(p.getProperty("brush-gradient-axis", "Y"));
			gradientSource = GradientSource
					.valueOf(p.getProperty("brush-gradient-source", "PALETTE"));
			profile = Profile.valueOf(p.getProperty("brush-elevation-profile", "DOME"));
			levelMode = LevelMode.valueOf(p.getProperty("brush-level-mode", "FLATTEN"));
			liquid = Fluids.Liquid.valueOf(p.getProperty("brush-liquid", "WATER"));
		} catch (final IllegalArgumentException ignored) {
		}
		try {
			radius = Math.clamp(Integer.parseInt(p.getProperty("brush-radius", "3")), 0, RADIUS_MAX);
		} catch (final NumberFormatException ignored) {
		}
		// A terrain mode stored in the brush slot moves to the terrain slot,
		// and the brush falls back to the painter.
		if (mode.terrain()) {
			// When the file has no terrain entry, a terrain mode saved in the brush slot becomes
			// the terrain slot's mode.
			if (!p.containsKey("terrain-mode")) {
				otherMode = mode;
			}
			mode = Mode.PAINTER;
		}
		if (!otherMode.terrain()) {
			otherMode = Mode.ELEVATION;
		}
		try {
			otherRadius = Math.clamp(Integer.parseInt(p.getProperty("terrain-radius", "4")), 0, RADIUS_MAX);
		} catch (final NumberFormatException ignored) {
		}
		nonAirOnly = Boolean.parseBoolean(p.getProperty("brush-non-air-only", "true"));
		try {
			noiseScale = Math.clamp(Integer.parseInt(p.getProperty("brush-noise-scale", "8")), 1, NOISE_SCALE_MAX);
			noiseThreshold = Math.clamp(Integer.parseInt(p.getProperty("brush-noise-threshold", "0")), 0, 90);
			if (p.containsKey("brush-noise-seed")) {
				noiseSeed = Long.parseLong(p.getProperty("brush-noise-seed"));
			}
		} catch (final NumberFormatException ignored) {
		}
		biome = p.getProperty("brush-biome", "minecraft:plains");
		biomeColumns = Boolean.parseBoolean(p.getProperty("brush-biome-columns", "false"));
		freehandOverwrite = Boolean.parseBoolean(p.getProperty("brush-freehand-overwrite", "false"));
		heightmap = p.getProperty("brush-heightmap", "");
		slopeTwoPoints = Boolean.parseBoolean(p.getProperty("brush-slope-two-points", "false"));
		smoothRelief = Boolean.parseBoolean(p.getProperty("brush-smooth-relief", "false"));
		shatterVertical = Boolean.parseBoolean(p.getProperty("brush-shatter-vertical", "false"));
		extrudeLayer = Boolean.parseBoolean(p.getProperty("brush-extrude-layer", "false"));
		modifyVariant = Boolean.parseBoolean(p.getProperty("brush-modify-variant", "false"));
		modifyProperty = p.getProperty("brush-modify-property", "");
		modifyValue = p.getProperty("brush-modify-value", "");
		try {
			modifyScale = Math.clamp(Integer.parseInt(p.getProperty("brush-modify-scale", "8")), 1, NOISE_SCALE_MAX);
			if (p.containsKey("brush-modify-seed")) {
				modifySeed = Long.parseLong(p.getProperty("brush-modify-seed"));
			}
		} catch (final NumberFormatException ignored) {
		}
		floodVolume = Boolean.parseBoolean(p.getProperty("brush-flood-volume", "false"));
		script = p.getProperty("brush-script", "");
		try {
			force = Math.clamp(Integer.parseInt(p.getProperty("brush-force", "1")), 1, FORCE_MAX);
			airDistance = Math.clamp(Integer.parseInt(p.getProperty("brush-air-distance", "6")), 1, AIR_DISTANCE_MAX);
			rockRoughness = Math.clamp(Integer.parseInt(p.getProperty("brush-rock-roughness", "50")), 0, 100);
			elevationSpeed = Math.clamp(Integer.parseInt(p.getProperty("brush-elevation-speed", "4")), 1,
					ELEVATION_SPEED_MAX);
			roughness = Math.clamp(Integer.parseInt(p.getProperty("brush-roughness", "30")), 0, 100);
			shatterSize = Math.clamp(Integer.parseInt(p.getProperty("brush-shatter-size", "6")), 2, SHATTER_SIZE_MAX);
			shatterWidth = Math.clamp(Integer.parseInt(p.getProperty("brush-shatter-width", "1")), 1,
					SHATTER_WIDTH_MAX);
			shatterDepth = Math.clamp(Integer.parseInt(p.getProperty("brush-shatter-depth", "0")), 0,
					SHATTER_DEPTH_MAX);
			fluidSpread = Math.clamp(Integer.parseInt(p.getProperty("brush-fluid-spread", "12")), 1,
					FLUID_SPREAD_MAX);
			if (p.containsKey("brush-shatter-seed")) {
				shatterSeed = Long.parseLong(p.getProperty("brush-shatter-seed"));
			}
			if (p.containsKey("brush-rock-seed")) {
				rockSeed = Long.parseLong(p.getProperty("brush-rock-seed"));
			}
		} catch (final NumberFormatException ignored) {
		}
	}

	public static void save(final Properties p) {
		// The file always holds the drawing brush under "brush-" and the terrain tool under
		// "terrain-", whichever slot is active. load() then starts on the drawing brush.
		p.setProperty("brush-shape", (terrain ? otherShape : shape).name());
		p.setProperty("brush-fill", fill.name());
		p.setProperty("brush-radius", "" + (terrain ? otherRadius : radius));
		p.setProperty("brush-non-air-only", "" + nonAirOnly);
		p.setProperty("brush-mode", (terrain ? otherMode : mode).name());
		p.setProperty("terrain-shape", (terrain ? shape : otherShape).name());
		p.setProperty("terrain-radius", "" + (terrain ? radius : otherRadius));
		p.setProperty("terrain-mode", (terrain ? mode : otherMode).name());
		p.setProperty("brush-noise-scale", "" + noiseScale);
		p.setProperty("brush-noise-threshold", "" + noiseThreshold);
		p.setProperty("brush-noise-seed", "" + noiseSeed);
		p.setProperty("brush-biome", biome);
		p.setProperty("brush-biome-columns", "" + biomeColumns);
		p.setProperty("brush-gradient-axis", gradientAxis.name());
		p.setProperty("brush-gradient-source", gradientSource.name());
		p.setProperty("brush-force", "" + force);
		p.setProperty("brush-rock-roughness", "" + rockRoughness);
		p.setProperty("brush-rock-seed", "" + rockSeed);
		p.setProperty("brush-air-distance", "" + airDistance);
		p.setProperty("brush-freehand-overwrite", "" + freehandOverwrite);
		p.setProperty("brush-elevation-profile", profile.name());
		p.setProperty("brush-level-mode", levelMode.name());
		p.setProperty("brush-elevation-speed", "" + elevationSpeed);
		p.setProperty("brush-heightmap", heightmap);
		p.setProperty("brush-slope-two-points", "" + slopeTwoPoints);
		p.setProperty("brush-smooth-relief", "" + smoothRelief);
		p.setProperty("brush-shatter-vertical", "" + shatterVertical);
		p.setProperty("brush-shatter-depth", "" + shatterDepth);
		p.setProperty("brush-extrude-layer", "" + extrudeLayer);
		p.setProperty("brush-roughness", "" + roughness);
		p.setProperty("brush-shatter-size", "" + shatterSize);
		p.setProperty("brush-shatter-width", "" + shatterWidth);
		p.setProperty("brush-shatter-seed", "" + shatterSeed);
		p.setProperty("brush-modify-variant", "" + modifyVariant);
		p.setProperty("brush-modify-property", modifyProperty);
		p.setProperty("brush-modify-value", modifyValue);
		p.setProperty("brush-modify-scale", "" + modifyScale);
		p.setProperty("brush-modify-seed", "" + modifySeed);
		p.setProperty("brush-flood-volume", "" + floodVolume);
		p.setProperty("brush-script", script);
		p.setProperty("brush-liquid", liquid.name());
		p.setProperty("brush-fluid-spread", "" + fluidSpread);
	}

	/// A cached column of the terrain modes: its original surface, the
	/// accumulated elevation and the Y range currently written to the stroke.
	static final class Column {
		final int top;
		double delta;
		int lo;
		/**
		 * With lo at 0 and hi at -1, a new column has nothing written, so the first reshape
		 * removes nothing.
		 */
		int hi = -1;

		Column(final int top) {
			this.top = top;
		}
	}
}
