// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPickItemFromEntityPacket: middle-click on an
// entity (by network id; includeData with Ctrl).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundPickItemFromEntityPacket(int id, boolean includeData)
        implements Packet<ServerGamePacketListenerImpl> {
}
