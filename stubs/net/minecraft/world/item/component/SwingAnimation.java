// Stand-in for Minecraft's net.minecraft.world.item.component.SwingAnimation: how a hand swing is animated.
package net.minecraft.world.item.component;

public record SwingAnimation(int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation(6);
}
