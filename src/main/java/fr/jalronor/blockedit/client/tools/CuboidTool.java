package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.client.selection.Selection;

import net.minecraft.core.BlockPos;

/** Base for the modes that build a cuboid from two corners. */
public abstract class CuboidTool implements BuilderTool {
    /** Sets the first corner. */
    protected boolean setPos1() {
        var target = ToolSlot.target();
        if (target != null) {
            Selection.setPos1(target);
            ToolSlot.overlay("§dpos1 §f" + Selection.describe());
        }
        // Returns true even with no target, so the click is always consumed.
        return true;
    }

    /** Sets the second corner, only if it changes something. */
    protected boolean setPos2() {
        var target = ToolSlot.target();
        // Clicking the current pos2 again leaves the selection and the overlay untouched.
        if (target != null && !target.equals(Selection.pos2())) {
            Selection.setPos2(target);
            ToolSlot.overlay("§bpos2 §f" + Selection.describe());
        }
        return true;
    }

    @Override
    public boolean onLeftClick() {
        return setPos1();
    }

    @Override
    public boolean onRightClick() {
        return setPos2();
    }
}
