package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Mode éditeur. La touche ouvre {@link EditorScreen} si un joueur est présent,
 * qu'aucun écran n'est ouvert et que le backend courant ({@link Backends#get()})
 * est actif.
 */
public final class EditorMode {
    private EditorMode() {
    }

    private static KeyMapping key;
    /** Bouton milieu : orbite la caméra autour du pivot. */
    private static KeyMapping orbitKey;
    /** Bascule bloc visé / centre sélection ; sans touche par défaut. */
    private static KeyMapping pivotKey;
    /** Change le mode du gizmo. */
    private static KeyMapping gizmoKey;

    /**
     * Must run before the key accessors are used; the key fields stay null until then.
     */
    public static void init() {
        // masque le contour de bloc vanilla tant que l'éditeur est ouvert
        LevelRenderEvents.BEFORE_BLOCK_OUTLINE.register((context, outline) ->
                !(Minecraft.getInstance().gui.screen() instanceof EditorScreen));
        key = ToolSlot.registerKey("editor_mode", 229);
        orbitKey = ToolSlot.registerKey("editor_orbit", InputConstants.Type.MOUSE, 2);
        // Registered with no key bound.
        pivotKey = ToolSlot.registerKey("editor_orbit_pivot", InputConstants.UNKNOWN.getValue());
        gizmoKey = ToolSlot.registerKey("editor_gizmo_mode", 43);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // All queued clicks are drained every tick so presses made while opening is not
            // allowed do not fire later.
            while (key.consumeClick()) {
                if (mc.player != null && mc.gui.screen() == null && Backends.get().isEnabled()) {
                    mc.gui.setScreen(new EditorScreen());
                }
            }
        });
    }

    static KeyMapping key() {
        return key;
    }

    static KeyMapping orbitKey() {
        return orbitKey;
    }

    static KeyMapping pivotKey() {
        return pivotKey;
    }

    static KeyMapping gizmoKey() {
        return gizmoKey;
    }
}
