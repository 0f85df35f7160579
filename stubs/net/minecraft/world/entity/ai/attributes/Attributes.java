// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: the attributes BlockEdit reads.
package net.minecraft.world.entity.ai.attributes;

/**
 * Holds only four attributes, where the game defines many more.
 */
public final class Attributes {
    public static final Attribute BLOCK_INTERACTION_RANGE = new Attribute("block_interaction_range", 4.5);
    public static final Attribute ENTITY_INTERACTION_RANGE = new Attribute("entity_interaction_range", 3.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed", 0.1);
    public static final Attribute MAX_HEALTH = new Attribute("max_health", 20.0);

    private Attributes() {
    }
}
