/*
 * Draws the scrollable brush settings panel for the editor. Each frame, content lays out the mode
 * rows, the shape choices, the radius, the mode's block source, its settings and its hints by
 * passing a running y cursor (by) through helpers, each of which returns the y below what it drew.
 * Clicks write straight into static Brush fields through lambdas handed to the window's button,
 * choice, number, list and toggle helpers. end records the total height so the next frame can
 * clamp scroll and draw the scrollbar, while scrolled only moves scroll. Subclasses override
 * terrain and extra to serve the terrain tool and add their own controls.
 */
package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.Blaze3D;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.brush.Brush;
import fr.jalronor.blockedit.client.brush.Fluids;
import fr.jalronor.blockedit.client.brush.Heightmaps;
import fr.jalronor.blockedit.client.brush.Scripts;
import fr.jalronor.blockedit.client.brush.ToolMask;
import fr.jalronor.blockedit.client.context.GradientSelection;
import fr.jalronor.blockedit.client.ops.TerrainOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** The common brush window : mode, shape and mode settings. */
class BrushWindow extends EditorWindow {

	/**
	 * Mode groups laid out as two-column rows: the paint side shows the PAINT and DRAW groups, the
	 * terrain side shows the TERRAIN, MANIP and FLUID groups. A Brush.Mode that is in none of
	 * these arrays gets no button here.
	 */
	private static final Brush.Mode[] PAINT_MODES = {Brush.Mode.PAINTER, Brush.Mode.NOISE,
			Brush.Mode.BIOME, Brush.Mode.GRADIENT, Brush.Mode.SCRIPT};
	private static final Brush.Mode[] DRAW_MODES = {Brush.Mode.FREEHAND, Brush.Mode.SCULPT,
			Brush.Mode.WELD, Brush.Mode.ROCK};
	private static final Brush.Mode[] TERRAIN_MODES = {Brush.Mode.ELEVATION, Brush.Mode.SLOPE,
			Brush.Mode.LEVEL, Brush.Mode.AUTOSHADE, Brush.Mode.SNOW};
	private static final Brush.Mode[] MANIP_MODES = {Brush.Mode.SMOOTH, Brush.Mode.DISTORT,
			Brush.Mode.ROUGHEN, Brush.Mode.SHATTER, Brush.Mode.EXTRUDE, Brush.Mode.MODIFY};
	private static final Brush.Mode[] FLUID_MODES = {Brush.Mode.FLOODFILL, Brush.Mode.FLUID_BALL};

	private static final int HEADER = 12;

	/**
	 * Pixels the content is shifted upward; content clamps it at the start of each frame to the
	 * range 0 to contentHeight - h.
	 */
	private int scroll;
	/**
	 * Unscrolled content height measured by end on the previous frame, so clamping and the
	 * scrollbar always use last frame's layout; it is 0 until the first draw, so no scrollbar
	 * shows before then.
	 */
	private int contentHeight;

	BrushWindow() {
		this("brush", "Brosse");
	}

	BrushWindow(String id, String title) {
		super(id, title, 180, 260, false);
	}

	/** Whether this window answers the terrain tool (subclasses override). */
	boolean terrain() {
		return false;
	}

	/** Extra controls drawn by subclasses; returns the y below them. */
	int extra(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mx, int my) {
		return y;
	}

	@Override
	protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
			int mx, int my) {
		// Example: contentHeight 400 and h 240 allow scroll from 0 to 160; when the content fits,
		// the upper bound is 0, so scroll snaps back to 0.
		scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - h));
		// Narrows the drawing width by 4 pixels when content overflows, leaving room for the
		// 2-pixel scrollbar that end paints at the right edge.
		int bw = w - (contentHeight > h ? 4 : 0);
		// Every row is drawn at the scrolled screen position, so by starts above y when the panel
		// is scrolled down.
		int by = y - scroll;

		// Runs every frame, so Brush follows whichever tool is current even when the window shown
		// belongs to the other tool.
		Brush.use(EditorTools.tool == EditorTools.Tool.TERRAIN);
		EditorTools.Tool own = terrain() ? EditorTools.Tool.TERRAIN : EditorTools.Tool.PAINT;
		// When the current tool is not this window's tool, a button to switch to it is placed
		// first and takes 20 pixels.
		if (EditorTools.tool != own) {
			button(g, font, "Choisir l'outil " + own.label, x, by, bw, true, mx, my,
					() -> EditorTools.tool = own);
			by += 20;
		}
		// If Brush's current side differs from this window's, only the subclass controls are
		// drawn, but end still runs so the height and scrollbar stay correct.
		if (Brush.isTerrain() != terrain()) {
			by = extra(g, font, x, by, bw, mx, my);
			end(g, x, y, w, h, by);
			return;
		}

		by = header(g, font, "Mode", x, by, bw);
		if (terrain()) {
			by = modeRow(g, font, "Terrain", TERRAIN_MODES, x, by, bw, mx, my);
			by = modeRow(g, font, "Manipulation", MANIP_MODES, x, by, bw, mx, my);
			by = modeRow(g, font, "Fluides", FLUID_MODES, x, by, bw, mx, my);
		} else {
			by = modeRow(g, font, "Peinture", PAINT_MODES, x, by, bw, mx, my);
			by = modeRow(g, font, "Dessin", DRAW_MODES, x, by, bw, mx, my);
		}

		by = header(g, font, "Forme", x, by, bw);
		Brush.Shape[] shapes = Brush.Shape.values();
		// Equal widths with 2-pixel gaps; for example, bw 176 and four shapes would give (176 - 6)
		// / 4 = 42, and any remainder from the division is left as space at the right.
		int sw = (bw - 2 * (shapes.length - 1)) / shapes.length;
		for (int i = 0; i < shapes.length; i++) {
			Brush.Shape s = shapes[i];
			choice(g, font, s.label, x + i * (sw + 2), by, sw, Brush.shape == s, mx, my,
					() -> Brush.shape = s);
		}
		by += 17;
		by = number(g, font, "Rayon", Brush.radius, 0, 32, x, by, bw, mx, my,
				v -> Brush.radius = v);

		by = blocks(g, font, x, by, bw, mx, my);
		by = settings(g, font, x, by, bw, mx, my);

		by = header(g, font, "Infos", x, by, bw);
		// The mask line turns blue and shows the rule count only while ToolMask is active.
		g.text(font, font.plainSubstrByWidth("Masques : "
						+ (ToolMask.active() ? ToolMask.RULES.size() + " règle(s)" : "aucun"), bw),
				x, by, ToolMask.active() ? 0xFF7FB8FF : 0xFF8A8E98);
		by += 11;
		for (String line : hints()) {
			g.text(font, font.plainSubstrByWidth(line, bw), x, by, 0xFF8A8E98);
			by += 11;
		}
		// These two lines are appended for every mode, after the mode-specific hints.
		for (String line : List.of("Molette = rayon", "Échap = annuler le trait")) {
			g.text(font, font.plainSubstrByWidth(line, bw), x, by, 0xFF8A8E98);
			by += 11;
		}
		by = extra(g, font, x, by, bw, mx, my);
		// by is still a screen position that includes the scroll shift; end converts it back to a
		// height.
		end(g, x, y, w, h, by);
	}

	private void end(GuiGraphicsExtractor g, int x, int y, int w, int h, int by) {
		// Removes the scroll shift and the top edge; for example, y 30, scroll 40 and by 350 give
		// contentHeight 360.
		contentHeight = by + scroll - y;
		if (contentHeight > h) {
			// The thumb takes the visible fraction of the track, never less than 10 pixels: h 240
			// and contentHeight 360 give 160; with scroll 40, barY is y + 80 * 40 / 120 = y + 26.
			int barH = Math.max(10, h * h / contentHeight);
			int barY = y + (h - barH) * scroll / Math.max(1, contentHeight - h);
			g.fill(x + w - 2, barY, x + w, barY + barH, 0xFF4A4E5A);
		}
	}

	/**
	 * Adds a block-source section only for the modes listed below; every other mode returns by
	 * unchanged.
	 */
	private int blocks(GuiGraphicsExtractor g, Font font, int x, int by, int w, int mx, int my) {
		switch (Brush.mode) {
			case PAINTER, FREEHAND, ROCK, FLOODFILL -> {
				by = header(g, font, "Blocs", x, by, w);
				// Both click directions call nextFill, which flips between the two fill values, so
				// forward and back give the same result.
				String fill = Brush.fill == Brush.Fill.PALETTE
						? "Palette : " + EditorPalette.current().name
						: "Bloc actif : " + EditorBlocks.active().getBlock().getName().getString();
				cycler(g, font, fill, x, by, w, mx, my, BrushWindow::nextFill,
						BrushWindow::nextFill);
				by += 17;
			}
			case NOISE -> {
				by = header(g, font, "Blocs", x, by, w);
				g.text(font, font.plainSubstrByWidth("Palette : "
						+ EditorPalette.current().name, w), x, by + 3, 0xFFE8E8E8);
				by += 17;
			}
			case GRADIENT -> {
				by = header(g, font, "Blocs", x, by, w);
				// With the helper source, the label shows either the step count or "non défini"
				// when the helper preview is empty.
				String source = Brush.gradientSource == Brush.GradientSource.PALETTE
						? "Palette : " + EditorPalette.current().name
						: GradientSelection.preview().isEmpty()
						? "Gradient Helper : non défini"
						: "Gradient Helper : " + GradientSelection.steps() + " blocs";
				cycler(g, font, source, x, by, w, mx, my, BrushWindow::nextSource,
						BrushWindow::nextSource);
				by += 17;
			}
			case BIOME -> {
				by = header(g, font, "Biome", x, by, w);
				by = list(g, font, "", TerrainOperations.biomes(), Brush.biome,
						b -> b.replace("minecraft:", ""), x, by, w, mx, my,
						b -> Brush.biome = b);
				// Buttons do not return a y, so the fixed 17-pixel row height is added by hand
				// after them, here and throughout.
				button(g, font, "Biome visé", x, by, w, true, mx, my, Brush::pickBiome);
				by += 17;
			}
			default -> {
			}
		}
		return by;
	}

	/**
	 * Opens a header titled with the mode's label, then draws that mode's controls; a mode with no
	 * case gets only the header.
	 */
	private int settings(GuiGraphicsExtractor g, Font font, int x, int by, int w, int mx,
			int my) {
		by = header(g, font, "Réglages · " + Brush.mode.label, x, by, w);
		switch (Brush.mode) {
			// These three modes share the non-air toggle; NOISE and GRADIENT then add their own
			// controls below it.
			case PAINTER, NOISE, GRADIENT -> {
				by = toggle(g, font, "Non-air seul", Brush.nonAirOnly, x, by, w, mx, my,
						() -> Brush.nonAirOnly = !Brush.nonAirOnly);
				if (Brush.mode == Brush.Mode.NOISE) {
					by = number(g, font, "Échelle", Brush.noiseScale, 1, 64, x, by, w, mx, my,
							v -> Brush.noiseScale = v);
					by = number(g, font, "Seuil", Brush.noiseThreshold, " %", 0, 90, 5, false,
							x, by, w, mx, my, v -> Brush.noiseThreshold = v);
					// Each click draws a fresh random seed, changing the noise pattern while
					// keeping scale and threshold.
					button(g, font, "Nouvelle graine", x, by, w, true, mx, my,
							() -> Brush.noiseSeed = new Random().nextLong());
					by += 17;
				}
				if (Brush.mode == Brush.Mode.GRADIENT) {
					by = list(g, font, "Axe : ", List.of(Brush.Axis.values()),
							Brush.gradientAxis, a -> a.label, x, by, w, mx, my,
							a -> Brush.gradientAxis = a);
				}
			}
			case FREEHAND -> {
				by = toggle(g, font, "Écraser les blocs", Brush.freehandOverwrite, x, by, w,
						mx, my, () -> Brush.freehandOverwrite = !Brush.freehandOverwrite);
				by = number(g, font, "Distance (Ctrl)", Brush.airDistance, 1, 64, x, by, w, mx,
						my, v -> Brush.airDistance = v);
			}
			case ROCK -> {
				by = number(g, font, "Rugosité", Brush.rockRoughness, " %", 0, 100, 10, false,
						x, by, w, mx, my, v -> Brush.rockRoughness = v);
				button(g, font, "Nouvelle graine", x, by, w, true, mx, my,
						() -> Brush.rockSeed = new Random().nextLong());
				by += 17;
			}
			case FLOODFILL -> by = toggle(g, font, "Volume 3D", Brush.floodVolume, x, by, w, mx,
					my, () -> Brush.floodVolume = !Brush.floodVolume);
			case BIOME -> by = toggle(g, font, "Colonnes entières", Brush.biomeColumns, x, by, w,
					mx, my, () -> Brush.biomeColumns = !Brush.biomeColumns);
			case SCULPT, WELD -> by = number(g, font, "Force", Brush.force, 1, 8, x, by, w, mx,
					my, v -> Brush.force = v);
			case EXTRUDE -> {
				by = toggle(g, font, "Couche visée seule", Brush.extrudeLayer, x, by, w, mx, my,
						() -> Brush.extrudeLayer = !Brush.extrudeLayer);
				by = number(g, font, "Couches", Brush.force, 1, 8, x, by, w, mx, my,
						v -> Brush.force = v);
			}
			case SMOOTH -> {
				by = toggle(g, font, "Relief (colonnes)", Brush.smoothRelief, x, by, w, mx, my,
						() -> Brush.smoothRelief = !Brush.smoothRelief);
				by = number(g, font, "Force", Brush.force, 1, 8, x, by, w, mx, my,
						v -> Brush.force = v);
			}
			case DISTORT -> {
				by = number(g, font, "Amplitude", Brush.force, 1, 8, x, by, w, mx, my,
						v -> Brush.force = v);
				by = number(g, font, "Échelle", Brush.noiseScale, 1, 64, x, by, w, mx, my,
						v -> Brush.noiseScale = v);
				button(g, font, "Nouvelle graine", x, by, w, true, mx, my,
						() -> Brush.noiseSeed = new Random().nextLong());
				by += 17;
			}
			case ROUGHEN -> {
				by = number(g, font, "Intensité", Brush.roughness, " %", 0, 100, 5, false, x, by,
						w, mx, my, v -> Brush.roughness = v);
				by = number(g, font, "Couches", Brush.force, 1, 8, x, by, w, mx, my,
						v -> Brush.force = v);
			}
			case SHATTER -> {
				by = number(g, font, "Taille des éclats", Brush.shatterSize, 2, 32, x, by, w, mx,
						my, v -> Brush.shatterSize = v);
				by = toggle(g, font, "Verticales", Brush.shatterVertical, x, by, w, mx, my,
						() -> Brush.shatterVertical = !Brush.shatterVertical);
				by = number(g, font, "Profondeur (0 = ∞)", Brush.shatterDepth, 0, 32, x, by, w,
						mx, my, v -> Brush.shatterDepth = v);
				by = number(g, font, "Largeur", Brush.shatterWidth, 1, 4, x, by, w, mx, my,
						v -> Brush.shatterWidth = v);
				button(g, font, "Nouvelle graine", x, by, w, true, mx, my,
						() -> Brush.shatterSeed = new Random().nextLong());
				by += 17;
			}
			case MODIFY -> by = modify(g, font, x, by, w, mx, my);
			case ELEVATION -> by = elevation(g, font, x, by, w, mx, my);
			case SCRIPT -> by = scriptPicker(this, g, font, Brush.script, s -> Brush.script = s,
					x, by, w, mx, my);
			case FLUID_BALL -> {
				by = list(g, font, "Fluide : ", List.of(Fluids.Liquid.values()), Brush.liquid,
						l -> l.label, x, by, w, mx, my, l -> Brush.liquid = l);
				// The spread setting is hidden when the liquid is SNOW.
				if (Brush.liquid != Fluids.Liquid.SNOW) {
					by = number(g, font, "Étalement", Brush.fluidSpread, 1, 32, x, by, w, mx, my,
							v -> Brush.fluidSpread = v);
				}
			}
			case SLOPE -> by = toggle(g, font, "2 points (zone peinte)", Brush.slopeTwoPoints, x,
					by, w, mx, my, () -> Brush.slopeTwoPoints = !Brush.slopeTwoPoints);
			case AUTOSHADE -> {
				// The current palette group serves as the shade list; its line turns red when it
				// has fewer than two blocks, matching the "2 au moins" hint.
				EditorPalette.Group shades = EditorPalette.current();
				g.text(font, font.plainSubstrByWidth("Teintes : " + shades.name + " ("
						+ shades.blocks.size() + ")", w), x, by + 3,
						shades.blocks.size() >= 2 ? 0xFFE8E8E8 : 0xFFFF6060);
				by += 17;
				by = angle(g, font, "Soleil", Brush.sunAzimuth, 15, x, by, w, mx, my,
						v -> Brush.sunAzimuth = v);
				by = number(g, font, "Hauteur", Brush.sunElevation, "°", 15, 90, 15, false, x, by,
						w, mx, my, v -> Brush.sunElevation = v);
			}
			case SNOW -> by = number(g, font, "Couches", Brush.snowLayers, 1, 8, x, by, w, mx, my,
					v -> Brush.snowLayers = v);
			case LEVEL -> {
				// Level modes use the same equal-width row layout as the shapes.
				Brush.LevelMode[] modes = Brush.LevelMode.values();
				int mw = (w - 2 * (modes.length - 1)) / modes.length;
				for (int i = 0; i < modes.length; i++) {
					Brush.LevelMode m = modes[i];
					choice(g, font, m.label, x + i * (mw + 2), by, mw, Brush.levelMode == m, mx, my,
							() -> Brush.levelMode = m);
				}
				by += 17;
			}
		}
		return by;
	}

	/**
	 * Draws the profile selector, then controls for the NOISE or IMAGE profile, and always ends
	 * with the speed setting from 1 to 20.
	 */
	private int elevation(GuiGraphicsExtractor g, Font font, int x, int by, int w, int mx, int my) {
		by = list(g, font, "Profil : ", List.of(Brush.Profile.values()), Brush.profile,
				p -> p.label, x, by, w, mx, my, p -> Brush.profile = p);
		if (Brush.profile == Brush.Profile.NOISE) {
			by = number(g, font, "Échelle", Brush.noiseScale, 1, 64, x, by, w, mx, my,
					v -> Brush.noiseScale = v);
			button(g, font, "Nouvelle graine", x, by, w, true, mx, my,
					() -> Brush.noiseSeed = new Random().nextLong());
			by += 17;
		}
		if (Brush.profile == Brush.Profile.IMAGE) {
			List<String> names = Heightmaps.list(false);
			// A stored name that is no longer listed is replaced by the first file, or by an empty
			// string when there are none, so Brush never keeps an unlisted heightmap.
			if (!names.contains(Brush.heightmap)) {
				Brush.heightmap = names.isEmpty() ? "" : names.getFirst();
			}
			if (names.isEmpty()) {
				g.text(font, "Aucune image (.png)", x, by + 3, 0xFF8A8E98);
				by += 17;
			} else {
				by = list(g, font, "", names, Brush.heightmap, n -> n, x, by, w, mx, my,
						n -> Brush.heightmap = n);
			}
			// Two half-width buttons with a 4-pixel gap; w 176 gives 86 pixels each.
			int bw = (w - 4) / 2;
			// Both buttons call list(true), so the names shown here are rebuilt on the next frame.
			button(g, font, "Actualiser", x, by, bw, true, mx, my, () -> Heightmaps.list(true));
			button(g, font, "Ouvrir le dossier", x + bw + 4, by, bw, true, mx, my, () -> {
				Heightmaps.list(true);
				Blaze3D.openPath(Heightmaps.folder());
			});
			by += 17;
		}
		return number(g, font, "Vitesse (blocs/s)", Brush.elevationSpeed, 1, 20, x, by, w, mx, my,
				v -> Brush.elevationSpeed = v);
	}

	/** The script picker : select, reload, folder, live error. Static
	 * so other windows can use it. Returns the y below it. */
	static int scriptPicker(EditorWindow win, GuiGraphicsExtractor g, Font font, String current,
			Consumer<String> set, int x, int by, int w, int mx, int my) {
		// Uses the same fallback as the heightmap list but writes through set, so each caller
		// decides which field holds the selected script.
		List<String> names = Scripts.list(false);
		if (!names.contains(current)) {
			current = names.isEmpty() ? "" : names.getFirst();
			set.accept(current);
		}
		if (names.isEmpty()) {
			g.text(font, "Aucun script (.lua)", x, by + 3, 0xFF8A8E98);
			by += 17;
		} else {
			by = win.list(g, font, "", names, current, n -> n, x, by, w, mx, my, set);
		}
		int bw = (w - 4) / 2;
		win.button(g, font, "Recharger", x, by, bw, true, mx, my, Scripts::reload);
		win.button(g, font, "Ouvrir le dossier", x + bw + 4, by, bw, true, mx, my, () -> {
			Scripts.list(true);
			Blaze3D.openPath(Scripts.folder());
		});
		by += 17;
		// An error is looked up only when a script is selected; it is wrapped to the width and
		// drawn in red, 10 pixels per line.
		String error = current.isEmpty() ? null : Scripts.error(current);
		if (error != null) {
			for (FormattedCharSequence line : font.split(Lang.lit(error), w)) {
				g.text(font, line, x, by, 0xFFFF6060);
				by += 10;
			}
		}
		return by;
	}

	/**
	 * Two half-width choices switch between property and variant editing; variant mode has no
	 * further controls.
	 */
	private int modify(GuiGraphicsExtractor g, Font font, int x, int by, int w, int mx, int my) {
		int cw = (w - 2) / 2;
		choice(g, font, "Propriété", x, by, cw, !Brush.modifyVariant, mx, my,
				() -> Brush.modifyVariant = false);
		choice(g, font, "Variante", x + cw + 2, by, cw, Brush.modifyVariant, mx, my,
				() -> Brush.modifyVariant = true);
		by += 17;
		if (Brush.modifyVariant) {
			return by;
		}

		// Property names come from the block under the cursor; a stored property that this block
		// lacks is put first, so the selection survives aiming at another block.
		BlockState hovered = Brush.hoveredState();
		List<String> names = new ArrayList<>(
				hovered.getProperties().stream().map(Property::getName).toList());
		if (!Brush.modifyProperty.isEmpty() && !names.contains(Brush.modifyProperty)) {
			names.addFirst(Brush.modifyProperty);
		}
		if (names.isEmpty()) {
			g.text(font, font.plainSubstrByWidth("Viser un bloc à propriétés", w),
					x, by + 3, 0xFF8A8E98);
			return by + 17;
		}
		// With no property chosen yet, the first available name is picked and stored.
		if (Brush.modifyProperty.isEmpty()) {
			Brush.modifyProperty = names.getFirst();
		}
		by = list(g, font, "Propriété : ", names, Brush.modifyProperty, n -> n, x, by, w, mx, my,
				n -> {
					Brush.modifyProperty = n;
					// Changing the property resets the value to random, since the old value may
					// not exist for the new property.
					Brush.modifyValue = "";
				});

		// The empty string is the first entry and is shown as "aléatoire"; real values are added
		// only if the hovered block's state definition has the chosen property.
		List<String> values = new ArrayList<>();
		values.add("");
		Property<?> prop = hovered.getBlock().getStateDefinition()
				.getProperty(Brush.modifyProperty);
		if (prop != null) {
			values.addAll(names(prop));
		}
		// The stored value is appended when it is missing, so the list can still show the current
		// selection.
		if (!values.contains(Brush.modifyValue)) {
			values.add(Brush.modifyValue);
		}
		by = list(g, font, "Valeur : ", values, Brush.modifyValue,
				v -> v.isEmpty() ? "aléatoire" : v, x, by, w, mx, my,
				v -> Brush.modifyValue = v);

		// Scale and seed are shown only for the random value; a fixed value returns early.
		if (!Brush.modifyValue.isEmpty()) {
			return by;
		}
		by = number(g, font, "Échelle", Brush.modifyScale, 1, 64, x, by, w, mx, my,
				v -> Brush.modifyScale = v);
		button(g, font, "Nouvelle graine", x, by, w, true, mx, my,
				() -> Brush.modifySeed = new Random().nextLong());
		return by + 17;
	}

	/**
	 * Binding T lets prop::getName accept the values of a Property whose type is only known as a
	 * wildcard at the call site.
	 */
	private static <T extends Comparable<T>> List<String> names(Property<T> prop) {
		return prop.getPossibleValues().stream().map(prop::getName).toList();
	}

	/**
	 * Returns mode-specific help lines; FLOODFILL, SLOPE, LEVEL and MODIFY pick their text from
	 * the current Brush settings.
	 */
	private static List<String> hints() {
		return switch (Brush.mode) {
			case FREEHAND -> List.of("Contre la face · Ctrl = dans l'air", "Maj+molette = distance");
			case FLOODFILL -> Brush.floodVolume ? List.of("Remplit l'air relié, dans le rayon")
					: List.of("Remplit jusqu'au niveau visé", "Rayon = étendue max");
			case SCULPT -> List.of("Clic = monter · Maj = creuser");
			case WELD -> List.of("Clic = souder · Maj = fondre");
			case EXTRUDE -> List.of("Clic = avancer · Maj = reculer");
			case ROUGHEN -> List.of("Maj = retirer seulement");
			case ELEVATION -> List.of("Maintenir = monter · Maj = baisser");
			case SCRIPT -> List.of("Le script renvoie le bloc (nil = rien)",
					"Rechargé quand le fichier change");
			case FLUID_BALL -> List.of("Le fluide tombe et s'étale", "Neige : s'entasse");
			case SLOPE -> Brush.slopeTwoPoints
					? List.of("Clic = point 1 · clic maintenu = point 2",
					"puis peindre la zone, relâcher = valider")
					: List.of("Glisser du départ à l'arrivée", "Rayon = demi-largeur de la rampe");
			case AUTOSHADE -> List.of("Teintes = groupe de Palette",
					"(clair → sombre, 2 au moins)");
			case SNOW -> List.of("Couche lissée sur le sol", "plus épaisse dans les creux");
			case LEVEL -> List.of("Hauteur = bloc visé au clic", switch (Brush.levelMode) {
				case RAISE -> "Monte le sol plus bas seulement";
				case LOWER -> "Abaisse le sol plus haut seulement";
				case FLATTEN -> "Monte et abaisse tout le sol";
			});
			case MODIFY -> Brush.modifyVariant
					? List.of("Bord (1 côté) → escalier", "Coin / arête → dalle")
					: Brush.modifyValue.isEmpty()
					? List.of("Propriétés : celles du bloc visé",
					"Aléatoire = bruit (Échelle = taille des zones)")
					: List.of("Propriétés : celles du bloc visé");
			default -> List.of();
		};
	}

	/** A section title with an underline; returns the y below it. */
	static int header(GuiGraphicsExtractor g, Font font, String title, int x, int y, int w) {
		y += 2;
		g.text(font, font.plainSubstrByWidth(title, w), x, y, 0xFF7FB8FF);
		g.fill(x, y + 9, x + w, y + 10, 0xFF4A4E5A);
		return y + 12;
	}

	/**
	 * Draws a 10-pixel group label, then the modes in two columns of 16-pixel rows; for example,
	 * five modes fill three rows, so the result is by + 48 + 2, with the fifth mode alone in the
	 * left column.
	 */
	private int modeRow(GuiGraphicsExtractor g, Font font, String group, Brush.Mode[] modes,
			int x, int by, int w, int mx, int my) {
		g.text(font, group, x, by, 0xFF8A8E98);
		by += 10;
		int cw = (w - 2) / 2;
		for (int i = 0; i < modes.length; i++) {
			Brush.Mode m = modes[i];
			choice(g, font, m.label, x + (i % 2) * (cw + 2), by + (i / 2) * 16, cw,
					Brush.mode == m, mx, my, () -> Brush.mode = m);
		}
		return by + ((modes.length + 1) / 2) * 16 + 2;
	}

	/**
	 * The label is trimmed to 4 pixels less than the button width, and a selected entry gets a
	 * 14-pixel-high blue outline.
	 */
	private void choice(GuiGraphicsExtractor g, Font font, String label, int bx, int by, int bw,
			boolean selected, int mx, int my, Runnable action) {
		button(g, font, font.plainSubstrByWidth(label, bw - 4), bx, by, bw, true, mx, my, action);
		if (selected) {
			g.outline(bx, by, bw, 14, 0xFF7FB8FF);
		}
	}

	/**
	 * The label sits at the left and a 34-pixel yes/no choice at the right edge; clicking that
	 * choice runs flip.
	 */
	private int toggle(GuiGraphicsExtractor g, Font font, String label, boolean value, int x,
			int y, int w, int mx, int my, Runnable flip) {
		g.text(font, label, x, y + 3, 0xFFE8E8E8);
		choice(g, font, value ? "oui" : "non", x + w - 34, y, 34, value, mx, my, flip);
		return y + 17;
	}

	@Override
	boolean scrolled(double amount) {
		// Each wheel notch moves 17 pixels, using only the sign of amount; the value may leave its
		// range here because content clamps it on the next draw.
		scroll -= (int) Math.signum(amount) * 17;
		return true;
	}

	/**
	 * Flips between the only two gradient sources.
	 */
	private static void nextSource() {
		Brush.gradientSource = Brush.gradientSource == Brush.GradientSource.PALETTE
				? Brush.GradientSource.HELPER : Brush.GradientSource.PALETTE;
	}

	/**
	 * Flips between the active block and the palette.
	 */
	private static void nextFill() {
		Brush.fill = Brush.fill == Brush.Fill.ACTIVE ? Brush.Fill.PALETTE : Brush.Fill.ACTIVE;
	}
}
