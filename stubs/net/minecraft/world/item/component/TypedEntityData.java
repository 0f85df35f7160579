// Stand-in for Minecraft's net.minecraft.world.item.component.TypedEntityData: entity or block entity
// NBT carried by an item, with the type it belongs to.
package net.minecraft.world.item.component;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

import org.slf4j.LoggerFactory;

public final class TypedEntityData<IdType> {
    private final IdType type;
    private final CompoundTag tag;

    private TypedEntityData(IdType type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    public static <IdType> TypedEntityData<IdType> of(IdType type, CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        return new TypedEntityData<>(type, copy);
    }

    public IdType type() {
        return type;
    }

    public CompoundTag copyTagWithoutId() {
        return tag.copy();
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    /** Loads the data into the block entity, on top of what it holds. */
    public void loadInto(BlockEntity blockEntity, HolderLookup.Provider registries) {
        CompoundTag merged = blockEntity.saveWithoutMetadata(registries);
        merged.merge(tag);
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
                blockEntity.problemPath(), LoggerFactory.getLogger("TypedEntityData"))) {
            blockEntity.loadWithComponents(TagValueInput.create(reporter, registries, merged));
        }
    }

    /** Loads the data into the entity, keeping its UUID. */
    public void loadInto(Entity entity) {
        CompoundTag merged = entity.saveToTag();
        java.util.UUID id = entity.getUUID();
        merged.merge(tag);
        entity.loadFromTag(merged);
        entity.setUUID(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypedEntityData<?> d && d.type.equals(type) && d.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + tag.hashCode();
    }
}
