// Stand-in for Fabric API's ClientHotbarScrollEvents: asked by the host before the mouse wheel changes
// the selected hotbar slot; any listener returning false cancels the change.
package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.entity.player.Inventory;

public final class ClientHotbarScrollEvents {
    private ClientHotbarScrollEvents() {
    }

    public static final Event<Allow> ALLOW = EventFactory.createArrayBacked(Allow.class,
        listeners -> (inventory, oldSlot, newSlot, horizontal, vertical) -> {
            for (Allow l : listeners) {
                if (!l.allowScroll(inventory, oldSlot, newSlot, horizontal, vertical)) return false;
            }
            return true;
        });

    @FunctionalInterface
    public interface Allow {
        boolean allowScroll(Inventory inventory, int oldSlot, int newSlot, double horizontal, double vertical);
    }
}
