// Stand-in for Minecraft's net.minecraft.world.level.LightLayer: the two light channels.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
