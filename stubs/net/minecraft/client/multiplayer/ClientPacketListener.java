// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client end of the connection.
// Outgoing traffic goes to a ServerLink (the integrated server's ServerGamePacketListenerImpl in single-player, or
// whatever server stand-in the host runs); incoming packets are applied on the client thread.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;

public class ClientPacketListener {
    /** Stand-in: where the client's outgoing traffic goes. */
    public interface ServerLink {
        /** A serverbound game packet. */
        void receive(Packet<?> packet);
        /** A command without its leading slash, as typed. */
        void command(String command);
        void chat(String message);
        /** The server's command tree (as the client knows it). */
        CommandDispatcher<?> commands();
    }

    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final ServerLink server;
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile, ServerLink server) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
        this.server = server;
    }

    public GameProfile getLocalGameProfile() { return localGameProfile; }
    public ClientLevel getLevel() { return level; }
    void setLevel(ClientLevel level) { this.level = level; }
    public RegistryAccess registryAccess() { return level != null ? level.registryAccess() : RegistryAccess.of(Biomes.registry()); }
    public CommandDispatcher<?> getCommands() { return server.commands(); }

    /** As with Fabric: a client command runs here; anything else goes to the server. */
    public void sendCommand(String command) {
        if (ClientCommands.execute(command)) return;
        ClientSendMessageEvents.COMMAND.invoker().onSendCommand(command);
        server.command(command);
    }

    public void sendChat(String message) { server.chat(message); }

    public void send(Packet<?> packet) { server.receive(packet); }

    /** A clientbound packet from the server (any thread); applied on the client thread. */
    public void handle(Packet<?> packet) { minecraft.execute(() -> apply(packet)); }

    private void apply(Packet<?> packet) {
        LocalPlayer player = minecraft.player;
        if (packet instanceof ClientboundGameEventPacket p) {
            if (p.event().equals(ClientboundGameEventPacket.CHANGE_GAME_MODE) && minecraft.gameMode != null)
                minecraft.gameMode.setLocalMode(GameType.byId((int) p.param()));
            return;
        }
        if (player == null) return;
        switch (packet) {
            case ClientboundSetHeldSlotPacket p -> player.getInventory().setSelectedSlot(p.slot());
            case ClientboundContainerSetSlotPacket p -> {
                if (p.containerId() == 0) player.inventoryMenu.setItem(p.slot(), p.item());
                else if (player.containerMenu != null && player.containerMenu.containerId == p.containerId())
                    player.containerMenu.setItem(p.slot(), p.item());
            }
            case ClientboundPlayerPositionPacket p -> player.snapTo(p.x(), p.y(), p.z(), p.yRot(), p.xRot());
            case ClientboundSetHealthPacket p -> {
                player.setHealth(p.health());
                player.getFoodData().setFoodLevel(p.food());
                player.getFoodData().setSaturation(p.saturation());
            }
            case ClientboundSystemChatPacket p -> {
                if (p.overlay()) player.sendOverlayMessage(p.content());
                else player.sendSystemMessage(p.content());
            }
            case ClientboundOpenScreenPacket p -> {
                player.containerMenu = p.menu();
                minecraft.gui.setScreen(new ContainerScreen(p.menu(), p.title()));
            }
            default -> {
            }
        }
    }
}
