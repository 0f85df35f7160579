// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: an entity kind (factory, size),
// registered in BuiltInRegistries.ENTITY_TYPE; loadEntityRecursive rebuilds an entity from its NBT.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final boolean serialize;

    EntityType(BiFunction<EntityType<T>, Level, T> factory, float width, float height, float eyeHeight,
            boolean serialize) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.serialize = serialize;
    }

    /** A new entity of this type, not yet added to the level; null for types that cannot be made so (players). */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.apply(this, level);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float eyeHeight() {
        return eyeHeight;
    }

    public boolean canSerialize() {
        return serialize;
    }

    public Component getDescription() {
        Identifier id = getKey(this);
        return Component.literal(id == null ? "entity" : id.getPath());
    }

    public static Identifier getKey(EntityType<?> type) {
        EntityTypes.bootstrap();
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        EntityTypes.bootstrap();
        Identifier key = Identifier.tryParse(id);
        return key == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(key);
    }

    /** Creates the entity named by the tag's "id" and loads the tag into it; null if the id is unknown. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnRequest request,
            EntityProcessor processor) {
        Entity entity = byString(tag.getStringOr("id", "")).map(t -> t.create(level, request.reason())).orElse(null);
        if (entity == null) return null;
        entity.loadFromTag(tag);
        return processor.process(entity);
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity_type" : id.toString();
    }
}
