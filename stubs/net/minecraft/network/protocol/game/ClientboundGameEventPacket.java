// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundGameEventPacket: a game event; only the
// game mode change is used here (param = GameType id).
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientPacketListener> {
    public static final Type CHANGE_GAME_MODE = new Type(3);

    public record Type(int id) {
    }
}
