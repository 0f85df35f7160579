/*
 * Carries protocol messages as opaque byte arrays. The codec writes a payload's bytes with no
 * framing, and on decode it takes every readable byte as the message, tagged with the type the
 * codec was built for.
 */
package fr.jalronor.blockedit.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Un message du protocole, transporté tel quel (aucune sérialisation côté jeu). */
public record RawPayload(CustomPacketPayload.Type<RawPayload> type, byte[] data)
        implements CustomPacketPayload {

    public static CustomPacketPayload.Type<RawPayload> type(String name) {
        return new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("blockedit", name));
    }

    public static StreamCodec<FriendlyByteBuf, RawPayload> codec(
            CustomPacketPayload.Type<RawPayload> type) {
        return StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.data()),
                buf -> {
                    // No length prefix is written, so the body is whatever remains readable in the
                    // buffer.
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.readBytes(bytes);
                    return new RawPayload(type, bytes);
                });
    }
}
