// Stand-in for Fabric API's PayloadTypeRegistry: the custom payload types (and their codecs) known for each
// direction of the play phase; ClientPlayNetworking encodes and decodes payloads with them.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                       StreamCodec<? super FriendlyByteBuf, T> codec) {
    }

    private final String direction;
    private final Map<Identifier, Entry<?>> entries = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    /** Payloads the client sends to the server. */
    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /** Payloads the server sends to the client. */
    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> Entry<T> register(CustomPacketPayload.Type<T> type,
                                                             StreamCodec<? super FriendlyByteBuf, T> codec) {
        Entry<T> entry = new Entry<>(type, codec);
        if (entries.putIfAbsent(type.id(), entry) != null) {
            throw new IllegalArgumentException(direction + " payload type " + type.id() + " is already registered");
        }
        return entry;
    }

    public @Nullable Entry<?> get(Identifier id) {
        return entries.get(id);
    }

    /** Encodes a payload to its raw body bytes with its registered codec. */
    public byte[] encode(CustomPacketPayload payload) {
        Entry<?> entry = entries.get(payload.type().id());
        if (entry == null) {
            throw new IllegalArgumentException("No " + direction + " codec registered for " + payload.type().id());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        encode(entry, buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encode(Entry<T> entry, FriendlyByteBuf buf,
                                                               CustomPacketPayload payload) {
        entry.codec().encode(buf, (T) payload);
    }

    /** Decodes a raw body received on the channel id, or returns null if that channel is not registered. */
    public @Nullable CustomPacketPayload decode(Identifier id, byte[] body) {
        Entry<?> entry = entries.get(id);
        if (entry == null) return null;
        return entry.codec().decode(new FriendlyByteBuf(body));
    }
}
