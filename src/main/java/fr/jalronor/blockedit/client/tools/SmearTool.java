/*
 * Holds a pending smear offset that the wheel grows by one block per scroll along the looking
 * direction, and shows it as a preview until right click hands it to Operations.smear or left
 * click clears it. While there is no preview, the clicks fall back to setting the cuboid corners,
 * so the same buttons serve both roles.
 */
package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.selection.Selection;

import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Smears the selection along an offset chosen with the wheel in the looking
 * direction; right click applies it, left click cancels it.
 */
public final class SmearTool extends CuboidTool {
	private static final int PREVIEW = 0xFF40FF80;
	/**
	 * ZERO means no pending smear; the offset is reset on deselect, on cancel and after a
	 * successful apply.
	 */
	private BlockPos offset = BlockPos.ZERO;

	@Override
	public String id() {
		return "smear";
	}

	@Override
	public Component name() {
		return Lang.lit("Smear");
	}

	@Override
	public ItemStack icon() {
		return new ItemStack(Items.HONEY_BOTTLE);
	}

	private boolean hasPreview() {
		return Selection.isComplete() && !offset.equals(BlockPos.ZERO);
	}

	@Override
	public void onDeselect() {
		offset = BlockPos.ZERO;
	}

	@Override
	public boolean onLeftClick() {
		if (hasPreview()) {
			offset = BlockPos.ZERO;
			ToolSlot.overlay("§7Smear annulé");
			return true;
		}
		return setPos1();
	}

	@Override
	public boolean onRightClick() {
		if (hasPreview()) {
			// When smear returns false, the offset and its preview stay in place.
			if (Operations.smear(offset)) {
				offset = BlockPos.ZERO;
			}
			return true;
		}
		return setPos2();
	}

	@Override
	public boolean onScroll(double amount) {
		if (!Selection.isComplete()) {
			return false;
		}
		var direction = ToolSlot.lookDirection();
		// Offsets add up across directions: scrolling up twice while looking east, then once while
		// looking up, gives 2 1 0.
		offset = offset.relative(direction, amount > 0 ? 1 : -1);
		ToolSlot.overlay("§aSmear §f" + offset.getX() + " " + offset.getY() + " " + offset.getZ()
				+ " §7(clic D valider, clic G annuler)");
		return true;
	}

	@Override
	public void render() {
		if (!hasPreview()) {
			return;
		}
		var src = Selection.box();
		var dst = src.move(offset.getX(), offset.getY(), offset.getZ());
		Gizmos.cuboid(dst, GizmoStyle.stroke(PREVIEW, 2.5f)).setAlwaysOnTop();
		// The faint box outlines the combined bounds of the source and the destination.
		Gizmos.cuboid(src.minmax(dst), GizmoStyle.stroke(0x8040FF80, 1.0f)).setAlwaysOnTop();
		Gizmos.arrow(src.getCenter(), dst.getCenter(), PREVIEW, 2.0f).setAlwaysOnTop();
	}
}
