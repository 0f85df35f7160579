// Stand-in for Fabric API's ScreenEvents: AFTER_INIT fires once a screen was (re)initialised. It installs itself
// as the Gui's after-init hook, so Gui.setScreen fires it.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private ScreenEvents() {
    }

    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
        listeners -> (client, screen, scaledWidth, scaledHeight) -> {
            for (AfterInit l : listeners) l.afterInit(client, screen, scaledWidth, scaledHeight);
        });

    static {
        install();
    }

    /** Hooks AFTER_INIT into the Gui once the game client exists (also tried when this class loads). */
    public static void install() {
        try {
            Minecraft client = Minecraft.getInstance();
            client.gui.afterScreenInit = screen -> AFTER_INIT.invoker().afterInit(client, screen,
                client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        } catch (IllegalStateException notCreatedYet) {
            // The host calls install() again once the client exists.
        }
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }
}
