// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason: why an entity is created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, COMMAND, LOAD, SPAWN_ITEM_USE, DIMENSION_TRAVEL, TRIGGERED, EVENT
}
