// Stand-in for Minecraft's net.minecraft.world.entity.EntityProcessor: a hook applied to each loaded entity.
package net.minecraft.world.entity;

@FunctionalInterface
public interface EntityProcessor {
    EntityProcessor NOP = entity -> entity;

    /** The entity to keep (possibly the same one), or null to drop it. */
    Entity process(Entity entity);
}
