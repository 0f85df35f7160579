// Stand-in for Fabric API's ClientPlayConnectionEvents: fired by the host when the client joins a world
// (play phase ready) and when it leaves it.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {
    }

    /**
     * Only JOIN and DISCONNECT exist here, while Fabric's class also has INIT, which fires before
     * the play phase is ready.
     */
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
        listeners -> (handler, sender, client) -> {
            for (Join l : listeners) l.onPlayReady(handler, sender, client);
        });

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
        listeners -> (handler, client) -> {
            for (Disconnect l : listeners) l.onPlayDisconnect(handler, client);
        });

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
