/*
 * Client tool that edits the global Symmetry state: right click places the node from the targeted
 * block, flip toggles the mirror for the horizontal axis being looked along, rotate cycles the
 * rotation order, and left click clears the node. Every change except clearing echoes
 * Symmetry.describe in the overlay.
 */
package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;

/** Outil client « Symétrie » : place et oriente le nœud repère. */
public final class SymmetryTool implements BuilderTool {

    @Override
    public String id() {
        return "symmetry";
    }

    @Override
    public Component name() {
        return Lang.lit("Symmetry");
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.AMETHYST_SHARD);
    }

    @Override
    public boolean onRightClick() {
        BlockHitResult hit = ToolSlot.targetHit();
        if (hit == null) {
            // With no targeted block, the click is consumed and nothing changes.
            return true;
        }
        BlockPos pos = hit.getBlockPos();
        // With shift, hit X and Z are rounded to the nearest block boundary and doubled into even
        // values, for example 10.7 → 11 → 22, the edge between blocks 10 and 11; Y stays on the
        // hit block's centre.
        if (Minecraft.getInstance().hasShiftDown()) {
            // Arête partagée des quatre blocs voisins.
            Symmetry.setNode((int) Math.round(hit.getLocation().x) * 2, 2 * pos.getY() + 1,
                    (int) Math.round(hit.getLocation().z) * 2);
        } else {
            // Odd doubled coordinates place the node at the centre of the targeted block.
            Symmetry.setNode(2 * pos.getX() + 1, 2 * pos.getY() + 1, 2 * pos.getZ() + 1);
        }
        status();
        return true;
    }

    @Override
    public boolean onLeftClick() {
        Symmetry.clear();
        ToolSlot.overlay("§7Symétrie désactivée");
        return true;
    }

    @Override
    public void onFlip() {
        // A vertical look toggles nothing, since only horizontal mirrors exist.
        Direction.Axis axis = ToolSlot.lookDirection().getAxis();
        if (axis == Direction.Axis.Y) {
            return;
        }
        if (axis == Direction.Axis.X) {
            Symmetry.toggleMirrorX();
        } else {
            Symmetry.toggleMirrorZ();
        }
        status();
    }

    @Override
    public void onRotate() {
        Symmetry.cycleRotation();
        status();
    }

    private static void status() {
        ToolSlot.overlay("§aSymétrie §f" + Symmetry.describe());
    }
}
