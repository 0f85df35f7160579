// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClosePacket: the client closed the
// container menu the server had opened.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundContainerClosePacket(int containerId) implements Packet<ServerGamePacketListenerImpl> {
}
