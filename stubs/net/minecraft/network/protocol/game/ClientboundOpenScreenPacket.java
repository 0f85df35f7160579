// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket: the server opened a menu
// (in this single-JVM stand-in the menu object itself travels).
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.AbstractContainerMenu;

public record ClientboundOpenScreenPacket(int containerId, AbstractContainerMenu menu, Component title)
        implements Packet<ClientPacketListener> {
}
