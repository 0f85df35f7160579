// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: the server end of a player's
// connection. In this single-JVM stand-in it is also the client's ServerLink: serverbound packets, commands and chat
// are queued to the server thread; clientbound packets go straight to the connected ClientPacketListener.
package net.minecraft.server.network;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromEntityPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl implements ClientPacketListener.ServerLink {
    public ServerPlayer player;
    private final MinecraftServer server;
    /** The client at the other end (same JVM), or null. */
    private ClientPacketListener client;
    /** The client's own player entity, whose movement the server player follows (as movement packets would). */
    private Player clientPlayer;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    /** Stand-in: binds the client end (its packet listener and its local player). */
    public void setClient(ClientPacketListener client, Player clientPlayer) {
        this.client = client;
        this.clientPlayer = clientPlayer;
        send(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, player.gameMode().getId()));
    }

    /** A clientbound packet. */
    public void send(Packet<?> packet) {
        if (client != null) client.handle(packet);
    }

    /**
     * One server tick of this connection: the player ticks, then takes the client's position and look. As the game's
     * handleMovePlayer, that move counts here: a take-off is a jump, sprinting costs food, landing may hurt.
     */
    public void tick() {
        player.tick();
        Player c = clientPlayer;
        if (c != null) {
            double dx = c.getX() - player.getX(), dy = c.getY() - player.getY(), dz = c.getZ() - player.getZ();
            player.setSprinting(c.isSprinting());
            if (player.onGround() && !c.onGround() && dy > 0) player.jumpFromGround();
            player.snapTo(c.getX(), c.getY(), c.getZ(), c.getYRot(), c.getXRot());
            player.setOnGround(c.onGround());
            player.checkFallDamage(dy, c.onGround());
            player.checkMovementStatistics(dx, dy, dz);
            player.getAbilities().flying = c.getAbilities().flying;
        }
    }

    // ---- ServerLink: traffic from the client, handled on the server thread ----

    @Override public void receive(Packet<?> packet) { server.execute(() -> handle(packet)); }

    @Override public void command(String command) { server.execute(() -> handleChatCommand(command)); }

    @Override public void chat(String message) {
        server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                Component.literal("<" + player.getScoreboardName() + "> " + message), false));
    }

    @Override public CommandDispatcher<?> commands() { return server.getCommandDispatcher(); }

    private void handle(Packet<?> packet) {
        switch (packet) {
            case ServerboundChatCommandPacket p -> handleChatCommand(p.command());
            case ServerboundPickItemFromBlockPacket p -> handlePickItemFromBlock(p);
            case ServerboundPickItemFromEntityPacket p -> handlePickItemFromEntity(p);
            case ServerboundSetCreativeModeSlotPacket p -> handleSetCreativeModeSlot(p);
            // As Block.playerDestroy: breaking a block costs food (the client has already broken it here).
            case ServerboundPlayerActionPacket p -> player.causeFoodExhaustion(0.005f);
            case ServerboundContainerClosePacket p -> {
                if (player.containerMenu.containerId == p.containerId()) player.closeContainer();
            }
            default -> {
            }
        }
    }

    public void handleChatCommand(String command) {
        try {
            server.getCommandDispatcher().execute(command, player);
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
        }
    }

    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        if (!player.hasInfiniteMaterials()) return;
        int slot = packet.slotNum();
        if (slot >= 1 && slot < player.inventoryMenu.slots.size()) {
            player.inventoryMenu.getSlot(slot).set(packet.itemStack());
            player.inventoryMenu.broadcastChanges();
        }
    }

    /** Middle-click on a block: its item (with block-entity data when asked, in creative) goes to the hand. */
    public void handlePickItemFromBlock(ServerboundPickItemFromBlockPacket packet) {
        ServerLevel level = player.level();
        BlockPos pos = packet.pos();
        if (!level.isLoaded(pos)) return;
        if (player.getEyePosition().distanceTo(Vec3.atCenterOf(pos)) > player.blockInteractionRange() + 1.0) return;
        BlockState state = level.getBlockState(pos);
        boolean includeData = player.hasInfiniteMaterials() && packet.includeData();
        ItemStack stack = new ItemStack(state.getBlock().asItem());
        if (stack.isEmpty()) return;
        if (includeData) addBlockDataToItem(state, level, pos, stack);
        tryPickItem(stack);
    }

    private static void addBlockDataToItem(BlockState state, ServerLevel level, BlockPos pos, ItemStack stack) {
        BlockEntity be = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        if (be != null) {
            CompoundTag tag = be.saveWithoutMetadata(level.registryAccess());
            stack.set(DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(be.getType(), tag));
        }
    }

    /** Middle-click on an entity: its pick item goes to the hand. */
    public void handlePickItemFromEntity(ServerboundPickItemFromEntityPacket packet) {
        Entity entity = player.level().getEntityOrPart(packet.id());
        if (entity == null) return;
        if (player.getEyePosition().distanceTo(entity.position()) > player.entityInteractionRange() + 3.0) return;
        ItemStack stack = entity.getPickResult();
        if (stack != null && !stack.isEmpty()) tryPickItem(stack);
    }

    /** Selects a slot already holding the item, else (creative) puts it in the hand, and tells the client. */
    protected void tryPickItem(ItemStack stack) {
        if (!stack.isItemEnabled(player.level().enabledFeatures())) return;
        Inventory inventory = player.getInventory();
        int found = -1;
        for (int i = 0; i < Inventory.INVENTORY_SIZE && found < 0; i++) {
            if (ItemStack.isSameItemSameComponents(inventory.getItem(i), stack)) found = i;
        }
        if (found >= 0 && Inventory.isHotbarSlot(found)) {
            inventory.setSelectedSlot(found);
        } else if (found >= 0) {
            // From the main inventory: swap into the selected hotbar slot.
            ItemStack held = inventory.getItem(inventory.getSelectedSlot());
            inventory.setItem(inventory.getSelectedSlot(), inventory.getItem(found));
            inventory.setItem(found, held);
        } else if (player.hasInfiniteMaterials()) {
            int slot = inventory.getSelectedSlot();
            if (!inventory.getItem(slot).isEmpty()) {
                for (int i = 0; i < Inventory.getSelectionSize(); i++) {
                    int s = (inventory.getSelectedSlot() + i) % Inventory.getSelectionSize();
                    if (inventory.getItem(s).isEmpty()) { slot = s; break; }
                }
            }
            inventory.setItem(slot, stack);
            inventory.setSelectedSlot(slot);
        } else {
            return;
        }
        send(new ClientboundSetHeldSlotPacket(inventory.getSelectedSlot()));
        player.inventoryMenu.broadcastChanges();
    }

    /** Stand-in: the player leaves (removed from the player list and level). */
    public void disconnect() {
        server.getPlayerList().remove(player);
        client = null;
        clientPlayer = null;
    }
}
