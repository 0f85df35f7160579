package fr.jalronor.blockedit.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.protocol.CopyRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.TagValueOutput;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * La copie du « pick » créatif avec données, gérée côté serveur. On copie :
 * <li> l'état précis du bloc dans son BLOCK_STATE ;
 * <li> les données d'une entité qui s'écartent d'une entité neuve, dans son ENTITY_DATA.
 * Dans les deux cas, ce qui a été copié reste lisible dans une lore discrète, et
 * la copie va dans le premier emplacement libre de la barre à partir de
 * l'emplacement sélectionné.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {

    /**
     * The player this connection belongs to.
     */
    @Shadow public ServerPlayer player;

    /**
     * Always the first lore line. Detail lines follow it.
     */
    @Unique
    private static final Component LORE = Lang.lit("Modifié avec Block Edit").withStyle(ChatFormatting.GRAY);

    /**
     * @param state le bloc tel qu'il était dans le monde
     * @param stack l'item résultant du vanilla
     */
    @Inject(method = "addBlockDataToItem", at = @At("TAIL"))
    private static void blockedit$copyBlockState(BlockState state, ServerLevel level, BlockPos pos, ItemStack stack,
                                                 CallbackInfo ci) {
        // Un item de bloc comestible perd ses composants de consommation : le clic droit pose le bloc.
        boolean edible = stack.getItem() instanceof BlockItem && stack.has(DataComponents.CONSUMABLE);
        // Block states are shared instances, so an identity comparison with the default state is
        // enough.
        BlockState base = state.getBlock().defaultBlockState();
        // L'item appartient à un autre bloc que celui du monde : toutes les propriétés sont signalées.
        boolean variant = stack.getItem() instanceof BlockItem item && item.getBlock() != state.getBlock();
        // When nothing is rewritten, the vanilla stack keeps no BLOCK_STATE and no lore.
        if (state == base && !variant && !edible) return; // rien à réécrire

        // TreeMap orders properties by name, which keeps the lore lines in a stable order.
        Map<String, String> properties = new TreeMap<>();
        Map<String, String> modified = new TreeMap<>();
        for (Property<?> property : state.getProperties()) {
            String value = valueName(state, property);
            properties.put(property.getName(), value);
            // Every property goes into the item, so the whole state is copied. Only values that
            // differ from the default are listed in the lore, unless the item belongs to another
            // block.
            if (!variant && value.equals(valueName(base, property))) continue;
            modified.put(property.getName(), value);
        }
        List<Component> changed = new ArrayList<>();
        modified.forEach((name, modValue) -> changed.add(line(name, modValue)));
        // A block with no properties gets no BLOCK_STATE, but a variant or edible item still
        // receives lore.
        if (!properties.isEmpty()) {
            stack.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(properties));
        }
        if (edible) {
            stack.remove(DataComponents.CONSUMABLE);
            stack.remove(DataComponents.FOOD);
        }
        // Set even when nothing changed, in which case the lore is only the marker line.
        setLore(stack, changed);
    }

    /**
     * Copie d'un bloc avec données : l'item va dans un emplacement libre de la barre
     * plutôt que de passer par {@code tryPickItem}, sauf s'il n'y a plus de place.
     */
    @WrapOperation(method = "handlePickItemFromBlock",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;tryPickItem(Lnet/minecraft/world/item/ItemStack;)V"))
    private void blockedit$pickBlockCopy(ServerGamePacketListenerImpl self, ItemStack stack, Operation<Void> original,
                                         ServerboundPickItemFromBlockPacket packet) {
        // Vanilla handles the pick when data is not requested, when the player lacks infinite
        // materials, or when no hotbar slot takes the item.
        if (!packet.includeData() || !player.hasInfiniteMaterials()
                || !toEmptyHotbarSlot(stack)) original.call(self, stack);
    }

    /**
     * Copie de l'entité visée : ses données (sauf pour un cadre non vide) vont dans
     * l'item, qui rejoint un emplacement libre de la barre.
     *
     * @param stack l'item résultant du vanilla
     */
    @WrapOperation(method = "handlePickItemFromEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;tryPickItem(Lnet/minecraft/world/item/ItemStack;)V"))
    private void blockedit$pickEntityCopy(ServerGamePacketListenerImpl self, ItemStack stack, Operation<Void> original,
                                          ServerboundPickItemFromEntityPacket packet) {
        // Without data, or without infinite materials, the vanilla pick is unchanged.
        if (!packet.includeData() || !player.hasInfiniteMaterials()) {
            original.call(self, stack);
            return;
        }
        Entity entity = player.level().getEntityOrPart(packet.id());
        // The entity may be absent. An item frame holding an item keeps the vanilla stack, which
        // still goes to a free hotbar slot.
        if (entity != null && (!(entity instanceof ItemFrame frame) || frame.getItem().isEmpty())) {
            copyEntityData(entity, stack);
        }
        if (!toEmptyHotbarSlot(stack)) original.call(self, stack); // plus de place : comportement vanilla
    }

    /**
     * Les données de l'entité, par rapport à une entité neuve du même type : ne
     * gardent que ce qui s'écarte du défaut, hors clés écartées par {@code CopyRules}.
     */
    @Unique
    private static void copyEntityData(Entity entity, ItemStack stack) {
        CompoundTag data = save(entity);
        // This entity is only serialized for default values and is never added to the level. If it
        // is null, the base is empty and every key not skipped is copied.
        Entity fresh = entity.getType().create(entity.level(), EntitySpawnReason.LOAD);
        CompoundTag base = fresh != null ? save(fresh) : new CompoundTag();
        CompoundTag copied = new CompoundTag();
        List<Component> changed = new ArrayList<>();
        // Sorted so the lore lines come out in a stable order.
        for (String key : new TreeSet<>(data.keySet())) {
            Tag value = data.get(key);
            // Tags compare by content. A key that the fresh entity lacks is always copied.
            if (CopyRules.skipEntityKey(key) || value.equals(base.get(key))) continue;
            copied.put(key, value.copy());
            changed.add(line(key, value.toString()));
        }
        // When nothing differs from the default, the stack keeps no ENTITY_DATA and no lore.
        if (copied.isEmpty()) return;
        stack.set(DataComponents.ENTITY_DATA, TypedEntityData.of(entity.getType(), copied));
        setLore(stack, changed);
    }

    @Unique
    private static CompoundTag save(Entity entity) {
        // Problems met while saving are reported to the "blockedit" logger. The collector is
        // closed once the tag is built.
        try (ProblemReporter.ScopedCollector reporter
                     = new ProblemReporter.ScopedCollector(entity.problemPath(), LoggerFactory.getLogger("blockedit"))) {
            var output = TagValueOutput.createWithContext(reporter, entity.registryAccess());
            // The tag has no "id" key. TypedEntityData carries the type instead.
            entity.saveWithoutId(output);
            return output.buildResult();
        }
    }

    /** Place la copie dans le premier emplacement libre de la barre, à partir de l'emplacement sélectionné. */
    @Unique
    private boolean toEmptyHotbarSlot(ItemStack stack) {
        // An item disabled by the level's features returns false, and the vanilla path handles it.
        if (!stack.isItemEnabled(player.level().enabledFeatures())) return false;
        Inventory inventory = player.getInventory();
        for (int i = 0; i < Inventory.getSelectionSize(); i++) {
            // The search wraps around: with 9 slots and slot 7 selected, the order is 7, 8, 0, 1,
            // …, 6.
            int slot = (inventory.getSelectedSlot() + i) % Inventory.getSelectionSize();
            if (!inventory.getItem(slot).isEmpty()) continue;
            inventory.setItem(slot, stack);
            // Selects the filled slot and tells the client, so its held slot matches.
            // broadcastChanges() then sends the new slot contents.
            inventory.setSelectedSlot(slot);
            player.connection.send(new ClientboundSetHeldSlotPacket(slot));
            player.inventoryMenu.broadcastChanges();
            return true;
        }
        return false;
    }

    @Unique
    private static void setLore(ItemStack stack, List<Component> changed) {
        ItemLore lore = ItemLore.EMPTY.withLineAdded(LORE);
        // At most 8 detail lines. For example, 11 changes give 8 lines plus one CopyRules.more(3)
        // line.
        for (int i = 0; i < Math.min(changed.size(), 8); i++) lore = lore.withLineAdded(changed.get(i));
        if (changed.size() > 8)
            lore = lore.withLineAdded(Lang.lit(CopyRules.more(changed.size() - 8)).withStyle(ChatFormatting.DARK_GRAY));
        stack.set(DataComponents.LORE, lore);
    }

    @Unique
    private static Component line(String name, String value) {
        // The value is shortened by CopyRules.clip before display.
        return Lang.lit(name + " : ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Lang.lit(CopyRules.clip(value)).withStyle(ChatFormatting.WHITE));
    }

    /**
     * The type parameter lets getName accept the typed value. A call with Property<?> binds it by
     * capture.
     */
    @Unique
    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }
}
