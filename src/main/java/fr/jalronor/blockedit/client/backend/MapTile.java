package fr.jalronor.blockedit.client.backend;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Une carte à poser : position, orientation, rotation et couleurs des pixels. */
public record MapTile(BlockPos pos, Direction facing, int rotation, byte[] colors) {}
