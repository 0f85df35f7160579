// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server. What changes on the
// server side (game mode, position, messages, inventory slots, menus, health and food) is sent to the client through
// its connection.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private float sentHealth = -1;
    private int sentFood = -1;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile.id(), profile.name());
        this.server = server;
        // Every changed slot of the inventory menu is mirrored to the client, as the game's slot listener does.
        inventoryMenu.addSlotListener((menu, slot, stack) -> send(new ClientboundContainerSetSlotPacket(0, 0, slot, stack)));
    }

    private void send(net.minecraft.network.protocol.Packet<?> packet) {
        if (connection != null) connection.send(packet);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    /** As the game's tick: inventory slots changed through any open menu reach the client, so do health and food. */
    @Override public void tick() {
        super.tick();
        inventoryMenu.broadcastChanges();
        if (getHealth() != sentHealth || getFoodData().getFoodLevel() != sentFood) {
            sentHealth = getHealth();
            sentFood = getFoodData().getFoodLevel();
            send(new ClientboundSetHealthPacket(sentHealth, sentFood, getFoodData().getSaturationLevel()));
        }
    }

    /** The client moves its player; this one follows its moves (ServerGamePacketListenerImpl.tick). */
    @Override public void travel(Vec3 input) {
    }

    /** Changes the game mode (and abilities) and tells the client; false if it already was that mode. */
    public boolean setGameMode(GameType type) {
        if (type == gameMode()) return false;
        setGameType(type);
        send(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, type.getId()));
        return true;
    }

    /** Moves the player (to another dimension if needed) and the client with it. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relatives, float yRot, float xRot,
                              boolean resetCamera) {
        if (level != level()) {
            level().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        snapTo(x, y, z, yRot, xRot);
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
        return true;
    }

    @Override public void displayClientMessage(Component message, boolean overlay) {
        super.displayClientMessage(message, overlay);
        send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent()) send(new ClientboundOpenScreenPacket(id.getAsInt(), containerMenu, provider.getDisplayName()));
        return id;
    }
}
