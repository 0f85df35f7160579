/*
 * Lets the player set two cuboid corners with clicks, then choose by scrolling how many repeats of
 * the selection to lay end to end along a camera-derived direction, previewing them before
 * committing. Scrolling reads lookDirection, resets the pending count when that direction changes,
 * and adds or removes one copy; a negative count means the opposite way. render and onRightClick
 * both derive the signed direction from count and direction, and stack turns it into an offset one
 * selection size long for Operations.copy. A left click or deselecting the tool discards the
 * pending count.
 */
package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.ops.Transform;
import fr.jalronor.blockedit.client.selection.Selection;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Répète la sélection à la suite le long d'une direction (camera-locked, crans de 45°). */
public final class StackTool extends CuboidTool {

    /**
     * Outline colour of previewed copies; PREVIEW_FILL keeps the same RGB with a low alpha byte,
     * so the solid box for oversized copies stays see-through.
     */
    private static final int PREVIEW = 0xFF40FF80;
    private static final int PREVIEW_FILL = 0x2040FF80;

    /**
     * Signed number of pending copies: the sign picks direction or its opposite, and zero means
     * nothing is pending, so clicks fall back to setting corners and render draws nothing.
     */
    private int count;
    private Vec3i direction = Direction.NORTH.getUnitVec3i();

    @Override
    public String id() {
        return "stack";
    }

    @Override
    public Component name() {
        return Lang.lit("Stack");
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.LADDER);
    }

    @Override
    public void onDeselect() {
        count = 0;
    }

    @Override
    public boolean onLeftClick() {
        // While a stack is pending, left click cancels it rather than moving the first corner.
        if (count != 0) {
            count = 0;
            ToolSlot.overlay("§7Stack annulé");
            return true;
        }
        return setPos1();
    }

    @Override
    public boolean onRightClick() {
        if (count != 0 && Selection.isComplete()) {
            // The count is kept when stack reports failure, so the same stack can be retried; the
            // click is consumed either way.
            if (stack(count < 0 ? negate(direction) : direction, Math.abs(count))) {
                count = 0;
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
        Vec3i dir = lookDirection();
        // Example: 3 copies pending northward, then turning east and scrolling up gives 1 copy
        // east, not 4.
        if (!dir.equals(direction)) {
            direction = dir;
            count = 0;  // une nouvelle direction repart de zéro
        }
        // Each scroll event is one notch regardless of its magnitude; scrolling down from 1 passes
        // through 0 to -1, which previews one copy on the opposite side.
        count += amount > 0 ? 1 : -1;
        Vec3i shown = count < 0 ? negate(direction) : direction;
        ToolSlot.overlay("§aStack §f" + Math.abs(count) + " copie(s) vers "
                + describe(shown) + " §7(clic D valider, clic G annuler)");
        return true;
    }

    /** Direction horizontale des 8 vents les plus proches de la vue, direction verticale au-delà de 67,5°. */
    public static Vec3i lookDirection() {
        Vec3 v = Minecraft.getInstance().player.getViewVector(1f);
        // The clamp keeps asin from returning NaN when rounding pushes v.y slightly past ±1.
        // Tilting more than 22.5° adds a vertical step, so looking east 40° upward yields (1, 1,
        // 0).
        double pitch = Math.toDegrees(Math.asin(Math.clamp(v.y, -1, 1)));
        int y = pitch > 22.5 ? 1 : pitch < -22.5 ? -1 : 0;
        if (Math.abs(pitch) > 67.5) {
            return new Vec3i(0, y, 0);  // vue quasi verticale : on empile verticalement
        }
        // The yaw is snapped to the nearest multiple of 45°, and rounding cos and sin gives -1, 0
        // or 1: a yaw of 30° snaps to 45°, cos and sin ≈ 0.707 round to 1, giving x = 1 and z = 1.
        double angle = Math.toRadians(
                Math.round(Math.toDegrees(Math.atan2(v.z, v.x)) / 45.0) * 45);
        return new Vec3i((int) Math.round(Math.cos(angle)), y, (int) Math.round(Math.sin(angle)));
    }

    /** Description lisible d'une direction pour l'overlay (custom : pas Direction.getName). */
    public static String describe(Vec3i d) {
        // Negative Z is named north and positive X east; a dash joins the two for diagonals, so
        // (1, -1, -1) reads "nord-est (45° bas)".
        String h = (d.getZ() < 0 ? "nord" : d.getZ() > 0 ? "sud" : "")
                + (d.getZ() != 0 && d.getX() != 0 ? "-" : "")
                + (d.getX() > 0 ? "est" : d.getX() < 0 ? "ouest" : "");
        String v = d.getY() > 0 ? "haut" : d.getY() < 0 ? "bas" : "";
        return h.isEmpty() ? v : v.isEmpty() ? h : h + " (45° " + v + ")";
    }

    /** N copies de la sélection, chacune décalée d'une taille de sélection. */
    public static boolean stack(Vec3i dir, int copies) {
        // Without a selection there is no size: copy's own check then reports it.
        BlockPos first = Selection.isComplete() ? step(dir) : BlockPos.ZERO;
        // The result is passed back so onRightClick only clears the pending count on success.
        return Operations.copy(first, Transform.IDENTITY, false, copies, first);
    }

    /**
     * The component-wise product makes copies touch without overlapping: a 5×3×4 selection with
     * direction (1, 1, 0) steps by (5, 3, 0), a diagonal staircase.
     */
    private static BlockPos step(Vec3i dir) {
        Vec3i size = Selection.size();
        return new BlockPos(dir.getX() * size.getX(), dir.getY() * size.getY(),
                dir.getZ() * size.getZ());
    }

    private static Vec3i negate(Vec3i v) {
        return new Vec3i(-v.getX(), -v.getY(), -v.getZ());
    }

    @Override
    public void render() {
        if (count == 0 || !Selection.isComplete()) {
            return;
        }
        // Copy i lies i steps away, both as a box and as the min corner where its ghost blocks are
        // anchored.
        BlockPos step = step(count < 0 ? negate(direction) : direction);
        AABB base = Selection.box();
        long key = GhostSet.selectionKey(Transform.IDENTITY);
        for (int i = 1; i <= Math.abs(count); i++) {
            AABB box = base.move(step.getX() * i, step.getY() * i, step.getZ() * i);
            BlockPos at = Selection.min().offset(step.getX() * i, step.getY() * i, step.getZ() * i);
            // Copies trop volumineuses : pas de fantômes, seulement une boîte pleine.
            GhostSet ghosts = GhostRenderer.show("stack", key, at,
                    () -> GhostSet.fromSelection(Transform.IDENTITY));
            // Ghosts are withdrawn when the set alone is too large or when i copies together would
            // exceed maxBlocks; the long cast keeps the product from overflowing. If a copy held
            // 4000 blocks and the limit were 10000, copies 1 and 2 would show ghosts and later
            // ones only filled boxes.
            if (ghosts.tooLarge() || (long) ghosts.size() * i > GhostSet.maxBlocks()) {
                GhostRenderer.retractLast();
                Gizmos.cuboid(box, GizmoStyle.fill(PREVIEW_FILL));
            }
            // The outline is drawn for every copy, ghosts or not.
            Gizmos.cuboid(box, GizmoStyle.stroke(PREVIEW, 2f)).setAlwaysOnTop();
        }
    }
}
