// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties: nutrition of an edible item.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
