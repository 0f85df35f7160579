package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.display.DisplayOptions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/** The permanent tool bar docked against an edge of the screen: the selection
 *  menu, then the tools (clicking one switches to it), then, after a rule, the
 *  windows (clicking one opens it). */
final class ToolBar {

	static final int SIZE = 18;
	/**
	 * STEP is the button pitch (18 px button plus a 2 px space); GAP is the extra space between
	 * groups.
	 */
	private static final int STEP = 20, GAP = 4;

	/** A slot either selects a tool or opens a window. The selection menu entry
	 *  carries neither. */
	private record Entry(EditorTools.@Nullable Tool tool, @Nullable Class<? extends EditorWindow> window,
			String label, String description, String[] icon, int group, boolean menu) {
		Entry(EditorTools.@Nullable Tool tool, @Nullable Class<? extends EditorWindow> window,
				String label, String description, String[] icon, int group) {
			this(tool, window, label, description, icon, group, false);
		}
	}

	/** The selection tools gathered behind the bar's first button; its icon is that
	 *  of the last one used. */
	private static final List<EditorTools.Tool> SELECTION = new ArrayList<>();
	private static EditorTools.Tool lastSelection = EditorTools.Tool.BOX;
	/** The pop-up listing the selection tools, open when the selection button is
	 *  clicked. */
	private static boolean menuOpen;
	private static int menuX, menuY, menuW;
	private static final int MENU_ROW = 14;

	private static final List<Entry> ENTRIES = new ArrayList<>();

	static {
		// Enum order sets the bar order. All selecting tools collapse into one menu entry, placed
		// where the first of them appears. The three import/library windows follow the stamp tool.
		for (var tool : EditorTools.Tool.values()) {
			if (tool == EditorTools.Tool.NONE) continue;
			if (EditorTools.selecting(tool)) {
				if (SELECTION.isEmpty()) ENTRIES.add(new Entry(null, null, "S\u00e9lection",
						"Outils de s\u00e9lection : clic = choisir le mode.", ToolIcons.rows(tool), 0, true));
				SELECTION.add(tool);
			} else {
				ENTRIES.add(new Entry(tool, null, tool.label, tool.description, ToolIcons.rows(tool), 1));
				if (tool == EditorTools.Tool.STAMP) {
					ENTRIES.add(new Entry(null, BlueprintsWindow.class, "Blueprints",
							"Biblioth\u00e8que de constructions \u00e0 poser.", ToolIcons.BLUEPRINTS, 1));
					ENTRIES.add(new Entry(null, ObjImportWindow.class, "Importer un mod\u00e8le 3D",
							"Mod\u00e8le 3D (.obj, .stl, .gltf, .glb) converti en blocs (collage, r\u00e9glages en direct).", ToolIcons.OBJ, 1));
					ENTRIES.add(new Entry(null, ImageImportWindow.class, "Importer une image",
							"Image convertie en blocs : pixel art au sol ou au mur, map art (collage, r\u00e9glages en direct).", ToolIcons.IMAGE, 1));
				}
			}
		}
		ENTRIES.add(new Entry(null, ViewsWindow.class, "Vues", "Points de vue enregistr\u00e9s de la cam\u00e9ra.", ToolIcons.VIEWS, 2));
		ENTRIES.add(new Entry(null, WorldWindow.class, "Propri\u00e9t\u00e9s du monde", "Heure, m\u00e9t\u00e9o et r\u00e8gles du monde.", ToolIcons.WORLD, 2));
		ENTRIES.add(new Entry(null, DisplayWindow.class, "Affichage", "Options d'affichage de l'Editor et du monde.", ToolIcons.DISPLAY, 2));
		ENTRIES.add(new Entry(null, HistoryWindow.class, "Historique", "Op\u00e9rations annulables (Ctrl+Z / Ctrl+Y).", ToolIcons.HISTORY, 2));
	}

	/**
	 * Sized from ENTRIES, which the static block above has already filled. Declared before that
	 * block, these arrays would be empty.
	 */
	private static final int[] xs = new int[ENTRIES.size()];
	private static final int[] ys = new int[ENTRIES.size()];
	/**
	 * Starting width before the first layout: one column, 2 + 20 = SIZE + 4.
	 */
	private static int width = SIZE + 4;
	private static int left;

	private ToolBar() {}

	/** Horizontal space taken, edge included — windows must avoid it. */
	static int width() {
		return width;
	}

	/** Whether the bar is docked against the right edge (else the left);
	 *  see {@link DisplayOptions#toolbarRight}. */
	static boolean right() {
		return DisplayOptions.toolbarRight;
	}

	/** Screen x where a window must lay out to avoid the bar. */
	static int leftEdge() {
		return right() ? 0 : width();
	}

	/** Screen x into which a window must lay out to avoid the bar. */
	static int rightEdge(int screenW) {
		return right() ? screenW - width() : screenW;
	}

	/** Whether the point lies over the bar's button column. */
	static boolean contains(double mx, double my) {
		// The column starts at y = 14, matching the background fill in extract.
		return mx >= left && mx < left + width && my >= 14.0;
	}

	/** Lays the buttons out in columns that fit the screen height; a gap
	 *  separates the groups. */
	static void layout(int screenW, int height) {
		// Buttons go down from y = 16 and wrap to a new column when one would pass height - 2. The
		// y > top test keeps at least one button per column on very short screens.
		int top = 16, x = 2, y = top;
		for (int i = 0; i < ENTRIES.size(); i++) {
			if (gapBefore(i)) y += GAP;
			if (y + SIZE > height - 2 && y > top) {
				x += STEP;
				y = top;
			}
			xs[i] = x;
			ys[i] = y;
			y += STEP;
		}
		// Width of the last column's edge. With one column, x = 2 gives 22.
		width = x + STEP;
		left = right() ? screenW - width : 0;
		// Positions are computed from the left edge, then shifted when docked on the right.
		if (left != 0) for (int i = 0; i < xs.length; i++) xs[i] += left;
	}

	private static boolean gapBefore(int i) {
		return i > 0 && ENTRIES.get(i - 1).group != ENTRIES.get(i).group;
	}

	/** Whether the entry is the current tool / its window is shown. The selection
	 *  button is active while a selection tool is current. */
	private static boolean active(Entry e) {
		if (e.menu) return EditorTools.selecting(EditorTools.tool);
		if (e.tool != null) return EditorTools.tool == e.tool;
		for (var w : EditorWindows.ALL)
			if (w.getClass() == e.window && w.shown()) return true;
		return false;
	}

	static void extract(GuiGraphicsExtractor g, int height, int mouseX, int mouseY) {
		// Button column and its border line.
		g.fill(left, 14, left + width, height, 0xE0181A20);
		int border = right() ? left : left + width - 1;
		g.fill(border, 14, border + 1, height, 0xFF4A4E5A);

		// Remember the selection tool in use so the button shows its icon.
		if (EditorTools.selecting(EditorTools.tool)) lastSelection = EditorTools.tool;
		for (int i = 0; i < ENTRIES.size(); i++) {
			var e = ENTRIES.get(i);
			int bx = xs[i], by = ys[i];
			// No separator at the top of a column, where a group starts after a wrap.
			if (gapBefore(i) && by > 16)
				g.fill(bx + 2, by - GAP, bx + SIZE - 2, by - GAP + 1, 0xFF4A4E5A);

			boolean hover = mouseX >= bx && mouseX < bx + SIZE && mouseY >= by && mouseY < by + SIZE;
			boolean active = active(e);
			g.fill(bx, by, bx + SIZE, by + SIZE, active ? 0xFF34507A : hover ? 0xFF4E6C96 : 0xFF3A3E48);
			if (active) g.outline(bx, by, SIZE, SIZE, 0xFF7FB8FF);
			ToolIcons.draw(g, e.menu ? ToolIcons.rows(lastSelection) : e.icon, bx + 3, by + 3, 0xFFE8E8E8, 0xFF7FB8FF);
			if (e.menu) // corner dot: this button opens a sub-menu
				g.fill(bx + SIZE - 4, by + SIZE - 2, bx + SIZE - 1, by + SIZE - 1, 0xFF7FB8FF);
			if (hover && !menuOpen)
				EditorScreen.tooltip(null, e.menu ? lastSelection.label : e.label,
						e.menu ? lastSelection.description : e.description);

			if (e.menu) {
				// menuW is set by extractMenu, which runs after this loop, so the position uses
				// the width from the last time the menu was drawn.
				menuX = right() ? bx - menuW - 2 : bx + SIZE + 2;
				menuY = by;
			}
		}
		if (menuOpen) extractMenu(g, mouseX, mouseY);
	}

	/** The selection sub-menu: one row per selection tool (label + icon), the
	 *  current one highlighted. Drawn on a higher stratum. */
	private static void extractMenu(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		var font = Minecraft.getInstance().font;
		int w = 0;
		for (var t : SELECTION) w = Math.max(w, font.width(Lang.t(t.label)));
		menuW = w + 12 + 12; // icon + gap + label + padding
		g.nextStratum();
		int h = SELECTION.size() * MENU_ROW + 2;
		g.fill(menuX, menuY, menuX + menuW, menuY + h, 0xE0181A20);
		g.outline(menuX, menuY, menuW, h, 0xFF4A4E5A);
		for (int i = 0; i < SELECTION.size(); i++) {
			var t = SELECTION.get(i);
			int y = menuY + 1 + i * MENU_ROW;
			boolean hover = mouseX >= menuX && mouseX < menuX + menuW
					&& mouseY >= y && mouseY < y + MENU_ROW;
			if (hover || EditorTools.tool == t)
				g.fill(menuX + 1, y, menuX + menuW - 1, y + MENU_ROW,
						hover ? 0xFF4E6C96 : 0xFF34507A);
			ToolIcons.draw(g, ToolIcons.rows(t), menuX + 3, y + 1, 0xFFE8E8E8, 0xFF7FB8FF);
			g.text(font, t.label, menuX + 12 + 8, y + 3, 0xFFE8E8E8);
			if (hover) EditorScreen.tooltip(null, t.label, t.description);
		}
	}

	/** Handles the left click while the sub-menu is open: picks a row (making it
	 *  the current selection tool AND the bar's button icon) or, off any row,
	 *  closes. Always swallows the click so it never reaches the world. */
	static boolean menuClicked(double mx, double my) {
		if (!menuOpen) return false;
		// Any click closes the menu before hit testing, including a click on a row.
		menuOpen = false;
		if (mx >= menuX && mx < menuX + menuW && my >= menuY) {
			// Rows start 1 px below menuY for the border; my = menuY + 15 gives row 1.
			int i = (int) ((my - menuY - 1) / MENU_ROW);
			if (i >= 0 && i < SELECTION.size()) {
				lastSelection = SELECTION.get(i);
				EditorWindows.openTool(lastSelection); // switch the cursor and open its card
				return true;
			}
		}
		return true;
	}

	static boolean clicked(double mx, double my) {
		if (!contains(mx, my)) return false;
		for (int i = 0; i < ENTRIES.size(); i++) {
			// Buttons never overlap, so at most one entry acts on a click.
			if (mx < xs[i] || mx >= xs[i] + SIZE || my < ys[i] || my >= ys[i] + SIZE) continue;
			var e = ENTRIES.get(i);
			if (e.menu) { // selection button: open the sub-menu to pick the selection tool
				// The selection button also switches to the last selection tool used.
				EditorWindows.openTool(lastSelection);
				menuOpen = true;
			} else if (e.tool != null) EditorWindows.openTool(e.tool);
			else EditorWindows.openDocked(List.of(e.window));
		}
		// Every click inside the column is consumed, even between buttons, so it never reaches the
		// world.
		return true;
	}
}
