// Stand-in for Minecraft's net.minecraft.world.level.block.WallHangingSignBlock: a hanging sign fixed on a wall, placed
// like a wall sign (horizontal FACING and WATERLOGGED).
package net.minecraft.world.level.block;

public class WallHangingSignBlock extends WallSignBlock {
    public WallHangingSignBlock(Properties p) {
        super(p);
    }
}
