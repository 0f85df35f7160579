// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the local player's interactions
// with blocks. It writes the client level directly (in single-player that is the shared server storage) and tells
// the server about inventory changes.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromEntityPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    /** Ticks of survival hitting needed to break a block (no per-block hardness in this stand-in). */
    private static final int BREAK_TICKS = 10;

    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.CREATIVE;
    private int destroyDelay;
    private BlockPos destroyBlockPos;
    private int destroyTicks;
    private boolean isDestroying;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public GameType getPlayerMode() { return localPlayerMode; }
    /** As the game's: the local player's abilities follow the mode. */
    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
        if (minecraft.player != null) minecraft.player.setGameType(mode);
    }
    /** Health and food matter (and show) in survival and adventure. */
    public boolean canHurtPlayer() {
        return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE;
    }

    /** Breaks the block: its fluid (or air) takes its place. */
    public boolean destroyBlock(BlockPos pos) {
        LocalPlayer player = minecraft.player;
        Level level = minecraft.level;
        if (player == null || level == null || localPlayerMode.isBlockPlacingRestricted()) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        boolean changed = level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), 11);
        if (changed) ClientPlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(minecraft.level, player, pos, state);
        if (changed) connection.send(new ServerboundPlayerActionPacket(
                ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos.immutable(), Direction.UP));
        return changed;
    }

    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        if (localPlayerMode == GameType.SPECTATOR) return false;
        if (localPlayerMode.isCreative()) {
            destroyDelay = 5;
            destroyBlock(pos);
            return true;
        }
        isDestroying = true;
        destroyBlockPos = pos.immutable();
        destroyTicks = 0;
        return true;
    }

    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (destroyDelay > 0) {
            destroyDelay--;
            return true;
        }
        if (localPlayerMode.isCreative()) {
            destroyDelay = 5;
            destroyBlock(pos);
            return true;
        }
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        if (++destroyTicks >= BREAK_TICKS) {
            isDestroying = false;
            destroyBlock(pos);
            destroyDelay = 5;
        }
        return true;
    }

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyTicks = 0;
    }

    /** Uses the held item on a block: a block item places its block (placement state, survival check). */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof BlockItem item) || localPlayerMode.isBlockPlacingRestricted()) return InteractionResult.PASS;
        Level level = player.level();
        BlockPlaceContext ctx = new BlockPlaceContext(player, hand, stack, hit);
        if (!ctx.canPlace()) return InteractionResult.FAIL;
        BlockPos pos = ctx.getClickedPos();
        BlockState state = item.getBlock().getStateForPlacement(ctx);
        if (state == null || !state.canSurvive(level, pos) || level.isOutsideBuildHeight(pos)) return InteractionResult.FAIL;
        // As BlockItem.place: the item's BLOCK_STATE properties are applied to the placed state.
        state = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).apply(state);
        if (!level.setBlock(pos, state, 11)) return InteractionResult.FAIL;
        if (!localPlayerMode.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** Uses the held item in the air: nothing in this stand-in. */
    public InteractionResult useItem(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Creative inventory: puts a stack in a slot of the inventory menu (36..44 = hotbar) on the server. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
        if (localPlayerMode.isCreative()) connection.send(new ServerboundSetCreativeModeSlotPacket(slot, stack.copy()));
    }

    public void handlePickItemFromBlock(BlockPos pos, boolean includeData) {
        connection.send(new ServerboundPickItemFromBlockPacket(pos.immutable(), includeData));
    }

    public void handlePickItemFromEntity(Entity entity, boolean includeData) {
        connection.send(new ServerboundPickItemFromEntityPacket(entity.getId(), includeData));
    }
}
