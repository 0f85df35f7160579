/*
 * Client entry point: sets the language source for translated text, then initializes each client
 * module in the order listed. It also hooks block breaks into symmetry handling, and adds a screen
 * hook that cancels an active placement or map-art operation when the pause menu opens.
 */
package fr.jalronor.blockedit.client;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.annotate.Annotations;
import fr.jalronor.blockedit.client.annotate.ReferenceImage;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.clipboard.Placement;
import fr.jalronor.blockedit.client.context.ContextMenu;
import fr.jalronor.blockedit.client.display.BiomeOverlay;
import fr.jalronor.blockedit.client.display.KeyPresses;
import fr.jalronor.blockedit.client.draw.ImageImport;
import fr.jalronor.blockedit.client.draw.MapArtPlacement;
import fr.jalronor.blockedit.client.draw.ObjImport;
import fr.jalronor.blockedit.client.editor.EditorMode;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.gui.ToolSlotHud;
import fr.jalronor.blockedit.client.selection.SelectionOps;
import fr.jalronor.blockedit.client.selection.SelectionRenderer;
import fr.jalronor.blockedit.client.selection.ShapeRenderer;
import fr.jalronor.blockedit.client.selection.WorldEditLink;
import fr.jalronor.blockedit.client.share.Shared;
import fr.jalronor.blockedit.client.tools.Symmetry;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;

public class BlockEditClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		// The supplier is queried on each translation, so a language change in the client takes
		// effect without re-registering; setting it also clears the translation cache.
		Lang.setLanguage(() -> Minecraft.getInstance().getLanguageManager().getSelected());
		Backends.init();
		Shared.init();
		Capabilities.init();
		BlockEditCommands.init();
		ChatAliases.init();
		ToolSlot.init();
		EditorMode.init();
		ContextMenu.init();
		ToolSlotHud.init();

		// After each block the local player breaks, Symmetry receives its position and the state
		// of the block that was broken.
		ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) -> Symmetry.onBroken(pos, state));

		SelectionRenderer.init();
		ShapeRenderer.init();
		SelectionOps.init();
		WorldEditLink.init();
		ObjImport.init();
		ImageImport.init();
		GhostRenderer.init();
		Annotations.init();
		BiomeOverlay.init();
		KeyPresses.init();
		ReferenceImage.init();

		// Quand le joueur ouvre le menu pause pendant un placement ou un map art, on
		// annule l'opération et on referme le menu.
		ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
			// Map art takes precedence: if both operations are active, only the map-art placement
			// is cancelled.
			if (screen instanceof PauseScreen && (Placement.isActive() || MapArtPlacement.active())) {
				if (MapArtPlacement.active()) MapArtPlacement.cancel(); else Placement.cancel();
				// Fermeture différée à la prochaine tâche du client.
				client.execute(() -> client.gui.setScreen(null));
			}
		});

		// Logged after every hook is registered, so its presence shows that initialization reached
		// the end without throwing.
		BlockEdit.LOGGER.info("BlockEdit client chargé");
	}
}
