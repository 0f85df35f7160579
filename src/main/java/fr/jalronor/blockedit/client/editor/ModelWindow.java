/*
 * Edits the static settings of ModelTool for the modelling tool. It offers to switch to that tool,
 * picks a surface kind, shows only the options that surface reads, then thickness and the shared
 * fill settings from ShapeWindow.fill. While points are pending it adds apply, clear and
 * remove-point buttons with point and block counts; otherwise it shows how to add a point.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.draw.ModelTool;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The settings of the modelling tool. */
final class ModelWindow extends EditorWindow {
	ModelWindow() {
		super("model", "Modelage", 170, 200, false);
	}

	@Override
	protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
		int by = y;

		// Shown only while another tool is active, taking a 20 px row.
		if (EditorTools.tool != EditorTools.Tool.MODEL) {
			button(g, font, "Choisir l'outil Modelage", x, by, w, true, mouseX, mouseY,
					() -> EditorTools.tool = EditorTools.Tool.MODEL);
			by += 20;
		}

		// The list's returned y is ignored and the row is advanced by a fixed 17 px.
		list(g, font, "", List.of(ModelTool.Surface.values()), ModelTool.surface, s -> s.label, x, by,
				w, mouseX, mouseY, s -> ModelTool.surface = s);
		by += 17;

		// Each surface shows only the settings it uses.
		switch (ModelTool.surface) {
		case HULL -> {
			button(g, font, "◀ " + (ModelTool.hollow ? "Creuse" : "Pleine") + " ▶", x, by, w, true, mouseX, mouseY,
					() -> ModelTool.hollow = !ModelTool.hollow);
			by += 17;
		}
		case TRIANGLES -> {
			button(g, font, "◀ " + (ModelTool.fan ? "Éventail (autour du 1er)" : "Bande") + " ▶", x, by, w, true,
					mouseX, mouseY, () -> ModelTool.fan = !ModelTool.fan);
			by += 17;
		}
		// Both curved surfaces read the points per row, bounded to 2..16.
		case SMOOTH, BEZIER -> {
			by = number(g, font, "Points par rangée", ModelTool.columns, 2, 16, x, by, w, mouseX, mouseY,
					v -> ModelTool.columns = v);
		}
		// The other surfaces have no extra setting here.
		default -> {}
		}

		// Thickness applies to every surface except a solid hull.
		if (ModelTool.surface != ModelTool.Surface.HULL || ModelTool.hollow)
			by = number(g, font, "Épaisseur", ModelTool.thickness, 1, 8, x, by, w, mouseX, mouseY,
					v -> ModelTool.thickness = v);

		by = ShapeWindow.fill(this, g, font, x, by, w, mouseX, mouseY);

		// Removing a point is offered only when one is selected, so the button is disabled
		// otherwise.
		if (ModelTool.isPending()) {
			int bw = (w - 4) / 2;
			button(g, font, "Appliquer", x, by, bw, true, mouseX, mouseY, ModelTool::confirm);
			button(g, font, "Effacer", x + bw + 4, by, bw, true, mouseX, mouseY, ModelTool::cancel);
			by += 17;
			button(g, font, "Retirer le point choisi", x, by, w, ModelTool.hasSelectedPoint(), mouseX, mouseY,
					ModelTool::removeSelected);
			by += 17;

			g.text(font, font.plainSubstrByWidth(ModelTool.pointCount() + " point(s) · "
					+ ModelTool.count() + " blocs", w), x, by + 2, 0xFF8A8E98);
		} else
			g.text(font, font.plainSubstrByWidth("Clic G = ajouter un point", w), x, by + 2, 0xFF8A8E98);
	}
}
