// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetHealthPacket: the player's health, food
// and saturation, sent when they change.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetHealthPacket(float health, int food, float saturation) implements Packet<ClientPacketListener> {
}
