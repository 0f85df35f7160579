// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket: a player action on a
// block (here only the end of breaking it).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction)
        implements Packet<ServerGamePacketListenerImpl> {
    public enum Action { STOP_DESTROY_BLOCK }
}
