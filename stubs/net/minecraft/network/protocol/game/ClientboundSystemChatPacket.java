// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSystemChatPacket: a system message for the
// chat or, with overlay, the action bar.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientPacketListener> {
}
