// Stand-in for Minecraft's net.minecraft.world.item.component.Consumable: marks an item as eaten/drunk.
package net.minecraft.world.item.component;

public record Consumable(float consumeSeconds) {
}
