// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnRequest: how loadEntityRecursive creates
// entities (reason, and whether to keep them as they are for a level that is still loading).
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean deferred) {
}
