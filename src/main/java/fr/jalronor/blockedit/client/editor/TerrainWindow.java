package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.ops.TerrainOperations;
import fr.jalronor.blockedit.client.selection.Selection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** Terrain card: brush tools plus the gravity and biome operations of the
 *  selection. */
final class TerrainWindow extends BrushWindow {

	/** The gravity operation acts on all blocks rather than only sand-like ones. */
	static boolean gravityAll = true;
	/** The biome applied to the selection. */
	static String biome = "minecraft:plains";

	/** Last block aimed at with the cursor (read by the biome picker). */
	private static @Nullable BlockPos lastTarget;

	TerrainWindow() {
		super("terrain", "Terrain");
	}

	@Override
	boolean terrain() {
		return true;
	}

	@Override
	int extra(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY) {
		// Recorded on every draw, so the picker still knows the block aimed at even when the
		// cursor has moved onto its button.
		var hit = EditorScreen.hoveredBlock();
		if (hit != null)
			lastTarget = hit.getBlockPos();

		var by = y;
		var on = Selection.isComplete();
		by = header(g, font, "S\u00e9lection", x, by, w);
		var bw = (w - 4) / 2;
		// The mode toggle is always enabled; the gravity operation needs a complete selection.
		button(g, font, gravityAll ? "Mode : tous" : "Mode : sable\u2026", x, by, bw, true, mouseX, mouseY,
				() -> gravityAll = !gravityAll);
		button(g, font, "Gravit\u00e9", x + bw + 4, by, bw, on, mouseX, mouseY,
				() -> TerrainOperations.gravity(gravityAll));
		by += 20;

		g.text(font, "Biome", x, by, 0xFF8A8E98);
		by += 11;
		by = list(g, font, "", TerrainOperations.biomes(), biome,
				b -> b.replace("minecraft:", ""), x, by, w, mouseX, mouseY, b -> biome = b);
		button(g, font, "Biome vis\u00e9", x, by, bw, true, mouseX, mouseY, TerrainWindow::pickBiome);
		button(g, font, "Appliquer", x + bw + 4, by, bw, on, mouseX, mouseY,
				() -> TerrainOperations.setBiome(biome));
		return by + 17;
	}

	/** Sets {@link #biome} to that of the last targeted block, or of the player's position. */
	private static void pickBiome() {
		var mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null)
			return;
		// With nothing aimed at yet, the player's own block is used.
		var pos = lastTarget != null ? lastTarget : mc.player.blockPosition();
		// When the biome holder has no key, biome stays unchanged.
		mc.level.getBiome(pos).unwrapKey().ifPresent(key -> biome = key.identifier().toString());
	}
}
