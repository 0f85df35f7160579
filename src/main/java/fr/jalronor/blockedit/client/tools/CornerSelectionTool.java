/*
 * Edits a corner-based selection held in PolySelection's shared static state, in the polygon or
 * convex kind chosen by the two factories. Left click first tries to grab an axis arrow of the
 * selected corner; otherwise it selects a corner, releases the selected one, or starts a new set.
 * Right click places a grabbed corner or appends a new one. Each frame, render draws three axis
 * arrows on the selected corner and, while an arrow is held, moves the corner through drag, so a
 * drag only progresses while render runs.
 */
package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.selection.PolySelection;
import fr.jalronor.blockedit.client.selection.Selection;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shared logic for the polygonal and convex selection modes. */
public final class CornerSelectionTool implements BuilderTool {
	/**
	 * ARGB colors indexed by Direction.Axis ordinal, so the X, Y and Z arrows use the first,
	 * second and third entries.
	 */
	private static final int[] AXIS_COLORS = {0xFFFF4040, 0xFF40E040, 0xFF4080FF};
	/**
	 * ACTIVE marks the arrow being dragged and takes precedence over HOVER, which marks the arrow
	 * under the cursor.
	 */
	private static final int HOVER = 0xFFFFFFFF;
	private static final int ACTIVE = 0xFFFFA020;

	private final PolySelection.Kind kind;

	/** Corner translation via its axis arrows. */
	private Direction.Axis hovered;
	/**
	 * Drag state: dragging is the held axis, or null when idle; dragOrigin is the corner center at
	 * grab time, dragStart is the ray's axis parameter at that moment, and dragApplied counts the
	 * whole steps already applied to the corner.
	 */
	private Direction.Axis dragging;
	private Vec3 dragOrigin = Vec3.ZERO;
	private double dragStart;
	private int dragApplied;

	private CornerSelectionTool(PolySelection.Kind kind) {
		this.kind = kind;
	}

	public static CornerSelectionTool polygon() {
		return new CornerSelectionTool(PolySelection.Kind.POLYGON);
	}

	public static CornerSelectionTool convex() {
		return new CornerSelectionTool(PolySelection.Kind.CONVEX);
	}

	@Override
	public String id() {
		return kind == PolySelection.Kind.POLYGON ? "polygon" : "convex";
	}

	@Override
	public Component name() {
		return Lang.lit(kind == PolySelection.Kind.POLYGON ? "Sélection polygonale" : "Sélection convexe");
	}

	@Override
	public ItemStack icon() {
		var item = kind == PolySelection.Kind.POLYGON ? Items.GOLDEN_AXE : Items.DIAMOND_AXE;
		return new ItemStack(item);
	}

	@Override
	public boolean onLeftClick() {
		// An arrow hit takes priority over the corner logic below, and arrows exist only while a
		// corner is selected.
		var grabbedPos = PolySelection.selectedCorner();
		var axis = grabbedPos == null ? null : pick(grabbedPos);
		if (axis != null) {
			dragging = axis;
			dragOrigin = Vec3.atCenterOf(grabbedPos);
			// dragStart is NaN if the camera looks along the axis; drag then moves nothing until
			// the key is released.
			dragStart = axisParam(dragOrigin, axis, eye(), look());
			dragApplied = 0;
			return true;
		}

		// Left click: grab the targeted corner, or release the selected one,
		// or start a new set.
		var target = ToolSlot.target();
		// A missing target and a block that is not a corner both give a negative index and take
		// the same path.
		int index = target == null ? -1 : PolySelection.indexOf(target);
		if (index >= 0) {
			PolySelection.grabbed = index;
			ToolSlot.overlay("§6Coin choisi · flèches = glisser · clic D = le poser · molette = déplacer");
		} else if (grabbedPos != null) {
			PolySelection.grabbed = -1;
			ToolSlot.overlay("§7Coin relâché");
		} else if (target != null) {
			PolySelection.first(kind, target);
			ToolSlot.overlay("§61er coin · " + PolySelection.describe());
		}
		return true;
	}

	@Override
	public boolean onRightClick() {
		var target = ToolSlot.target();
		// With a corner grabbed, right click only moves it; grabbed stays set if there is no
		// target or moveCorner refuses, so the player can retry.
		if (PolySelection.grabbed >= 0) {
			if (target != null && PolySelection.moveCorner(PolySelection.grabbed, target)) {
				PolySelection.grabbed = -1;
				ToolSlot.overlay("§6Coin déplacé · " + PolySelection.describe());
			}
		} else if (target != null && !PolySelection.corners().contains(target)) {
			PolySelection.add(kind, target);
			ToolSlot.overlay("§6Coin ajouté · " + PolySelection.describe());
		}
		return true;
	}

	@Override
	public void onDeselect() {
		// Clearing the grab and the drag keeps a half-finished edit from carrying over to the next
		// time the slot is selected.
		PolySelection.grabbed = -1;
		dragging = null;
	}

	@Override
	public boolean onScroll(double amount) {
		var look = ToolSlot.lookDirection();
		// Only the sign of amount matters, so each scroll event moves by exactly one block.
		int delta = amount > 0 ? 1 : -1;
		if (PolySelection.selectedCorner() != null) {
			// A corner is grabbed: the wheel translates it along the look direction.
			PolySelection.moveSelected(
					look.getStepX() * delta, look.getStepY() * delta, look.getStepZ() * delta);
			ToolSlot.overlay("§6Coin déplacé · " + PolySelection.describe());
			return true;
		}
		if (Selection.isComplete()) {
			// Nothing grabbed: translates the whole selection along the look direction.
			Selection.move(look, delta);
			ToolSlot.overlay("§eDéplacement " + look.getName() + " §f" + Selection.describe());
			return true;
		}
		return false;
	}

	@Override
	public void render() {
		// With no selected corner, the drag and hover state is dropped so a stale axis is not
		// reused later.
		var corner = PolySelection.selectedCorner();
		if (corner == null) {
			dragging = null;
			hovered = null;
			return;
		}
		if (dragging != null) {
			drag(corner);
		}
		corner = PolySelection.selectedCorner(); // may have changed while dragging
		if (corner == null) {
			return;
		}
		// Hover is tested only when not dragging, so during a drag only the ACTIVE arrow is
		// highlighted.
		hovered = dragging == null ? pick(corner) : null;
		var c = Vec3.atCenterOf(corner);
		// Arrows grow with distance so they stay usable from afar: at 20 blocks k is 1.0 and each
		// arrow runs from 0.5 to 3.5 blocks from the center; closer than 8 blocks, k stays at its
		// 0.4 floor.
		double k = scale(c);
		for (var axis : Direction.Axis.values()) {
			int color = axis == dragging ? ACTIVE : axis == hovered ? HOVER : AXIS_COLORS[axis.ordinal()];
			var n = normal(axis);
			Gizmos.arrow(c.add(n.scale(0.5)), c.add(n.scale(1.5 + 2.0 * k)), color, 4.0f)
					.setAlwaysOnTop();
		}
	}

	/** Moves the corner one block per step along the grabbed arrow while attack is held. */
	private void drag(BlockPos corner) {
		// Releasing the attack key ends the drag and reports the final corner position.
		if (!Minecraft.getInstance().options.keyAttack.isDown()) {
			dragging = null; // released
			ToolSlot.overlay("§6Coin déplacé · " + PolySelection.describe());
			return;
		}
		double s = axisParam(dragOrigin, dragging, eye(), look());
		if (Double.isNaN(s) || Double.isNaN(dragStart)) {
			return; // the camera looks along the axis: no picking possible
		}
		// total is the whole number of blocks the ray has moved along the axis since the grab, and
		// steps is the part not yet applied; for example, s - dragStart of 2.6 rounds to 3, and
		// with dragApplied at 1 the corner moves 2 blocks.
		int total = (int) Math.round(s - dragStart);
		int steps = total - dragApplied;
		if (steps == 0) {
			return;
		}
		var n = normal(dragging);
		var target = corner.offset((int) n.x * steps, (int) n.y * steps, (int) n.z * steps);
		// dragApplied advances only when the move is accepted, so a refused move is tried again on
		// the next frame.
		if (PolySelection.moveCorner(PolySelection.grabbed, target)) {
			dragApplied = total;
		}
	}

	/** @return the arrow under the cursor, or null. */
	private static Direction.Axis pick(BlockPos corner) {
		var eye = eye();
		// Each arrow is tested as its box grown by 0.15·k on every side, against a 512-block ray
		// from the eye; when arrows overlap on screen, the hit nearest the eye wins.
		var end = eye.add(look().scale(512));
		var c = Vec3.atCenterOf(corner);
		double k = scale(c);
		double best = Double.MAX_VALUE;
		Direction.Axis found = null;
		for (var axis : Direction.Axis.values()) {
			var n = normal(axis);
			var hit = new AABB(c.add(n.scale(0.5)), c.add(n.scale(1.5 + 2.0 * k)))
					.inflate(0.15 * k)
					.clip(eye, end);
			if (hit.isPresent() && hit.get().distanceTo(eye) < best) {
				best = hit.get().distanceTo(eye);
				found = axis;
			}
		}
		return found;
	}

	private static Vec3 eye() {
		return Minecraft.getInstance().gameRenderer.mainCamera().position();
	}

	private static Vec3 look() {
		var forward = Minecraft.getInstance().gameRenderer.mainCamera().forwardVector();
		// Normalizing keeps the ray a unit vector, which the 1 - b² denominator in axisParam
		// relies on.
		return new Vec3(forward.x(), forward.y(), forward.z()).normalize();
	}

	private static double scale(Vec3 corner) {
		return Math.max(0.4, eye().distanceTo(corner) * 0.05);
	}

	private static Vec3 normal(Direction.Axis axis) {
		// A unit vector on the positive side of the axis, such as (0, 1, 0) for Y.
		var direction = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
		return new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
	}

	/**
	 * Closest point on an axis to a look ray.
	 *
	 * @return the signed parameter along the axis, or NaN if the two lines are parallel.
	 */
	private static double axisParam(Vec3 origin, Direction.Axis axis, Vec3 eye, Vec3 dir) {
		// Closest points between two lines with unit directions a and dir: with b = a·dir, the
		// parameter along the axis is (b·e - d) / (1 - b²); when the look is within about 0.6
		// degrees of the axis, the denominator drops below 1e-4 and NaN is returned.
		var a = normal(axis);
		var w0 = origin.subtract(eye);
		double b = a.dot(dir);
		double d = a.dot(w0);
		double e = dir.dot(w0);
		double den = 1.0 - b * b;
		return den < 1e-4 ? Double.NaN : (b * e - d) / den;
	}
}
