package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.selection.Selection;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Moves the cuboid and what is in it, removing the source; the selection
 * follows the moved content.
 */
public final class MoveTool extends TransformTool {
    @Override
    public String id() {
        return "move";
    }

    @Override
    public Component name() {
        return Lang.lit("Move");
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.PISTON);
    }

    @Override
    protected boolean removeSource() {
        return true;
    }

    @Override
    protected void afterConfirm() {
        // This uses offset and transform, so it must run before reset().
        Selection.transform(Selection.min().offset(offset), transform);
        reset();
    }
}
