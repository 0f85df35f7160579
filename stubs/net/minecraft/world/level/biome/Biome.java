// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome with its climate values.
package net.minecraft.world.level.biome;

public final class Biome {
    private final float temperature;
    private final float downfall;

    public Biome(float temperature, float downfall) { this.temperature = temperature; this.downfall = downfall; }

}
