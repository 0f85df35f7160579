package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.context.BlockColors;
import fr.jalronor.blockedit.client.draw.ObjImport;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * The shared part of the import windows: the palette source cycler and the
 * full-palette grid where the blocks an import may use are checked.
 */
abstract class ImportWindow extends EditorWindow {
	private static final int CELL = 18;
	private static final String CHECKED = "blocs cochés";

	/** While set, the palette grid is shown. */
	protected boolean paletteView;
	/** Row offset of the palette grid when it overflows the window. */
	private int paletteScroll;

	protected ImportWindow(String id, String title, int w, int h) {
		super(id, title, w, h, false);
	}

	/** A labelled on/off button (2-state cycler); returns the row bottom. */
	protected final int toggle(GuiGraphicsExtractor g, Font font, String label, int x, int y, int w, int mouseX, int mouseY, Runnable flip) {
		cycler(g, font, label, x, y, w, mouseX, mouseY, flip, flip);
		return y + 17;
	}

	/**
	 * The <em>Palette :</em> cycler of an import window: the checked blocks or
	 * one palette group. With the checked blocks, a button below opens the grid.
	 */
	protected final int paletteSource(GuiGraphicsExtractor g, Font font, int x, int by, int w, int mouseX, int mouseY) {
		List<String> sources = new ArrayList<>();
		sources.add(CHECKED);

		for (EditorPalette.Group gr : EditorPalette.groups())
			sources.add(gr.name);

		// A null group stands for the checked blocks. Choosing that entry stores null in
		// paletteGroup.
		EditorPalette.Group group = ObjImport.group();
		by = list(g, font, "Palette : ", sources, group != null ? group.name : CHECKED, n -> n, x, by, w, mouseX,
				mouseY, v -> ObjImport.paletteGroup = v.equals(CHECKED) ? null : v);

		// The grid button exists only for the checked-blocks source.
		if (group == null) {
			button(g, font, "Blocs cochés (" + ObjImport.paletteSize() + ")…", x, by, w, true, mouseX, mouseY,
					() -> paletteView = true);
			by += 17;
		}

		return by;
	}

	/** The full-palette grid over a right column {@code x,y,w,h} tall. */
	protected final void palette(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX,
			int mouseY) {
		// Four buttons share the width with three 2-pixel gaps. For example, w = 170 gives bw =
		// 41, and the last button ends exactly at x + 170.
		int bw = (w - 3 * 2) / 4;
		int by = y;
		button(g, font, "Retour", x, by, bw, true, mouseX, mouseY, () -> paletteView = false);
		button(g, font, "Tout", x + bw + 2, by, bw, true, mouseX, mouseY, () -> ObjImport.setAll(true));
		button(g, font, "Aucun", x + 2 * (bw + 2), by, bw, true, mouseX, mouseY, () -> ObjImport.setAll(false));
		button(g, font, "Défaut", x + 3 * (bw + 2), by, bw, true, mouseX, mouseY, ObjImport::resetPalette);
		by += 17;

		List<BlockColors.Entry> all = BlockColors.all();
		int cols = Math.max(1, w / CELL);
		// 14 pixels below the grid are kept for the hovered-name line drawn at by + rows * CELL +
		// 3. At least one row is shown even when the window is too short.
		int rows = Math.max(1, (y + h - by - 14) / CELL);
		// Rounds up. For example, 100 entries in 9 columns need 12 rows.
		int total = (all.size() + cols - 1) / cols;
		// scrollPalette changes the offset without bounds, so it is clamped here on each draw. The
		// last page stays full, and the offset is 0 when everything fits.
		paletteScroll = Math.clamp(paletteScroll, 0, Math.max(0, total - rows));

		String hovered = ObjImport.paletteSize() + " / " + all.size() + " blocs cochés";

		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				int i = (paletteScroll + r) * cols + c;
				// Only the last row can be partial. Any rows after it also stop at their first
				// cell.
				if (i >= all.size())
					break;

				BlockColors.Entry e = all.get(i);
				int cx = x + c * CELL;
				int cy = by + r * CELL;
				boolean on = ObjImport.inPalette(e.block());
				// Cells are drawn one pixel smaller than CELL to leave a gap, while the hover test
				// below uses the full CELL.
				g.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, on ? 0xFF3A3E48 : 0xFF2A2C32);
				g.item(e.stack(), cx + 1, cy + 1);

				if (!on)
					g.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, 0xB0101010);
				else
					g.outline(cx, cy, CELL - 1, CELL - 1, 0xFF7FB8FF);

				if (mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL)
					hovered = BuiltInRegistries.BLOCK.getKey(e.block()).getPath();

				clickArea(cx, cy, CELL - 1, CELL - 1, () -> ObjImport.toggle(e.block()));
			}

		g.text(font, font.plainSubstrByWidth(hovered, w), x, by + rows * CELL + 3, 0xFF8A8E98);
	}

	/** Scrolls the grid; returns true only while it is up. */
	protected final boolean scrollPalette(double amount) {
		if (!paletteView)
			return false;

		// Moves one row per notch in the opposite direction to the wheel amount. The range is
		// corrected by the clamp in palette.
		paletteScroll -= (int) Math.signum(amount);
		return true;
	}

	/** The thumb of a scroll bar spanning the list. */
	protected static void scrollBar(GuiGraphicsExtractor g, int x, int y, int full, int h, int scroll, int contentHeight) {
		if (contentHeight <= h)
			return;

		// The thumb height follows the visible share of the content, with a 10-pixel minimum. For
		// example, h = 100 and contentHeight = 400 give barH = 25, and scroll = 150 puts it at y +
		// 75 * 150 / 300 = y + 37.
		int barH = Math.max(10, h * h / contentHeight);
		int barY = y + (h - barH) * scroll / Math.max(1, contentHeight - h);
		g.fill(x + full - 2, barY, x + full, barY + barH, 0xFF4A4E5A);
	}
}
