// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes: the entity types BlockEdit uses.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Only six entity types are registered here, while the game registers every entity type it has.
 */
public final class EntityTypes {
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY =
            register("block_display", Display.BlockDisplay::new, 0, 0, 0, true);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY =
            register("item_display", Display.ItemDisplay::new, 0, 0, 0, true);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY =
            register("text_display", Display.TextDisplay::new, 0, 0, 0, true);
    public static final EntityType<Marker> MARKER = register("marker", Marker::new, 0, 0, 0, true);
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", ItemFrame::new, 0.5f, 0.5f, 0, true);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6f, 1.8f, 1.62f, false);

    private EntityTypes() {
    }

    /** Makes sure the types are registered. */
    static void bootstrap() {
    }

    private static <T extends Entity> EntityType<T> register(String id, BiFunction<EntityType<T>, Level, T> factory,
            float width, float height, float eyeHeight, boolean serialize) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(id),
                new EntityType<>(factory, width, height, eyeHeight, serialize));
    }
}
