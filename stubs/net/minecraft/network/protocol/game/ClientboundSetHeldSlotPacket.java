// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket: selects a hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetHeldSlotPacket(int slot) implements Packet<ClientPacketListener> {
}
