package fr.jalronor.blockedit.mixin;

import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Le bloc mural d'un item posable au sol ou au mur. */
@Mixin(StandingAndWallBlockItem.class)
public interface StandingAndWallBlockItemAccessor {
    /**
     * Reads BlockItem's private wallBlock field. The standing block is the item's getBlock().
     */
    @Accessor("wallBlock")
    Block blockedit$wallBlock();
}
