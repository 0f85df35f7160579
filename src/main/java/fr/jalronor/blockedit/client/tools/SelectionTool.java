/*
 * Cuboid selection mode: clicks set the two corners through CuboidTool, and the wheel shifts a
 * complete selection one block along the looking direction.
 */
package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.selection.Selection;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The plain rectangular selection (2 corners). */
public final class SelectionTool extends CuboidTool {

    @Override
    public String id() {
        return "selection";
    }

    @Override
    public Component name() {
        return Lang.lit("Sélection cuboïde");
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.WOODEN_AXE);
    }

    @Override
    public boolean onScroll(double amount) {
        // Translation along the looking direction.
        if (!Selection.isComplete()) {
            return false;
        }
        var look = ToolSlot.lookDirection();
        // Only the sign of amount is used, so each scroll event moves by one block.
        Selection.move(look, amount > 0 ? 1 : -1);
        ToolSlot.overlay("§eDéplacement " + look.getName() + " §f" + Selection.describe());
        return true;
    }
}
