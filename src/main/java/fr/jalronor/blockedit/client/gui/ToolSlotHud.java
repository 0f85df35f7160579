package fr.jalronor.blockedit.client.gui;

import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.capability.CapabilityState;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.editor.EditorScreen;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;

/**
 * Slot d'outil dessiné au bout droit de la hotbar vanilla, avec l'icône de l'outil courant et, à sa suite,
 * les icônes des capacités actives.
 *
 * <p>Les éléments du HUD liés à la hotbar sont remplacés par des versions masquées quand
 * {@link #hotbarHidden()} est vrai.
 */
public final class ToolSlotHud {
    /**
     * Vanilla sprite drawn as the background of the tool slot.
     */
    private static final Identifier SLOT = Identifier.withDefaultNamespace("hud/hotbar_offhand_right");
    private static final Identifier SELECTION = Identifier.withDefaultNamespace("hud/hotbar_selection");

    private ToolSlotHud() {
    }

    /**
     * Vanilla HUD elements hidden together with the hotbar while the editor is open.
     */
    private static final Identifier[] HOTBAR_ELEMENTS = {
        VanillaHudElements.HOTBAR, VanillaHudElements.ARMOR_BAR, VanillaHudElements.HEALTH_BAR,
        VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH,
        VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL,
        VanillaHudElements.HELD_ITEM_TOOLTIP
    };

    /** Vrai quand l'éditeur est ouvert : la hotbar et ses éléments ne sont alors pas dessinés. */
    public static boolean hotbarHidden() {
        return Minecraft.getInstance().gui.screen() instanceof EditorScreen;
    }

    public static void init() {
        for (Identifier id : HOTBAR_ELEMENTS) {
            // Wraps each element so it is skipped while hotbarHidden() is true and otherwise draws
            // unchanged.
            HudElementRegistry.replaceElement(id, element -> (graphics, delta) -> {
                if (!hotbarHidden()) element.extractRenderState(graphics, delta);
            });
        }
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
            Identifier.fromNamespaceAndPath("blockedit", "tool_slot"),
            (graphics, delta) -> extract(graphics));
    }

    private static void extract(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        // No slot is drawn without a player or game mode, when the backend is disabled, when the
        // editor is open, or in spectator mode.
        if (!Backends.get().isEnabled() || hotbarHidden() || mc.player == null || mc.gameMode == null
            || mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
            return;
        }
        // The vanilla hotbar is 182 px wide and centred, so half its width, 91, reaches its right
        // edge.
        int x = graphics.guiWidth() / 2 + 91 + 2; // bout droit de la hotbar, 2 px de gouttière
        int y = graphics.guiHeight() - 23;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT, x, y, 29, 24);                 // fond du slot
        graphics.item(ToolSlot.current().icon(), x + 10, y + 4);  // icône de l'outil courant
        if (ToolSlot.isSelected()) {
            // Même sprite que le sélecteur de slot vanilla, posé sur le slot d'outil.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SELECTION, x + 6, y, 24, 23);
        }
        // Capacités actives à la suite de l'outil.
        int cx = x + 32;
        for (Capability c : CapabilityState.active()) {
            graphics.item(Capabilities.icon(c), cx, y + 4);
            cx += 18;
        }
    }
}
