// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: block reading as block survival checks need it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
}
