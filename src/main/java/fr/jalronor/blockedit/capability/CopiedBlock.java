package fr.jalronor.blockedit.capability;

import fr.jalronor.blockedit.mixin.StandingAndWallBlockItemAccessor;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * État d'un bloc lu dans les propriétés copiées d'un stack d'item.
 */
public final class CopiedBlock {

	private CopiedBlock() {
	}

	/** State à poser, ou null si l'item n'est pas un bloc ou ne porte pas d'état copié.
	 *  Pour un item à variante murale, le bloc mural est choisi s'il est le seul à porter
	 *  toutes les propriétés copiées. */
	public static @Nullable BlockState of(ItemStack stack) {
		BlockItemStateProperties copied = stack.get(DataComponents.BLOCK_STATE);
		// Null when there is nothing to reproduce: no copied properties, or an item that is not a
		// block.
		if (copied == null || copied.isEmpty() || !(stack.getItem() instanceof BlockItem item)) {
			return null;
		}
		Block block = item.getBlock();
		// The wall variant is used only if the standing block lacks a copied property and the wall
		// block has them all. For example, a facing copied from a wall torch selects the wall
		// torch.
		if (item instanceof StandingAndWallBlockItemAccessor wall
				&& !hasAll(block, copied) && hasAll(wall.blockedit$wallBlock(), copied)) {
			block = wall.blockedit$wallBlock();
		}
		return copied.apply(block.defaultBlockState());
	}

	private static boolean hasAll(Block block, BlockItemStateProperties copied) {
		for (String name : copied.properties().keySet()) {
			// Only property names are checked here; copied.apply sets their values.
			if (block.getStateDefinition().getProperty(name) == null) return false;
		}
		return true;
	}
}
