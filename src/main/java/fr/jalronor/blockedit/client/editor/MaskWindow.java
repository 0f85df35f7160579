/*
 * Draws the tool mask rules and edits the static state of ToolMask directly. The top row switches
 * masking on or off and chooses whether one rule or every rule must match; the next row cycles a
 * rule type and adds a rule of that type. Each rule then gets an invert toggle, a remove button
 * and the parameter editor picked by its type in params. Every draw records each rule's vertical
 * band in areas, and dropped reads those bands, so a dropped block is routed by the layout of the
 * latest draw.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.brush.ToolMask;
import fr.jalronor.blockedit.client.ops.TerrainOperations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The tool mask rules: add rules, each with its own parameter. Drag blocks here
 * from any palette to build a block mask from point zero.
 */
final class MaskWindow extends EditorWindow {
	/**
	 * ROW is the height of one control row; CELL is the side of one block icon cell in a BLOCKS
	 * rule grid.
	 */
	private static final int ROW = 17;
	private static final int CELL = 18;

	/**
	 * Static, so the chosen type for the next added rule stays the same across window instances.
	 */
	private static ToolMask.Type newType = ToolMask.Type.BLOCKS;
	/**
	 * contentH is measured at the end of each draw and clamps scroll at the start of the next one.
	 */
	private int scroll, contentH;
	/** Where each rule is drawn, so a dropped block lands in its rule's list. */
	private final List<Area> areas = new ArrayList<>();
	/** Block tags of the loaded registry, for the tag picker. */
	private static List<String> tags = List.of();
	/**
	 * The level the tag list was built from; any other level object makes tags() rebuild the list.
	 */
	private static ClientLevel tagsLevel;

	/**
	 * y0 and y1 are screen coordinates after the scroll offset, with y1 exclusive.
	 */
	private record Area(ToolMask.Rule rule, int y0, int y1) {}

	MaskWindow() {
		super("masks", "Masques", 180, 220, false);
	}

	@Override
	protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
		// Cleared each draw so drop targets always match the rules as drawn in this frame.
		areas.clear();
		// Uses the previous frame's height: with contentH 300 and h 200, scroll stays within
		// 0..100.
		scroll = Math.clamp(scroll, 0, Math.max(0, contentH - h));
		int top = y;
		// Content moves up by scroll, while top keeps the unscrolled origin for measuring
		// contentH.
		y -= scroll;
		int bw = (w - 4) / 2;
		button(g, font, ToolMask.enabled ? "Activés" : "Désactivés", x, y, bw, true, mouseX, mouseY,
				() -> ToolMask.enabled = !ToolMask.enabled);
		// The OR/AND choice only matters with two or more rules, so the button is disabled
		// otherwise.
		button(g, font, ToolMask.any ? "OU (une règle)" : "ET (toutes)", x + bw + 4, y, bw,
				ToolMask.RULES.size() > 1, mouseX, mouseY, () -> ToolMask.any = !ToolMask.any);
		y += ROW;

		ToolMask.Type[] types = ToolMask.Type.values();
		// Adding length before the modulo keeps the index positive: ordinal 0 of n types gives
		// n-1, the last type.
		button(g, font, "◀", x, y, 14, true, mouseX, mouseY,
				() -> newType = types[(newType.ordinal() + types.length - 1) % types.length]);
		g.centeredText(font, newType.label, x + (w - 48) / 2, y + 3, 0xFFE8E8E8);
		button(g, font, "▶", x + w - 62, y, 14, true, mouseX, mouseY,
				() -> newType = types[(newType.ordinal() + 1) % types.length]);
		button(g, font, "Ajouter", x + w - 46, y, 46, true, mouseX, mouseY,
				() -> ToolMask.RULES.add(new ToolMask.Rule(newType)));
		y += ROW + 4;

		if (ToolMask.RULES.isEmpty()) {
			g.text(font, font.plainSubstrByWidth("Aucune règle : tous les blocs", w), x, y + 3, 0xFF8A8E98);
			y += ROW;
		}

		// Iterates a snapshot, so the remove and add callbacks can change RULES without disturbing
		// this loop.
		for (ToolMask.Rule rule : List.copyOf(ToolMask.RULES)) {
			int y0 = y;
			g.fill(x - 2, y - 2, x + w + 2, y - 1, 0xFF4A4E5A);

			button(g, font, rule.invert ? "≠" : "=", x, y, 16, true, mouseX, mouseY, () -> rule.invert = !rule.invert);
			g.text(font, rule.type.label + (rule.invert ? " (sauf)" : ""), x + 20, y + 3, rule.invert ? 0xFF7FB8FF : 0xFFE8E8E8);
			button(g, font, "×", x + w - 14, y, 14, true, mouseX, mouseY, () -> ToolMask.RULES.remove(rule));
			y += ROW;

			y = params(g, font, rule, x, y, w, mouseX, mouseY);
			// The band ends before the 4 px gap, so a drop in the gap falls through to a new rule.
			areas.add(new Area(rule, y0, y));
			y += 4;
		}

		// Adding scroll back gives the full unscrolled height of everything drawn.
		contentH = (y + scroll) - top;
	}

	/** Draws one rule's parameter; returns the new y. */
	private int params(GuiGraphicsExtractor g, Font font, ToolMask.Rule rule, int x, int y, int w, int mouseX, int mouseY) {
		switch (rule.type) {
		case BLOCKS -> {
			int cols = Math.max(1, w / CELL);

			for (int i = 0; i < rule.blocks.size(); i++) {
				Block b = rule.blocks.get(i);
				// With w 180, cols is 10, so block 12 sits at column 2 of row 1.
				int cx = x + (i % cols) * CELL;
				int cy = y + (i / cols) * CELL;
				boolean over = mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL;
				if (over)
					g.fill(cx, cy, cx + CELL, cy + CELL, 0xFF4E6C96);

				g.item(EditorBlocks.icon(b.defaultBlockState()), cx + 1, cy + 1);
				clickArea(cx, cy, CELL, CELL, () -> rule.blocks.remove(b));
			}

			// Rows round up: 12 blocks over 10 columns take 2 rows, 36 px plus 2.
			if (!rule.blocks.isEmpty())
				y += ((rule.blocks.size() + cols - 1) / cols) * CELL + 2;
			else {
				g.text(font, font.plainSubstrByWidth("Glisser des blocs ici · clic = retirer", w), x, y + 3, 0xFF8A8E98);
				y += ROW - 4;
			}

			int bw = (w - 8) / 3;
			button(g, font, "+ Actif", x, y, bw, true, mouseX, mouseY, () -> add(rule, EditorBlocks.active()));
			button(g, font, "+ Source", x + bw + 4, y, bw, true, mouseX, mouseY, () -> add(rule, EditorBlocks.source()));
			button(g, font, "+ Palette", x + 2 * (bw + 4), y, bw, true, mouseX, mouseY,
					() -> EditorPalette.current().blocks.forEach(s -> add(rule, s)));
			y += ROW;
		}
		case TAG -> {
			List<String> list = tags();
			y = list(g, font, "#", list, rule.tag, t -> t.replace("minecraft:", ""), x, y, w, mouseX, mouseY,
					t -> rule.tag = t);
		}
		case BIOME -> {
			List<String> list = TerrainOperations.biomes();
			y = list(g, font, "", list, rule.biome, b -> b.replace("minecraft:", ""), x, y, w, mouseX, mouseY,
					b -> rule.biome = b);
		}
		case HEIGHT -> {
			// Each bound limits the other, so min never exceeds max within -2048..2048.
			y = number(g, font, "Y min", rule.min, -2048, rule.max, x, y, w, mouseX, mouseY, v -> rule.min = v);
			y = number(g, font, "Y max", rule.max, rule.min, 2048, x, y, w, mouseX, mouseY, v -> rule.max = v);
		}
		case SLOPE -> {
			// Angles move in 5° steps between 0 and 180, again with min kept at or below max.
			y = number(g, font, "Min", rule.min, "°", 0, rule.max, 5, false, x, y, w, mouseX, mouseY, v -> rule.min = v);
			y = number(g, font, "Max", rule.max, "°", rule.min, 180, 5, false, x, y, w, mouseX, mouseY, v -> rule.max = v);
			g.text(font, "0° sol · 90° paroi · 180° plafond", x, y, 0xFF8A8E98);
			y += 11;
		}
		case NON_AIR -> y = hint(g, font, "Blocs non-air", x, y, w);
		case SURFACE -> y = hint(g, font, "Blocs touchant l'air", x, y, w);
		case SELECTION -> y = hint(g, font, "Blocs dans la sélection", x, y, w);
		case SCRIPT -> y = BrushWindow.scriptPicker(this, g, font, rule.script, s -> rule.script = s, x, y, w, mouseX, mouseY);
		}
		return y;
	}

	private static int hint(GuiGraphicsExtractor g, Font font, String text, int x, int y, int w) {
		g.text(font, font.plainSubstrByWidth(text, w), x, y, 0xFF8A8E98);
		return y + 11;
	}

	private static void add(ToolMask.Rule rule, BlockState state) {
		Block b = state.getBlock();
		// Skips duplicates and stops at 32 blocks; any extra block is ignored without notice.
		if (!rule.blocks.contains(b) && rule.blocks.size() < 32)
			rule.blocks.add(b);
	}

	private static List<String> tags() {
		ClientLevel level = Minecraft.getInstance().level;
		// With no level loaded the cache is left as is and the picker gets an empty list.
		if (level == null)
			return List.of();

		if (level != tagsLevel) {
			// Tag ids are sorted as "namespace:path" strings; the picker strips "minecraft:" only
			// for display.
			tags = level.registryAccess().lookupOrThrow(Registries.BLOCK).listTagIds()
					.map(k -> k.location().toString()).sorted().toList();
			tagsLevel = level;
		}

		return tags;
	}

	@Override
	boolean dropped(BlockState state, EditorWindow from, int fromIndex, double mx, double my) {
		// Only BLOCKS bands accept a drop; a drop over a band of any other type creates a new
		// rule.
		for (Area a : areas)
			if (my >= a.y0 && my < a.y1 && a.rule.type == ToolMask.Type.BLOCKS) {
				add(a.rule, state);
				return true;
			}

		// Dropped elsewhere on the mask list: new block rule.
		ToolMask.Rule rule = new ToolMask.Rule(ToolMask.Type.BLOCKS);
		add(rule, state);
		ToolMask.RULES.add(rule);
		return true;
	}

	@Override
	boolean scrolled(double amount) {
		// Each wheel step moves 12 px by its sign alone; the range is clamped on the next draw.
		scroll -= (int) Math.signum(amount) * 12;
		return true;
	}
}
