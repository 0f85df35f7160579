// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket: middle-click on a
// block (includeData with Ctrl).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundPickItemFromBlockPacket(BlockPos pos, boolean includeData)
        implements Packet<ServerGamePacketListenerImpl> {
}
