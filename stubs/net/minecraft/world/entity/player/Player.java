// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: inventory, abilities, food, game
// mode, reach, flight, menus and messages. PlayerMixin targets blockInteractionRange()D, tick()V (its
// first PUTFIELD noPhysics) and isInvulnerableTo; PlayerFlightMixin targets travel(Vec3).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private GameType gameType = GameType.SURVIVAL;
    private int containerCounter;
    /** Chat (false) and overlay (true) lines sent to this player and not yet taken (the last 500). */
    private final List<Message> messages = new ArrayList<>();

    public record Message(boolean overlay, Component text) {
    }

    protected Player(Level level, UUID uuid, String name) {
        super(EntityTypes.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
        inventoryMenu = new InventoryMenu(inventory);
        containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        noPhysics = isSpectator();
        if (isSpectator()) setOnGround(false);
        super.tick();
        if (!level().isClientSide()) foodData.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    /** Flying keeps its own vertical motion (damped) instead of falling. */
    @Override
    public void travel(Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            double y = getDeltaMovement().y;
            super.travel(input);
            Vec3 m = getDeltaMovement();
            setDeltaMovement(m.x, y * 0.6, m.z);
            // The game's flying branch also resets the fall distance each tick; this stub does
            // not, so a long flight can still count as a fall.
            setOnGround(false);
        } else {
            super.travel(input);
        }
    }

    @Override
    protected float getSpeed() {
        if (abilities.flying) return abilities.getFlyingSpeed() * (isSprinting() ? 2 : 1);
        return super.getSpeed();
    }

    @Override
    public boolean isNoGravity() {
        return abilities.flying || super.isNoGravity();
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + (isCreative() ? 0.5 : 0);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + (isCreative() ? 2.0 : 0);
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        if (super.isInvulnerableTo(level, source)) return true;
        // The game also makes a player immune to drowning, fall, fire and freeze damage while the
        // matching game rule is off; this stub has no such check.
        return abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** As the game's: food is spent on the server, and not by an invulnerable (creative) player. */
    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(amount);
    }

    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        causeFoodExhaustion(isSprinting() ? 0.2f : 0.05f);
    }

    /** A move the player made (on the server, from the client's): sprinting on the ground costs 0.1 a metre. */
    public void checkMovementStatistics(double dx, double dy, double dz) {
        // Only sprinting on the ground costs food here; the game also charges swimming and moving
        // in or under water, and records movement statistics.
        if (onGround() && isSprinting()) causeFoodExhaustion(0.1f * (float) Math.sqrt(dx * dx + dz * dz));
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    // ----- game mode -----

    public GameType gameMode() {
        return gameType;
    }

    /** Sets the mode and the abilities that come with it (creative flies and builds instantly). */
    public void setGameType(GameType type) {
        gameType = type;
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.mayBuild = !type.isBlockPlacingRestricted();
        if (type == GameType.SPECTATOR) abilities.flying = true;
        else if (!abilities.mayfly) abilities.flying = false;
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean canUseGameMasterBlocks() {
        // The game also requires permission level 2; here being allowed to build instantly is
        // enough.
        return abilities.instabuild;
    }

    // ----- menus -----

    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ----- messages -----

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public void sendOverlayMessage(Component message) {
        displayClientMessage(message, true);
    }

    /** Records the line; subclasses may also deliver it elsewhere (e.g. server to client). */
    public void displayClientMessage(Component message, boolean overlay) {
        synchronized (messages) {
            messages.add(new Message(overlay, message));
            if (messages.size() > 500) messages.removeFirst();
        }
    }

    /** The lines received since the last call, oldest first. */
    public List<Message> takeMessages() {
        synchronized (messages) {
            List<Message> out = List.copyOf(messages);
            messages.clear();
            return out;
        }
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }
}
