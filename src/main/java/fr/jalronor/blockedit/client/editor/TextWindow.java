/*
 * Draws the text tool's card. Two inputs, the text and a font search, share one keyboard focus,
 * and `editing` decides whether `keyPressed`, `charTyped` and `set` write to `TextTool.text` or to
 * the local `search`. The search filters font cycling: `cycleFont` steps through
 * `TextTool.cycleFont` until enough matching fonts have been passed, and `set` jumps to a match
 * when the query stops matching the current font. Other rows write directly into the `TextTool`
 * statics. While a placement is pending, apply and abandon buttons and a block count replace the
 * placement hint.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.draw.TextTool;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Text card: the text, the font with its incremental search, height, depth,
 *  plane and orientation. */
final class TextWindow extends EditorWindow {

	private enum Field {TEXT, SEARCH}

	/**
	 * Starts on the text field. `focus` changes it, and typing never switches it.
	 */
	private Field editing = Field.TEXT;
	private String search = "";

	TextWindow() {
		super("text", "Texte", 180, 290, false);
	}

	@Override
	protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
		var by = y;
		if (EditorTools.tool != EditorTools.Tool.TEXT) {
			button(g, font, "Choisir l'outil Texte", x, by, w, true, mouseX, mouseY,
					() -> EditorTools.tool = EditorTools.Tool.TEXT);
			by += 20;
		}
		// Each field shows as focused only when its own `Field` is the one being edited, so at
		// most one caret is drawn.
		textField(g, font, TextTool.text, "Texte\u2026", x, by, w,
				textFocused && !directEdit() && editing == Field.TEXT, () -> focus(Field.TEXT));
		by += 17;
		cycler(g, font, TextTool.fontLabel(), x, by, w, mouseX, mouseY,
				() -> cycleFont(-step()), () -> cycleFont(step()));
		by += 17;
		textField(g, font, search, "Rechercher une police\u2026", x, by, w,
				textFocused && !directEdit() && editing == Field.SEARCH, () -> focus(Field.SEARCH));
		by += 17;
		by = number(g, font, "Hauteur", TextTool.height, 1, 128, x, by, w, mouseX, mouseY,
				v -> TextTool.height = v);
		by = number(g, font, "\u00c9paisseur", TextTool.depth, 1, 32, x, by, w, mouseX, mouseY,
				v -> TextTool.depth = v);
		var bw = (w - 4) / 2;
		button(g, font, "Plan : " + TextTool.plane.label, x, by, bw, true, mouseX, mouseY,
				() -> TextTool.plane = TextTool.plane == TextTool.Plane.UPRIGHT
						? TextTool.Plane.FLAT : TextTool.Plane.UPRIGHT);
		button(g, font, TextTool.vertical ? "Verticale" : "Horizontale", x + bw + 4, by, bw, true,
				mouseX, mouseY, () -> TextTool.vertical = !TextTool.vertical);
		by += 17;
		button(g, font, TextTool.bold ? "Gras : oui" : "Gras : non", x, by, bw, true, mouseX, mouseY,
				() -> TextTool.bold = !TextTool.bold);
		// Disabled while `TextTool.font` is null.
		button(g, font, TextTool.italic ? "Italique : oui" : "Italique : non", x + bw + 4, by, bw,
				TextTool.font != null, mouseX, mouseY, () -> TextTool.italic = !TextTool.italic);
		by += 17;
		// Enabled only for the upright plane.
		button(g, font, TextTool.smooth ? "Escaliers / dalles : oui" : "Escaliers / dalles : non",
				x, by, w, TextTool.plane == TextTool.Plane.UPRIGHT, mouseX, mouseY,
				() -> TextTool.smooth = !TextTool.smooth);
		by += 19;
		by = ShapeWindow.fill(this, g, font, x, by, w, mouseX, mouseY);

		if (TextTool.isPending()) {
			button(g, font, "Appliquer", x, by, bw, true, mouseX, mouseY, TextTool::confirm);
			button(g, font, "Abandonner", x + bw + 4, by, bw, true, mouseX, mouseY, TextTool::cancel);
			by += 17;
			g.text(font, font.plainSubstrByWidth(TextTool.count() + " blocs", w), x, by + 2, 0xFF8A8E98);
		} else {
			g.text(font, font.plainSubstrByWidth("Clic G = poser le texte", w), x, by + 2, 0xFF8A8E98);
		}
		// Drawn 13 pixels below the status line in both branches.
		g.text(font, font.plainSubstrByWidth("Hauteur = majuscules \u00b7 Maj = pas de 10", w), x, by + 13, 0xFF8A8E98);
	}

	/** Gives keyboard focus to one of the two fields. */
	private void focus(Field field) {
		editing = field;
		// `editing` is set before focus is taken, so the very next keystroke goes to the chosen
		// field.
		focusText(true);
	}

	/** Cycles the font, skipping (when searching) those that do not match. */
	private void cycleFont(int delta) {
		// Matching is case-insensitive through `Locale.ROOT`, so the default locale's casing rules
		// never affect it.
		var query = search.trim().toLowerCase(Locale.ROOT);
		int sign = Integer.signum(delta), moved = 0;
		// Counts only fonts that match, or a null font. For example, `delta = 3` stops after the
		// third match. The 5000-step guard ends the loop when nothing matches.
		for (int guard = 0; moved < Math.abs(delta) && guard < 5000; guard++) {
			TextTool.cycleFont(sign);
			if (query.isEmpty() || TextTool.font == null
					|| TextTool.font.toLowerCase(Locale.ROOT).contains(query))
				moved++;
		}
	}

	@Override
	boolean keyPressed(KeyEvent event) {
		if (!textFocused)
			return false;
		int key = event.key();
		// Keys 40 and 88 or Escape leave the field; key 42 erases backwards.
		if (key == 40 || key == 88 || event.isEscape()) {
			focusText(false);
		} else if (key == 42) {
			// Removes the last code point, so a surrogate pair goes as one unit. With Ctrl held,
			// the whole field is cleared.
			var value = editing == Field.TEXT ? TextTool.text : search;
			if (!value.isEmpty())
				set(event.hasControlDown() ? "" : value.substring(0,
						value.offsetByCodePoints(value.length(), -1)));
		}
		// While a field is focused, every key is consumed, even one with no effect.
		return true;
	}

	@Override
	boolean charTyped(CharacterEvent event) {
		if (!textFocused)
			return false;
		var value = editing == Field.TEXT ? TextTool.text : search;
		// Caps the field at 64 code points. Extra characters are dropped, but the event is still
		// consumed.
		if (value.codePointCount(0, value.length()) < 64)
			set(value + event.codepointAsString());
		return true;
	}

	private void set(String value) {
		if (editing == Field.TEXT) {
			TextTool.text = value;
			return;
		}
		search = value;
		var query = value.trim().toLowerCase(Locale.ROOT);
		if (!query.isEmpty() && (TextTool.font == null
				|| !TextTool.font.toLowerCase(Locale.ROOT).contains(query))) {
			// Jump to the first matching font, keeping the current one if none matches.
			var current = TextTool.font;
			// Clearing the font before cycling lets `cycleFont(1)` search from `TextTool`'s
			// starting point for a null font. A null result means no match was reached, so the
			// previous font is restored.
			TextTool.font = null;
			cycleFont(1);
			if (TextTool.font == null)
				TextTool.font = current;
		}
	}
}
