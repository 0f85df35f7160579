// Stand-in for Minecraft's net.minecraft.world.entity.Marker: an invisible point entity carrying a
// free "data" compound.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Marker extends Entity {
    private CompoundTag data = new CompoundTag();

    public Marker(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("data", data.copy());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        data = tag.getCompoundOrEmpty("data").copy();
    }
}
