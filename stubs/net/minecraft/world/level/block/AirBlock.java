// Stand-in for Minecraft's net.minecraft.world.level.block.AirBlock: air (isAir, replaceable, no collision).
package net.minecraft.world.level.block;

public class AirBlock extends Block {
    public AirBlock(Properties p) { super(p); }
}
