// Stand-in for Fabric API's ServerboundPlayChannelEvents: REGISTER fires when the server announces channels
// it can receive (fired by ClientPlayNetworking.registerServerChannels).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

public final class ServerboundPlayChannelEvents {
    private ServerboundPlayChannelEvents() {
    }

    public static final Event<Register> REGISTER = EventFactory.createArrayBacked(Register.class,
        listeners -> (handler, sender, client, channels) -> {
            for (Register l : listeners) l.onChannelRegister(handler, sender, client, channels);
        });

    @FunctionalInterface
    public interface Register {
        void onChannelRegister(ClientPacketListener handler, PacketSender sender, Minecraft client,
                               List<Identifier> channels);
    }
}
