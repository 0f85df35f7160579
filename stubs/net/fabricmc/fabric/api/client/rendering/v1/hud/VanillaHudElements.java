// Stand-in for Fabric API's VanillaHudElements: ids of the vanilla HUD layers, in draw order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    private VanillaHudElements() {
    }

    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");
    public static final Identifier ARMOR_BAR = Identifier.withDefaultNamespace("armor_bar");
    public static final Identifier HEALTH_BAR = Identifier.withDefaultNamespace("health_bar");
    public static final Identifier FOOD_BAR = Identifier.withDefaultNamespace("food_bar");
    public static final Identifier AIR_BAR = Identifier.withDefaultNamespace("air_bar");
    public static final Identifier MOUNT_HEALTH = Identifier.withDefaultNamespace("mount_health");
    public static final Identifier INFO_BAR = Identifier.withDefaultNamespace("info_bar");
    public static final Identifier EXPERIENCE_LEVEL = Identifier.withDefaultNamespace("experience_level");
    public static final Identifier HELD_ITEM_TOOLTIP = Identifier.withDefaultNamespace("held_item_tooltip");
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");

    /**
     * Only ten layers are listed here; Fabric's class also names others, such as the crosshair and
     * the boss bar.
     */
    static final List<Identifier> ORDER = List.of(HOTBAR, ARMOR_BAR, HEALTH_BAR, FOOD_BAR, AIR_BAR, MOUNT_HEALTH,
        INFO_BAR, EXPERIENCE_LEVEL, HELD_ITEM_TOOLTIP, CHAT);
}
