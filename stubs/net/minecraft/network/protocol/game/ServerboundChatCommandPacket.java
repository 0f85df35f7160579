// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundChatCommandPacket: an unsigned command
// (without its leading '/') sent to the server as is, past the client-side command handling.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListenerImpl> {
}
