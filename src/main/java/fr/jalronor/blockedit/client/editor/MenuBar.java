package fr.jalronor.blockedit.client.editor;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * The menu bar: a strip of menu titles with pull-down menus. Each item carries
 * an action, its enabled state, optional checkmark and shortcut label; the
 * enabled state is a supplier so it is read each time the menu is drawn.
 */
final class MenuBar {
	static final int HEIGHT = 14;
	private static final int ITEM_H = 13;

	/** A menu leaf: {@code label == null} draws a separator. */
	record Item(@Nullable String label, String shortcut, Runnable action, BooleanSupplier enabled, BooleanSupplier checked) {
		static Item of(String label, String shortcut, Runnable action) {
			return new Item(label, shortcut, action, () -> true, () -> false);
		}

		static Item of(String label, String shortcut, Runnable action, BooleanSupplier enabled) {
			return new Item(label, shortcut, action, enabled, () -> false);
		}

		static Item toggle(String label, Runnable action, BooleanSupplier checked) {
			return new Item(label, "", action, () -> true, checked);
		}

		static Item separator() {
			// A separator is never enabled, so clicking it cannot run its empty action.
			return new Item(null, "", () -> {}, () -> false, () -> false);
		}
	}

	/** A top-level menu; its items are a supplier so they stay live. */
	record Menu(String title, Supplier<List<Item>> items) {}

	private final List<Menu> menus;
	private final String hint;
	/** The dropdown open on click, -1 when closed. */
	private int open = -1;

	MenuBar(List<Menu> menus, String hint) {
		this.menus = menus;
		this.hint = hint;
	}

	boolean isOpen() {
		return open >= 0;
	}

	void close() {
		open = -1;
	}

	/** Draws the strip, a hovered title and the open dropdown. */
	void extract(GuiGraphicsExtractor g, Font font, int width, int mouseX, int mouseY) {
		g.fill(0, 0, width, HEIGHT, 0xE0181A20);
		int x = 0;

		for (int i = 0; i < menus.size(); i++) {
			int w = titleWidth(font, i);
			boolean hover = mouseY < HEIGHT && mouseX >= x && mouseX < x + w;

			if (open == i || hover)
				g.fill(x, 0, x + w, HEIGHT, 0xFF3A5F8A);

			g.text(font, menus.get(i).title(), x + 6, 3, 0xFFE8E8E8);

			// While a dropdown is open, hovering another title switches to that menu without a
			// click.
			if (hover && open >= 0)
				open = i; // ride the open dropdown across the bar

			x += w;
		}

		// Hint text, right-aligned.
		g.text(font, hint, width - font.width(hint) - 6, 3, 0xFF8A8E98);

		// The dropdown is drawn after the strip so it sits on top of the bar.
		if (open >= 0)
			extractDropdown(g, font, mouseX, mouseY);
	}

	private void extractDropdown(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
		List<Item> items = menus.get(open).items().get();
		int x = titleX(font, open);
		int w = dropdownWidth(font, items);
		int y = HEIGHT;
		// Two pixels of padding above and below the items. For example, 5 items make a box 69
		// pixels tall.
		g.fill(x, y, x + w, y + items.size() * ITEM_H + 4, 0xF0202228);
		g.outline(x, y, w, items.size() * ITEM_H + 4, 0xFF4A4E5A);
		// Items start 2 pixels under the bar, which clicked mirrors with HEIGHT + 2.
		y += 2;

		for (Item item : items) {
			if (item.label() == null) {
				g.fill(x + 4, y + ITEM_H / 2, x + w - 4, y + ITEM_H / 2 + 1, 0xFF4A4E5A);
				y += ITEM_H;
				continue;
			}

			boolean enabled = item.enabled().getAsBoolean();

			if (enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ITEM_H)
				g.fill(x + 1, y, x + w - 1, y + ITEM_H, 0xFF3A5F8A);

			int color = enabled ? 0xFFE8E8E8 : 0xFF8A8E98;

			if (item.checked().getAsBoolean())
				g.text(font, "✔", x + 4, y + 2, 0xFF7FB8FF);

			g.text(font, item.label(), x + 14, y + 2, color);

			if (!item.shortcut().isEmpty())
				g.text(font, item.shortcut(), x + w - font.width(item.shortcut()) - 6, y + 2, 0xFF8A8E98);

			y += ITEM_H;
		}
	}

	/**
	 * Routes a click. Returns true when the bar consumed it (titles, open
	 * dropdown) so the canvas never paints through the menus.
	 */
	boolean clicked(Font font, double mouseX, double mouseY) {
		if (mouseY < HEIGHT) {
			int x = 0;

			for (int i = 0; i < menus.size(); i++) {
				int w = titleWidth(font, i);

				if (mouseX >= x && mouseX < x + w) {
					// Clicking the title of the open menu closes it.
					open = open == i ? -1 : i;
					return true;
				}

				x += w;
			}

			// A click on empty bar space closes any dropdown and is still consumed.
			open = -1;
			return true; // inside the bar
		}

		if (open < 0)
			return false;

		List<Item> items = menus.get(open).items().get();
		int x = titleX(font, open);
		int w = dropdownWidth(font, items);
		// floor turns a click in the top padding into -1, and the bottom padding gives
		// items.size(). Both are rejected below. For example, mouseY = 30 gives floor(14 / 13) =
		// 1.
		int index = (int) Math.floor((mouseY - HEIGHT - 2) / (double) ITEM_H);

		if (mouseX >= x && mouseX < x + w && index >= 0 && index < items.size()) {
			Item item = items.get(index);

			// Separators and disabled items consume the click but leave the menu open. The menu is
			// closed before the action runs.
			if (item.label() != null && item.enabled().getAsBoolean()) {
				open = -1;
				item.action().run();
			}

			return true; // up or down, the dropdown consumes the click
		}

		open = -1; // click outside dismisses
		return true;
	}

	private int titleWidth(Font font, int i) {
		// Six pixels each side, matching the title text drawn at x + 6.
		return font.width(menus.get(i).title()) + 12;
	}

	private int titleX(Font font, int index) {
		int x = 0;

		for (int i = 0; i < index; i++)
			x += titleWidth(font, i);

		return x;
	}

	private static int dropdownWidth(Font font, List<Item> items) {
		int w = 80;

		for (Item item : items)
			if (item.label() != null)
				w = Math.max(w, 14 + font.width(item.label()) + 16 + font.width(item.shortcut()) + 6);

		return w;
	}
}
