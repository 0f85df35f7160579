// Stand-in for Fabric API's HudElementRegistry: the ordered HUD layers (vanilla ones first, mods' attached
// after them or wrapping them). Of the vanilla layers only the health and food bars draw (as text, by the Gui); the
// others draw nothing here (the game's HUD is not rebuilt). The registry installs itself as the Gui's HUD hook, so
// each frame's Gui draw runs extract().
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private record Layer(Identifier id, HudElement element) {
    }

    private static final List<Layer> LAYERS = new ArrayList<>();

    static {
        for (Identifier id : VanillaHudElements.ORDER) LAYERS.add(new Layer(id, (graphics, delta) -> { }));
        replaceElement(VanillaHudElements.HEALTH_BAR, e -> (g, delta) -> Minecraft.getInstance().gui.extractHealth(g));
        replaceElement(VanillaHudElements.FOOD_BAR, e -> (g, delta) -> Minecraft.getInstance().gui.extractFood(g));
        install();
    }

    private HudElementRegistry() {
    }

    public static synchronized void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        if (indexOf(id) >= 0) throw new IllegalArgumentException("HUD element " + id + " is already registered");
        int at = indexOf(after);
        if (at < 0) throw new IllegalArgumentException("No HUD element " + after + " to attach " + id + " after");
        LAYERS.add(at + 1, new Layer(id, element));
    }

    /** Replaces the element with what the replacer makes of it (usually a wrapper). */
    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int at = indexOf(id);
        if (at < 0) throw new IllegalArgumentException("No HUD element " + id + " to replace");
        LAYERS.set(at, new Layer(id, replacer.apply(LAYERS.get(at).element())));
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < LAYERS.size(); i++) {
            if (LAYERS.get(i).id().equals(id)) return i;
        }
        return -1;
    }

    /** Draws every layer in order. */
    public static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        List<Layer> layers;
        synchronized (HudElementRegistry.class) {
            layers = List.copyOf(LAYERS);
        }
        for (Layer layer : layers) layer.element().extractRenderState(graphics, delta);
    }

    /** Hooks extract() into the Gui once the game client exists (also tried when this class loads). */
    public static void install() {
        try {
            Minecraft.getInstance().gui.hud = HudElementRegistry::extract;
        } catch (IllegalStateException notCreatedYet) {
            // The host calls install() again once the client exists.
        }
    }
}
