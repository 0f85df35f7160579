package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.Lang;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Copies the source zone to a new place — the source stays. After each paste
 * the copy can be moved and pasted again.
 */
public final class CloneTool extends TransformTool {
    @Override
    public String id() {
        return "clone";
    }

    @Override
    public Component name() {
        return Lang.lit("Clone");
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.SLIME_BALL);
    }

    /**
     * False keeps the source blocks in place after each paste, unlike MoveTool.
     */
    @Override
    protected boolean removeSource() {
        return false;
    }

    @Override
    protected void afterConfirm() {
        // No reset here, unlike MoveTool, so the same copy stays ready to be moved and pasted
        // again.
        ToolSlot.overlay("§aCollé §7— continue (molette + clic D) ou clic G pour terminer");
    }
}
