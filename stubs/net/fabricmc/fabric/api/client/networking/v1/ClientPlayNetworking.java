// Stand-in for Fabric API's ClientPlayNetworking: client-side custom payload channels. Payloads are encoded
// with the codecs in PayloadTypeRegistry and travel as (channel id, body bytes) between this class and
// whatever server the host runs:
//   host -> connect(route) on join, registerServerChannels(ids) for the channels the server accepts,
//   receive(id, bytes) for each payload the server sends, disconnect() on leave.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Set<Identifier> SERVER_CHANNELS = ConcurrentHashMap.newKeySet();
    private static volatile @Nullable BiConsumer<Identifier, byte[]> route;
    private static final PacketSender SENDER = ClientPlayNetworking::send;

    private ClientPlayNetworking() {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }

    /** Registers the handler for payloads of this type from any server; false if one is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundPlay().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register a receiver for unregistered clientbound payload "
                + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True when connected to a server that announced it receives this channel. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return route != null && SERVER_CHANNELS.contains(type.id());
    }

    /** Sends the payload to the connected server. */
    public static void send(CustomPacketPayload payload) {
        BiConsumer<Identifier, byte[]> to = route;
        if (to == null) throw new IllegalStateException("Cannot send packets when not in game!");
        to.accept(payload.type().id(), PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    public static PacketSender getSender() {
        return SENDER;
    }

    // ---- host side ----

    /** Host: the client is now connected; route receives (channel, body) for each payload sent to the server. */
    public static void connect(BiConsumer<Identifier, byte[]> toServer) {
        route = toServer;
    }

    /** Host: the server announced these receivable channels; fires ServerboundPlayChannelEvents.REGISTER. */
    public static void registerServerChannels(Collection<Identifier> channels) {
        List<Identifier> added = new ArrayList<>();
        for (Identifier id : channels) {
            if (SERVER_CHANNELS.add(id)) added.add(id);
        }
        if (added.isEmpty()) return;
        Minecraft client = Minecraft.getInstance();
        ServerboundPlayChannelEvents.REGISTER.invoker()
            .onChannelRegister(client.getConnection(), SENDER, client, List.copyOf(added));
    }


    /**
     * Host: the server sent a payload. It is decoded with the clientbound codec and its receiver runs on the
     * client thread (Minecraft.execute). Returns false when no payload type or receiver is registered for it.
     */
    public static boolean receive(Identifier channel, byte[] body) {
        PlayPayloadHandler<?> handler = RECEIVERS.get(channel);
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(channel, body);
        if (handler == null || payload == null) return false;
        Minecraft client = Minecraft.getInstance();
        Context context = new Context() {
            @Override
            public Minecraft client() {
                return client;
            }

            @Override
            public LocalPlayer player() {
                return client.player;
            }

            @Override
            public PacketSender responseSender() {
                return SENDER;
            }
        };
        client.execute(() -> deliver(handler, payload, context));
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(PlayPayloadHandler<T> handler,
                                                                CustomPacketPayload payload, Context context) {
        handler.receive((T) payload, context);
    }

    /** Host: the connection closed; nothing can be sent until the next connect. */
    public static void disconnect() {
        route = null;
        SERVER_CHANNELS.clear();
    }
}
