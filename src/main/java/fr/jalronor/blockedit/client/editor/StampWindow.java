/*
 * Draws the stamp tool's settings card from top to bottom, passing a running y (`by`) through
 * helpers that each return the next row's y. Schematic names and blueprint keys are merged into
 * one list, and a six-row scrolling slice of it toggles entries in `StampTool.files`. Below that
 * come the current pick, its rotate and redraw buttons, and the pose options, which write straight
 * into the `StampTool` and `DrawFill` statics. `scrolled` only moves `scrollRow`, and the next
 * `content` call clamps it. Click targets are registered while drawing, through `clickArea`.
 */
package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.Blaze3D;

import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.draw.Blueprints;
import fr.jalronor.blockedit.client.draw.DrawFill;
import fr.jalronor.blockedit.client.draw.Schematics;
import fr.jalronor.blockedit.client.draw.StampTool;

import java.util.ArrayList;
import java.util.HashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Vec3i;

/** The stamp's card: its sources (clipboard, schematic files, blueprints) and the pose options. */
final class StampWindow extends EditorWindow {

	private static final int LIST_ROWS = 6;
	private static final int LINE = 13;

	private int scrollRow;

	StampWindow() {
		super("stamp", "Tampon", 180, 340, false);
	}

	@Override
	protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
		var by = y;
		if (EditorTools.tool != EditorTools.Tool.STAMP) {
			button(g, font, "Choisir l'outil Tampon", x, by, w, true, mouseX, mouseY,
					() -> EditorTools.tool = EditorTools.Tool.STAMP);
			by += 20;
		}

		// Sources: clipboard, schematic files and blueprints, checkboxes (several = draw one of them).
		var clip = Clipboard.isEmpty() ? "Presse-papier (vide)" : "Presse-papier " + dims(Clipboard.size());
		by = check(g, font, clip, StampTool.useClipboard, x, by, w, mouseX, mouseY,
				() -> StampTool.useClipboard = !StampTool.useClipboard);
		// The list is copied so blueprint keys can be appended. A toggle stores a schematic's own
		// name or a blueprint's key in `StampTool.files`, so the two kinds share one membership
		// set.
		var names = new ArrayList<>(Schematics.list(false));
		// Only blueprints get a label. Schematic rows fall back to their name through
		// `getOrDefault` below.
		var labels = new HashMap<String, String>();
		for (var blueprint : Blueprints.list(false)) {
			names.add(blueprint.key());
			labels.put(blueprint.key(),
					"\u25c6 " + (blueprint.category().isEmpty() ? "" : blueprint.category() + "/") + blueprint.name());
		}
		// Keeps the six-row window inside the list. For example, 10 names give a maximum of 4, so
		// scrolling past the end stays at 4, while 3 names give `max(0, -3) = 0`.
		scrollRow = Math.clamp(scrollRow, 0, Math.max(0, names.size() - LIST_ROWS));
		// The loop below ignores `check`'s return value and places rows by index offset from this
		// saved top. The list area then always takes six rows, however many names there are.
		var top = by;
		if (names.isEmpty())
			g.text(font, font.plainSubstrByWidth("Aucun fichier .schem / .nbt ni blueprint", w), x, by + 2,
					0xFF8A8E98);
		for (var i = scrollRow; i < Math.min(names.size(), scrollRow + LIST_ROWS); i++) {
			final var name = names.get(i);
			final var on = StampTool.files.contains(name);
			check(g, font, labels.getOrDefault(name, name), on, x, top + (i - scrollRow) * LINE, w, mouseX,
					mouseY, () -> {
						// `remove` returns false when the name was absent, so one call either
						// removes or adds, toggling membership in a single step.
						if (!StampTool.files.remove(name))
							StampTool.files.add(name);
					});
		}
		by = top + LIST_ROWS * LINE + 2;
		// Two buttons share the width with a 4-pixel gap. For example, `w = 170` gives `bw = 83`.
		var bw = (w - 4) / 2;
		// Passes true, unlike the drawing path above, which passes false. The returned list is
		// discarded.
		button(g, font, "Actualiser", x, by, bw, true, mouseX, mouseY, () -> Schematics.list(true));
		button(g, font, "Ouvrir le dossier", x + bw + 4, by, bw, true, mouseX, mouseY, () -> {
			Schematics.list(true);
			Blaze3D.openPath(Schematics.folder());
		});
		by += 19;

		// Current pick: name, size with the transform applied, and its rotate button.
		var stamp = StampTool.current();
		// The size is taken after the current transform is applied, so it follows the rotate
		// button.
		g.text(font, font.plainSubstrByWidth(stamp == null ? "Aucun tampon"
				: stamp.name() + " " + dims(StampTool.transform().size(stamp.size())), w), x, by + 3,
				stamp == null ? 0xFF8A8E98 : 0xFF7FB8FF);
		by += 17;
		// Both actions are disabled when `StampTool.current()` is null.
		button(g, font, "Tourner", x, by, bw, stamp != null, mouseX, mouseY, StampTool::rotate);
		button(g, font, "Autre tirage", x + bw + 4, by, bw, stamp != null, mouseX, mouseY, StampTool::next);
		by += 19;

		// Pose options.
		by = check(g, font, "Rotation al\u00e9atoire", StampTool.randomRotation, x, by, w, mouseX, mouseY,
				() -> StampTool.randomRotation = !StampTool.randomRotation);
		by = check(g, font, "Miroir al\u00e9atoire", StampTool.randomMirror, x, by, w, mouseX, mouseY,
				() -> StampTool.randomMirror = !StampTool.randomMirror);
		by = check(g, font, "Coller l'air du tampon", StampTool.pasteAir, x, by, w, mouseX, mouseY,
				() -> StampTool.pasteAir = !StampTool.pasteAir);
		by = check(g, font, "\u00c9craser les blocs", DrawFill.overwrite, x, by, w, mouseX, mouseY,
				() -> DrawFill.overwrite = !DrawFill.overwrite);
		by += 2;
		by = number(g, font, "D\u00e9calage Y", StampTool.sink, -32, 32, x, by, w, mouseX, mouseY,
				v -> StampTool.sink = v);
		by = check(g, font, "Tampon multiple (clic G maintenu)", StampTool.multiple, x, by, w, mouseX, mouseY,
				() -> StampTool.multiple = !StampTool.multiple);
		// The spacing row exists only in multiple mode, so the reminder line below moves up when
		// multiple mode is off.
		if (StampTool.multiple)
			by = number(g, font, "Espacement minimum", StampTool.spacing, " blocs", 1, 128, 1, false, x, by, w,
					mouseX, mouseY, v -> StampTool.spacing = v);

		// Reminder of the controls.
		g.text(font, font.plainSubstrByWidth(StampTool.multiple
				? "Clic G maintenu = tampons, pos\u00e9s au rel\u00e2chement"
				: "Clic G = poser \u00b7 tirage \u00e0 chaque pose", w),
				x, by + 2, 0xFF8A8E98);
	}

	/**
	 * Joins the three axes with a multiplication sign. For example, (3, 5, 7) becomes "3×5×7".
	 */
	private static String dims(Vec3i s) {
		return s.getX() + "\u00d7" + s.getY() + "\u00d7" + s.getZ();
	}

	/** A checkbox line; returns the next y. */
	private int check(GuiGraphicsExtractor g, Font font, String label, boolean on, int x, int y, int w, int mouseX, int mouseY, Runnable toggle) {
		// The hover and click area is `LINE - 1` = 12 pixels high, leaving a 1-pixel gap before
		// the next row.
		var hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + LINE - 1;
		if (hover) g.fill(x, y, x + w, y + LINE - 1, 0xFF4E6C96);
		g.outline(x + 1, y + 1, 10, 10, on ? 0xFF7FB8FF : 0xFF4A4E5A);
		if (on) g.fill(x + 3, y + 3, x + 9, y + 9, 0xFF7FB8FF);
		g.text(font, font.plainSubstrByWidth(label, w - 16), x + 15, y + 2,
				on ? 0xFFE8E8E8 : 0xFF8A8E98);
		// Registers the toggle for the same rectangle that hover tests, so what is drawn and what
		// can be clicked stay aligned.
		clickArea(x, y, w, LINE - 1, toggle);
		return y + LINE;
	}

	@Override
	boolean scrolled(double amount) {
		// `signum` moves exactly one row per wheel event, whatever the magnitude. A positive
		// amount scrolls toward the top. No bounds are checked here, because `content` clamps on
		// the next frame. Returning true consumes the event.
		scrollRow -= (int) Math.signum(amount);
		return true;
	}
}
