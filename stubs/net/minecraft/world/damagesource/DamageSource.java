// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: one instance of damage, of a
// type that may carry tags (e.g. bypasses_invulnerability).
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Set<TagKey<DamageType>> tags;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Set<TagKey<DamageType>> tags, Entity causingEntity) {
        this.type = type;
        this.tags = Set.copyOf(tags);
        this.causingEntity = causingEntity;
    }

    /** A source whose type is a registered holder: its tags are the holder's. */
    public DamageSource(Holder.Reference<DamageType> type) {
        this(type.value(), type.tags(), null);
    }

    public DamageType type() {
        return type;
    }

    public boolean is(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    public Entity getEntity() {
        return causingEntity;
    }

}
