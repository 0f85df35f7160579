package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.platform.TextInputManager;

import fr.jalronor.blockedit.Lang;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/// A bordered editor panel with a title bar (or tab strip) and a scissored body.
/// Subclasses never draw their own title bar; [#content] only draws the body.
public abstract class EditorWindow {
	public static final int TITLE_H = 12;
	/**
	 * [#load] raises saved sizes to at least these.
	 */
	static final int MIN_W = 80, MIN_H = 40;

	private final String id, title;
	private final int defaultW, defaultH;
	private final boolean defaultVisible;
	Dock defaultDock = Dock.NONE;

	/// Which side of the screen a window may be docked to (or not at all).
	public enum Dock {NONE, LEFT, RIGHT;

		Dock mirror() {
			return this == LEFT ? RIGHT : this == RIGHT ? LEFT : NONE;
		}
	}

	/// Whether the window is open; part of the saved layout.
	boolean visible;

	/// Display-only fullscreen flag; not part of the saved layout.
	boolean fullscreen;

	/// Where it's docked, or [Dock#NONE] when floating.
	Dock dock;

	/// Group index, saved with the layout.
	int defaultGroup, group;

	/// Floating size.
	int w, h;

	/// Floating position.
	int x, y;

	/// On-screen geometry used for drawing and hit tests.
	int sx, sy, sw, sh;

	/// Height when docked; 0 when none is set.
	int dockH;

	/// Whether this window is the selected tab of its group.
	boolean selectedTab = true;

	boolean hiddenTab;

	/// This tab group's windows (itself included), left to right.
	List<EditorWindow> tabs = List.of();
	private final List<Tab> tabRects = new ArrayList<>();

	private final List<Button> buttons = new ArrayList<>();
	private final List<DragSource> dragSources = new ArrayList<>();

	/// Whether a text field of this window has keyboard focus.
	protected boolean textFocused;
	/**
	 * Static, so only one slider across all windows can be dragged at a time.
	 */
	private static @Nullable Slider sliding; // the slider being dragged, if any

	protected EditorWindow(String id, String title, int w, int h, boolean visible) {
		this.id = id;
		this.title = title;
		this.defaultW = w;
		this.defaultH = h;
		this.visible = visible;
		this.defaultVisible = visible;
		reset(0);
	}

	public String id() {
		return id;
	}

	public String title() {
		return title;
	}

	/// Restores the default layout, mirroring the dock when the toolbar is on the
	/// right, and cascades the position by `index`.
	void reset(int index) {
		// Mirroring keeps a default left dock facing away from a right-hand toolbar.
		dock = ToolBar.right() ? defaultDock.mirror() : defaultDock;
		w = defaultW;
		h = defaultH;
		// The cascade offsets by 16 px per index; for example, index 2 starts at (52, 62).
		x = 20 + index * 16;
		y = 30 + index * 16;
		// Floating windows get their own group, one per index. Docked ones share `defaultGroup`.
		group = defaultDock == Dock.NONE ? index : defaultGroup;
		dockH = 0;
		selectedTab = true;
		visible = defaultVisible;
	}

	/// Whether it's drawn at all this frame.
	boolean shown() {
		// Unselected tabs and windows on a collapsed dock side are skipped.
		return visible && !hiddenTab && !EditorWindows.collapsed(dock);
	}

	/// The window body — below the title bar that [#extract] draws with the
	/// name and the `×` close button. `w`/`h` is the scissored body size.
	protected abstract void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY);

	/// Height of one control row.
	protected static final int ROW = 17;

	/// A small button, greyed out and inert when not `active`.
	protected final void button(GuiGraphicsExtractor g, Font font, String label, int bx, int by, int bw, boolean active, int mouseX, int mouseY, Runnable action) {
		// Inactive buttons never highlight and register no click area.
		boolean hover = active && mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + 14;
		g.fill(bx, by, bx + bw, by + 14, !active ? 0xFF2A2C32 : hover ? 0xFF4E6C96 : 0xFF3A3E48);
		g.centeredText(font, label, bx + bw / 2, by + 3, active ? 0xFFE8E8E8 : 0xFF8A8E98);
		if (active) buttons.add(new Button(bx, by, bw, 14, action));
	}

	/// A `◀ label ▶` cycler, `w` wide. Centres `label`.
	protected final void cycler(GuiGraphicsExtractor g, Font font, String label, int x, int y, int w, int mouseX, int mouseY, Runnable prev, Runnable next) {
		button(g, font, "◀", x, y, 14, true, mouseX, mouseY, prev);
		// 34 px leaves room for the two 14 px arrow buttons plus margins.
		g.centeredText(font, font.plainSubstrByWidth(label, w - 34), x + w / 2, y + 3, 0xFFE8E8E8);
		button(g, font, "▶", x + w - 14, y, 14, true, mouseX, mouseY, next);
	}

	/// An editable integer with `−`/`+` buttons on the right; clicking the value
	/// lets it be typed.
	protected final int number(GuiGraphicsExtractor g, Font font, String label, int value, int min, int max, int x, int y, int w, int mouseX, int mouseY, IntConsumer set) {
		return number(g, font, label, value, "", min, max, 1, false, x, y, w, mouseX, mouseY, set);
	}

	/// An angle in 0–359°, stepping by `unit` and wrapping at the ends.
	protected final int angle(GuiGraphicsExtractor g, Font font, String label, int value, int unit, int x, int y, int w, int mouseX, int mouseY, IntConsumer set) {
		return number(g, font, label, value, "°", 0, 359, unit, true, x, y, w, mouseX, mouseY, set);
	}

	/// @param unit step size, multiplied by [#step] (SHIFT = ×10)
	/// @param wrap no greyed-out buttons; out-of-range lands on the wrapped value
	protected final int number(GuiGraphicsExtractor g, Font font, String label, int value, String suffix, int min, int max, int unit, boolean wrap, int x, int y, int w, int mouseX, int mouseY, IntConsumer set) {
		g.text(font, label, x, y + 3, 0xFFE8E8E8);
		String key = "n:" + label;
		// The value box is at least 30 px wide. It sits left of the two 16 px buttons, which take
		// 34 px together with a 2 px gap.
		int fw = Math.max(30, font.width(value + suffix) + 8), fx = x + w - 36 - fw;
		// When wrapping, the value maps back into `min`–`max` cyclically. For example, with 0–359,
		// −15 becomes 345 and 365 becomes 5. Without wrapping, the value is clamped.
		IntConsumer clamped = v -> set.accept(wrap
			? Math.floorMod(v - min, max - min + 1) + min
			: Math.clamp(v, min, max));
		// While this field is being typed into, it shows the typed text, always drawn focused. Its
		// focus action does nothing.
		if (key.equals(editKey)) {
			textField(g, font, editText, "", fx, y, fw, true, () -> {
			});
		} else {
			boolean hover = mouseX >= fx && mouseX < fx + fw && mouseY >= y && mouseY < y + 14;
			g.fill(fx, y, fx + fw, y + 14, hover ? 0xFF4E6C96 : 0xFF2A2C32);
			g.centeredText(font, value + suffix, fx + fw / 2, y + 3, 0xFFE8E8E8);
			clickArea(fx, y, fw, 14, () -> startEdit(key, true, text -> {
				try {
					clamped.accept(Integer.parseInt(text.trim()));
				} catch (NumberFormatException ignored) {
				}
			}));
		}
		// Wrapping fields never grey out a button, since stepping past either end wraps around.
		button(g, font, "−", x + w - 34, y, 16, wrap || value > min, mouseX, mouseY, () -> clamped.accept(value - unit * step()));
		button(g, font, "+", x + w - 16, y, 16, wrap || value < max, mouseX, mouseY, () -> clamped.accept(value + unit * step()));
		return y + ROW;
	}

	/// An editable decimal value with `−`/`+` buttons on the right; a typed value
	/// is clamped to `min`–`max` on commit.
	protected final int decimal(GuiGraphicsExtractor g, Font font, String label, double value, double unit, double min, double max, int x, int y, int w, int mouseX, int mouseY, DoubleConsumer set) {
		g.text(font, label, x, y + 3, 0xFFE8E8E8);
		String key = "d:" + label;
		String shown = format(value);
		int fw = Math.max(40, font.width(shown) + 8), fx = x + w - 36 - fw;
		DoubleConsumer clamped = v -> set.accept(Math.clamp(v, min, max));
		if (key.equals(editKey)) {
			textField(g, font, editText, "", fx, y, fw, true, () -> {
			});
		} else {
			boolean hover = mouseX >= fx && mouseX < fx + fw && mouseY >= y && mouseY < y + 14;
			g.fill(fx, y, fx + fw, y + 14, hover ? 0xFF4E6C96 : 0xFF2A2C32);
			g.centeredText(font, shown, fx + fw / 2, y + 3, 0xFFE8E8E8);
			clickArea(fx, y, fw, 14, () -> {
				startEdit(key, true, text -> {
					try {
						// A comma is accepted as the decimal separator. Unparsable text leaves the
						// value unchanged.
						clamped.accept(Double.parseDouble(text.trim().replace(',', '.')));
					} catch (NumberFormatException ignored) {
					}
				});
				// This must come after [#startEdit], which resets the flag.
				editDecimal = true;
			});
		}
		button(g, font, "−", x + w - 34, y, 16, value > min, mouseX, mouseY, () -> clamped.accept(value - unit * step()));
		button(g, font, "+", x + w - 16, y, 16, value < max, mouseX, mouseY, () -> clamped.accept(value + unit * step()));
		return y + ROW;
	}

	/// Up to three decimals, trailing zeros trimmed (0.5, 0, 2.25).
	static String format(double v) {
		// `valueOf` goes through the shortest decimal string of the double, so 0.1 + 0.2 prints as
		// 0.3. `toPlainString` avoids exponent forms, so 100 prints as `100` and not `1E+2`.
		return BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/// A `◀ name ▶` cycler over `options`; clicking the name lets a search be
	/// typed, which selects the first matching option on commit.
	protected final <T> int list(GuiGraphicsExtractor g, Font font, String prefix, List<T> options, T current, Function<T, String> name, int x, int y, int w, int mouseX, int mouseY, Consumer<T> set) {
		// A `current` missing from `options` counts as index 0, so `◀` then selects the last
		// option.
		int n = options.size(), index = Math.max(0, options.indexOf(current));
		// With the `n > 1` guard, the `% n` actions never run on an empty or single-option list.
		button(g, font, "◀", x, y, 14, n > 1, mouseX, mouseY, () -> set.accept(options.get((index + n - 1) % n)));
		button(g, font, "▶", x + w - 14, y, 14, n > 1, mouseX, mouseY, () -> set.accept(options.get((index + 1) % n)));
		// The key includes the options' hash, so lists with equal prefixes but different contents
		// don't share the edit state.
		String key = "l:" + prefix + options.hashCode();
		if (key.equals(editKey)) {
			textField(g, font, editText, "", x + 16, y, w - 32, true, () -> {
			});
			return y + ROW;
		}
		g.centeredText(font, font.plainSubstrByWidth(prefix + name.apply(current), w - 34), x + w / 2, y + 3, 0xFFE8E8E8);
		if (n > 1) clickArea(x + 16, y, w - 32, 14, () -> startEdit(key, false, text -> {
			String t = text.trim().toLowerCase(Locale.ROOT);
			if (t.isEmpty()) return;
			T best = null; // a prefix beats a substring; ties keep the list order
			for (T o : options) {
				String on = name.apply(o).toLowerCase(Locale.ROOT);
				if (on.startsWith(t)) {
					best = o;
					break;
				}
				if (best == null && on.contains(t)) best = o;
			}
			if (best != null) set.accept(best);
		}));
		return y + ROW;
	}

	/// A selector whose open panel lists `options` sorted by translated name.
	/// `id` scopes the open state to one selector of this window.
	protected final <T> int dropdown(GuiGraphicsExtractor g, Font font, String id, List<T> options, T current, Function<T, String> name, int x, int y, int w, int mouseX, int mouseY, Consumer<T> set) {
		return dropdown(g, font, id, options, current, name, x, y, w, mouseX, mouseY, set, 13, null);
	}

	/// @param rowH height of each panel row
	/// @param preview drawn in front of each name, about twice as wide as high
	protected final <T> int dropdown(GuiGraphicsExtractor g, Font font, String id, List<T> options, T current, Function<T, String> name, int x, int y, int w, int mouseX, int mouseY, Consumer<T> set, int rowH, @Nullable Preview<T> preview) {
		// Scoping by window id lets equal `id`s coexist in different windows. `openDropdown` is
		// static, so opening one dropdown closes any other, in any window.
		String key = id + "@" + this.id;
		boolean open = key.equals(openDropdown);
		boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 14;
		g.fill(x, y, x + w, y + 14, hover ? 0xFF4E6C96 : 0xFF3A3E48);
		g.centeredText(font, font.plainSubstrByWidth(name.apply(current), w - 22), x + (w - 14) / 2, y + 3, 0xFFE8E8E8);
		int bx = x + w - 14;
		g.fill(bx, y, x + w, y + 14, 0xFF2A2C32);
		g.outline(bx, y, 14, 14, hover ? 0xFF7FB8FF : 0xFF4A4E5A);
		// This draws four 1 px rows shrinking from 8 px to 2 px wide, which points down when
		// closed and up when open.
		for (int r = 0; r < 4; r++) {
			int ry = open ? y + 9 - r : y + 5 + r;
			g.fill(bx + 3 + r, ry, bx + 11 - r, ry + 1, 0xFFE8E8E8);
		}
		// Clicking the header toggles this dropdown. The rows' areas are registered later, and the
		// earlier registration wins where they overlap.
		clickArea(x, y, w, 14, () -> openDropdown = open ? null : key);

		y += ROW;
		if (!open) return y;
		// Rows are sorted by their translated names with a locale collator, so accented names sort
		// next to their base letters.
		Collator collator = Collator.getInstance(
			Lang.french() ? Locale.FRENCH : Locale.ENGLISH);
		List<T> sorted = options.stream()
			.sorted(Comparator.comparing(o -> Lang.t(name.apply(o)), collator))
			.toList();
		for (T o : sorted) {
			boolean rowHover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + rowH;
			g.fill(x, y, x + w, y + rowH, o.equals(current) ? 0xFF34507A : rowHover ? 0xFF4E6C96 : 0xFF2A2C32);
			int tx = x + 4;
			if (preview != null) {
				int pw = Math.min(w / 2, (rowH - 2) * 2); // preview width ≈ 2× height
				preview.draw(g, o, x + 2, y + 1, pw, rowH - 2);
				tx = x + pw + 6;
			}
			g.text(font, font.plainSubstrByWidth(name.apply(o), x + w - tx - 2), tx, y + (rowH - 8) / 2, 0xFFE8E8E8);
			clickArea(x, y, w, rowH, () -> {
				set.accept(o);
				openDropdown = null;
			});
			y += rowH;
		}
		// The extra 4 px leaves a gap below the open panel.
		return y + 4;
	}

	private static @Nullable String openDropdown;

	/// Draws an option's preview inside the given box.
	interface Preview<T> {
		void draw(GuiGraphicsExtractor g, T option, int x, int y, int w, int h);
	}

	/**
	 * Unlike the dropdown, several checklists can be open at once. Each key is scoped by label and
	 * window id.
	 */
	private static final Set<String> openChecklists = new HashSet<>();

	/// A foldable multi-select: `label (n/total)` header whose `▼/▲` box toggles the
	/// checkbox rows of one window only.
	protected final int checklist(GuiGraphicsExtractor g, Font font, String label, String[] names, IntPredicate checked, IntConsumer toggle, int x, int y, int w, int mouseX, int mouseY) {
		String key = label + "@" + id;
		boolean open = openChecklists.contains(key);
		int n = 0;
		for (int i = 0; i < names.length; i++)
			if (checked.test(i)) n++;
		boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 14;
		g.fill(x, y, x + w, y + 14, hover ? 0xFF4E6C96 : 0xFF3A3E48);
		g.centeredText(font, font.plainSubstrByWidth(Lang.t(label) + " (" + n + "/" + names.length + ")", w - 22), x + (w - 14) / 2, y + 3, 0xFFE8E8E8);
		int bx = x + w - 14;
		g.fill(bx, y, x + w, y + 14, 0xFF2A2C32);
		g.outline(bx, y, 14, 14, hover ? 0xFF7FB8FF : 0xFF4A4E5A);
		for (int r = 0; r < 4; r++) {
			int ry = open ? y + 9 - r : y + 5 + r;
			g.fill(bx + 3 + r, ry, bx + 11 - r, ry + 1, 0xFFE8E8E8);
		}
		clickArea(x, y, w, 14, () -> {
			// A key that is not removed was closed, so it is added, which toggles the checklist in
			// one step.
			if (!openChecklists.remove(key)) openChecklists.add(key);
		});
		y += ROW;
		if (!open) return y;
		for (int i = 0; i < names.length; i++) {
			int index = i;
			boolean on = checked.test(i);
			boolean rowHover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 13;
			g.fill(x, y, x + w, y + 13, rowHover ? 0xFF4E6C96 : 0xFF2A2C32);
			g.outline(x + 4, y + 2, 9, 9, on ? 0xFF7FB8FF : 0xFF4A4E5A);
			if (on) g.fill(x + 6, y + 4, x + 11, y + 9, 0xFF7FB8FF);
			g.text(font, font.plainSubstrByWidth(names[i], w - 20), x + 17, y + 3, 0xFFE8E8E8);
			clickArea(x, y, w, 13, () -> toggle.accept(index));
			y += 13;
		}
		return y + 4;
	}

	/// A click-drag integer: label, track with handle, and the value on the right.
	/// Dragging calls `set` continuously; releasing runs `done` once.
	protected final int slider(GuiGraphicsExtractor g, Font font, String label, int value, String suffix, int min, int max, int x, int y, int w, int mouseX, int mouseY, IntConsumer set, Runnable done) {
		// The label takes at most half the width, the value 32 px, and the track the rest, but
		// never less than 10 px.
		int lw = Math.min(font.width(label) + 6, w / 2), vw = 32, tx = x + lw, tw = Math.max(10, w - lw - vw);
		g.text(font, label, x, y + 3, 0xFFE8E8E8);
		boolean hover = mouseX >= tx && mouseX < tx + tw && mouseY >= y && mouseY < y + 14;
		g.fill(tx, y + 6, tx + tw, y + 8, 0xFF2A2C32);
		// The handle is 4 px wide, so only `tw - 4` px of the track are used and the handle's
		// right edge reaches the track's end at `max`. `Math.max(1, …)` keeps `min == max` from
		// dividing by zero.
		int kx = tx + Math.round((float) ((tw - 4) * (value - min)) / Math.max(1, max - min));
		g.fill(tx, y + 6, kx, y + 8, 0xFF7FB8FF);
		g.fill(kx, y + 2, kx + 4, y + 12, hover ? 0xFFE8E8E8 : 0xFF7FB8FF);
		g.text(font, value + suffix, x + w - vw + 4, y + 3, 0xFFE8E8E8);
		clickArea(tx, y, tw, 14, () -> {
			// The action runs from [#contentClicked], which stores `clickX` first, so the first
			// value follows the press itself.
			sliding = new Slider(tx, tw, min, max, set, done);
			sliding.at(clickX);
		});
		return y + ROW;
	}

	private record Slider(int x, int w, int min, int max, IntConsumer set, Runnable done) {
		void at(double mx) {
			// This inverts the handle mapping, offset by 2 px so the cursor lands on the handle's
			// centre. For example, with `tw = 104`, min 0 and max 10, a press at `x + 52` gives `0
			// + 10 * 50 / 100 = 5`. Presses beyond either end clamp to `min`/`max`.
			set.accept(Math.clamp(Math.round(min + (float) (max - min) * (float) (mx - x - 2) / Math.max(1, w - 4)), min, max));
		}
	}

	static boolean slide(double mx) {
		if (sliding == null) return false;
		sliding.at(mx);
		return true;
	}

	static boolean endSlide() {
		if (sliding == null) return false;
		Runnable done = sliding.done;
		// The slide is cleared before `done` runs, so a [#slide] call made while `done` runs
		// returns false.
		sliding = null;
		done.run();
		return true;
	}

	/// State of the value being typed into a number, decimal or list field.
	private String editText = "";
	private boolean editNumeric, editDecimal;
	private @Nullable String editKey;
	private @Nullable Consumer<String> editCommit;

	private void startEdit(String key, boolean numeric, Consumer<String> commit) {
		editKey = key;
		editText = "";
		editNumeric = numeric;
		// [#decimal] sets `editDecimal` to true only after this returns. Calling `startEdit` after
		// that assignment would reset it, and no decimal point could be typed.
		editDecimal = false;
		editCommit = commit;
		focusText(true);
	}

	protected final boolean directEdit() {
		return editKey != null;
	}

	private void endEdit(boolean commit) {
		Consumer<String> c = editCommit;
		// The field leaves edit mode before the commit callback runs, so the callback sees no edit
		// in progress.
		editKey = null;
		editCommit = null;
		if (commit && c != null) c.accept(editText);
		focusText(false);
	}

	/// While a field is being typed into, the Enter keys commit, Escape cancels and
	/// Backspace deletes (with Control: clears); every key is consumed.
	final boolean directKeyPressed(KeyEvent event) {
		if (editKey == null) return false;
		int key = event.key();
		if (key == 40 || key == 88) endEdit(true);
		else if (event.isEscape()) endEdit(false);
		else if (key == 42 && !editText.isEmpty()) editText = event.hasControlDown() ? "" : editText.substring(0, editText.length() - 1);
		return true;
	}

	final boolean directCharTyped(CharacterEvent event) {
		if (editKey == null) return false;
		String c = event.codepointAsString();
		// Only one separator is allowed, whether it is `.` or `,`. [#decimal] turns `,` into `.`
		// when parsing.
		boolean point = editDecimal && (c.equals(".") || c.equals(",")) && !editText.contains(".") && !editText.contains(",");
		// Numeric fields take at most 10 characters: digits, the point, and `-` only as the first
		// character. Other fields take up to 40 characters of anything.
		if (editNumeric
			? editText.length() < 10 && (Character.isDigit(event.codepoint()) || point
			|| c.equals("-") && editText.isEmpty())
			: editText.length() < 40) editText += c;
		return true;
	}

	/// SHIFT multiplies the `+`/`−` steps by 10.
	protected static int step() {
		return Minecraft.getInstance().hasShiftDown() ? 10 : 1;
	}

	/// The last click's x — a slider press reads it to map x → value.
	private double clickX;

	/// Registers a block area that can be dragged out of this window; this form
	/// has no `toWorld` action.
	protected final void dragSource(int ax, int ay, int aw, int ah, BlockState state, int index, Runnable click) {
		dragSources.add(new DragSource(ax, ay, aw, ah, state, index, click, null));
	}

	protected final void dragSource(int ax, int ay, int aw, int ah, BlockState state, int index, Runnable click, Runnable toWorld) {
		dragSources.add(new DragSource(ax, ay, aw, ah, state, index, click, toWorld));
	}

	/// Registers a clickable rectangle for this frame.
	protected final void clickArea(int ax, int ay, int aw, int ah, Runnable action) {
		buttons.add(new Button(ax, ay, aw, ah, action));
	}

	/// The first registered drag source under the point, or null.
	@Nullable DragSource dragSourceAt(double mx, double my) {
		for (DragSource d : dragSources)
			if (mx >= d.x && mx < d.x + d.w && my >= d.y && my < d.y + d.h) return d;
		return null;
	}

	/// Handles a block dropped onto this window; returns whether it was accepted.
	boolean dropped(BlockState state, EditorWindow from, int fromIndex, double mx, double my) {
		return false;
	}

	/// A one-line text box that takes focus when clicked.
	protected final void textField(GuiGraphicsExtractor g, Font font, String value, String placeholder, int fx, int fy, int fw) {
		// This shows focus only when no number, decimal or list field is being typed into.
		textField(g, font, value, placeholder, fx, fy, fw, textFocused && editKey == null, () -> focusText(true));
	}

	protected final void textField(GuiGraphicsExtractor g, Font font, String value, String placeholder, int fx, int fy, int fw, boolean focused, Runnable onFocus) {
		g.fill(fx, fy, fx + fw, fy + 14, focused ? 0xFF4E6C96 : 0xFF2A2C32);
		g.outline(fx, fy, fw, 14, focused ? 0xFF7FB8FF : 0xFF4A4E5A);
		boolean empty = value.isEmpty();
		// The placeholder appears only when the field is empty and unfocused. A focused field
		// shows a `_` cursor, toggling every 500 ms.
		String shown = empty && !focused ? placeholder : value + (focused && System.currentTimeMillis() / 500 % 2 == 0 ? "_" : "");
		Runnable draw = () -> g.text(font, font.plainSubstrByWidth(shown, fw - 6), fx + 3, fy + 3, empty && !focused ? 0xFF8A8E98 : 0xFFE8E8E8);
		if (empty && !focused) draw.run();
		else Lang.raw(draw); // typed text, never translatable
		clickArea(fx, fy, fw, 14, onFocus);
	}

	/// Content-area wheel input; returns whether it was consumed.
	boolean scrolled(double amount) {
		return false;
	}

	/// Key and character input for this window; return whether it was consumed.
	boolean keyPressed(KeyEvent event) {
		return false;
	}

	boolean charTyped(CharacterEvent event) {
		return false;
	}

	boolean hasTextFocus() {
		// A window that isn't shown never reports text focus.
		return shown() && textFocused;
	}

	/// Drops keyboard focus, committing any value being typed first.
	void blur() {
		if (editKey != null) endEdit(true);
		focusText(false);
	}

	/// Starts or stops the client's text input for this window.
	protected final void focusText(boolean focus) {
		// The early return keeps `startTextInput` and `stopTextInput` paired, one call for each
		// change of state.
		if (focus == textFocused) return;
		textFocused = focus;
		TextInputManager input = Minecraft.getInstance().textInputManager();
		if (focus) input.startTextInput(this);
		else input.stopTextInput(this);
	}

	/// Draws this window at its geometry: background, border, title bar or tab
	/// strip with the `×` close button, then the scissored body from [#content].
	void extract(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY, boolean focused) {
		// Click and drag areas are rebuilt on every draw, so hit tests use the rectangles of the
		// last frame drawn.
		buttons.clear();
		dragSources.clear();

		g.fill(sx, sy, sx + sw, sy + sh, 0xD8202228);
		g.fill(sx, sy, sx + sw, sy + TITLE_H, focused ? 0xFF34507A : 0xFF2C2F38);
		g.outline(sx, sy, sw, sh, 0xFF4A4E5A);

		tabRects.clear();
		if (tabs.size() > 1) {
			// several windows share this panel: a tab strip replaces the title
			extractTabs(g, font, mouseX, mouseY);
		} else g.text(font, title, sx + 4, sy + 2, 0xFFE8E8E8);
		boolean closeHover = overClose(mouseX, mouseY);
		g.text(font, "×", sx + sw - 9, sy + 2, closeHover ? 0xFFFF6060 : 0xFF8A8E98);
		if (dock == Dock.NONE)
			g.fill(sx + sw - 4, sy + sh - 4, sx + sw - 1, sy + sh - 1, 0xFF4A4E5A); // resize handle hint
		// The scissor stays inside the 1 px border and below the title bar, so the body can't draw
		// over either.
		g.enableScissor(sx + 1, sy + TITLE_H, sx + sw - 1, sy + sh - 1);
		content(g, font, sx + 4, sy + TITLE_H + 4, sw - 8, sh - TITLE_H - 8, mouseX, mouseY);
		g.disableScissor();
	}

	/// The title bar as tab strip — one tab per window of this group, the active
	/// one lit; all narrowed evenly once they run out of room.
	private void extractTabs(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
		// 12 px are reserved for the `×`, whose hit area is the last 11 px.
		int available = sw - 12, natural = 0;
		for (EditorWindow t : tabs) natural += font.width(t.title) + 8;
		int tx = sx;
		for (EditorWindow t : tabs) {
			// When the tabs don't fit, they get equal widths. For example, `sw = 112` with three
			// tabs gives `100 / 3 = 33` px each, and the leftover pixel stays empty.
			int tw = natural <= available ? font.width(t.title) + 8 : available / tabs.size();
			boolean hover = mouseX >= tx && mouseX < tx + tw && mouseY >= sy && mouseY < sy + TITLE_H;
			if (t == this) g.fill(tx, sy, tx + tw, sy + TITLE_H, 0xD8202228);
			else if (hover) g.fill(tx, sy, tx + tw, sy + TITLE_H, 0xFF4E6C96);
			if (t == this) g.fill(tx, sy, tx + tw, sy + 1, 0xFF7FB8FF); // active tab lit on top
			g.text(font, font.plainSubstrByWidth(t.title, tw - 6), tx + 4, sy + 2, t == this ? 0xFFE8E8E8 : 0xFF8A8E98);
			// A separator is drawn before every tab but the first.
			if (tx > sx) g.fill(tx, sy + 2, tx + 1, sy + TITLE_H - 2, 0xFF4A4E5A);
			tabRects.add(new Tab(tx, tw, t));
			tx += tw;
		}
	}

	/// The tab under `mx`, or null off the strip / outside a tab.
	@Nullable EditorWindow tabAt(double mx, double my) {
		if (my < sy || my >= sy + TITLE_H) return null;
		for (Tab t : tabRects) if (mx >= t.x && mx < t.x + t.w) return t.window;
		return null;
	}

	/// A right click in the body; returns whether it was handled.
	boolean contentRightClicked(double mouseX, double mouseY) {
		return false;
	}

	/// A drag in the body; returns whether it was handled.
	boolean contentDragged(double mouseX, double mouseY, int button) {
		return false;
	}

	boolean contentClicked(double mx, double my) {
		// `clickX` is set before any action runs, because a slider press reads it.
		clickX = mx;
		// Where areas overlap, the one registered first wins.
		for (Button b : buttons)
			if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
				b.action.run();
				return true;
			}
		return false;
	}

	boolean contains(double mx, double my) {
		return mx >= sx && mx < sx + sw && my >= sy && my < sy + sh;
	}

	boolean overTitle(double mx, double my) {
		return mx >= sx && mx < sx + sw && my >= sy && my < sy + TITLE_H;
	}

	boolean overClose(double mx, double my) {
		// The close hit area is the rightmost 11 px of the title bar.
		return mx >= sx + sw - 11 && mx < sx + sw && my >= sy && my < sy + TITLE_H;
	}

	boolean overResize(double mx, double my) {
		return switch (dock) {
			// floating windows resize from the bottom-right corner, docked ones
			// from the edge facing the middle of the screen
			case NONE -> mx >= sx + sw - 6 && mx < sx + sw && my >= sy + sh - 6 && my < sy + sh;
			// The grab strip straddles the inner edge, reaching 2 px outside the window.
			case LEFT -> mx >= sx + sw - 3 && mx < sx + sw + 2 && my >= sy && my < sy + sh;
			case RIGHT -> mx >= sx - 2 && mx < sx + 3 && my >= sy && my < sy + sh;
		};
	}

	/// `visible,dock,x,y,w,h,group,selectedTab,dockH`; [#load] also accepts the
	/// shorter 6- and 8-field forms.
	String save() {
		return visible + "," + dock + "," + x + "," + y + "," + w + "," + h + "," + group + "," + selectedTab + "," + dockH;
	}

	void load(String value) {
		String[] p = value.split(",");
		// Any other field count is ignored, leaving the current layout as it was.
		if (p.length != 6 && p.length != 8 && p.length != 9) return;
		visible = Boolean.parseBoolean(p[0]);
		// A malformed field throws out of here, after the earlier fields have already been
		// assigned.
		dock = Dock.valueOf(p[1]);
		x = Integer.parseInt(p[2]);
		y = Integer.parseInt(p[3]);
		// Saved sizes are raised to the minimum size.
		w = Math.max(MIN_W, Integer.parseInt(p[4]));
		h = Math.max(MIN_H, Integer.parseInt(p[5]));
		// The 6-field form keeps the current `group` and `selectedTab`.
		if (p.length >= 8) {
			group = Integer.parseInt(p[6]);
			selectedTab = Boolean.parseBoolean(p[7]);
		}
		// Forms without the ninth field clear `dockH`.
		dockH = p.length == 9 ? Math.max(0, Integer.parseInt(p[8])) : 0;
	}

	private record Button(int x, int y, int w, int h, Runnable action) {
	}

	/// One title-bar tab: its extents and the window it selects.
	private record Tab(int x, int w, EditorWindow window) {
	}

	/// A draggable block area registered while drawing.
	record DragSource(int x, int y, int w, int h, BlockState state, int index, Runnable click,
					  @Nullable Runnable toWorld) {
	}
}
