package fr.jalronor.blockedit.client.tools;

import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.ops.Transform;
import fr.jalronor.blockedit.client.selection.Selection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;

/**
 * Base des outils qui décalent et orientent la sélection : aperçu fantôme réglé à la molette,
 * R/F composant la rotation (ou le miroir), clic droit pour valider en copiant la sélection
 * transformée, clic gauche pour annuler.
 */
public abstract class TransformTool extends CuboidTool {

    private static final int PREVIEW = 0xFF40FF80;
    private static final int PREVIEW_FILL = 0x2040FF80;

    /** Décalage proposé, partant de l'origine de la sélection. */
    protected BlockPos offset = BlockPos.ZERO;
    /** Orientation proposée : rotation quart-de-tour ou miroir, composée via R/F. */
    protected Transform transform = Transform.IDENTITY;

    /** Vrai si la source doit être supprimée lors de la copie. */
    protected abstract boolean removeSource();

    /** Appelé après une copie réussie. */
    protected abstract void afterConfirm();

    /** Vrai si la sélection est complète et qu'un décalage ou une orientation a été proposé. */
    protected boolean hasPreview() {
        return Selection.isComplete() && (!offset.equals(BlockPos.ZERO) || !transform.isIdentity());
    }

    /** Réinitialise l'aperçu (décalage et orientation). */
    protected void reset() {
        offset = BlockPos.ZERO;
        transform = Transform.IDENTITY;
    }

    @Override
    public void onDeselect() {
        reset();
    }

    @Override
    public boolean onLeftClick() {
        if (hasPreview()) {
            reset();
            ToolSlot.overlay("§7Aperçu annulé");
            return true;
        }
        return setPos1();
    }

    @Override
    public boolean onRightClick() {
        if (hasPreview()) {
            if (Operations.copy(offset, transform, removeSource(), 1, Vec3i.ZERO)) {
                afterConfirm();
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
        Direction dir = ToolSlot.lookDirection();
        offset = offset.relative(dir, amount > 0 ? 1 : -1);
        status();
        return true;
    }

    @Override
    public void onRotate() {
        if (!Selection.isComplete()) {
            return;
        }
        transform = transform.rotated();
        status();
    }

    @Override
    public void onFlip() {
        if (!Selection.isComplete()) {
            return;
        }
        transform = transform.flipped(ToolSlot.lookDirection().getAxis());
        status();
    }

    private void status() {
        ToolSlot.overlay("§a" + name().getString() + " §fdécalage " + offset.getX() + " " + offset.getY() + " "
                + offset.getZ() + transform.describe() + " §7(clic D valider, clic G annuler)");
    }

    @Override
    public void render() {
        if (!hasPreview()) {
            return;
        }
        AABB box = previewBox(offset);
        GhostSet ghosts = GhostRenderer.show(
                id(), GhostSet.selectionKey(transform),
                Selection.min().offset(offset),
                () -> GhostSet.fromSelection(transform));
        if (ghosts.tooLarge()) {
            Gizmos.cuboid(box, GizmoStyle.fill(PREVIEW_FILL));
        }
        Gizmos.cuboid(box, GizmoStyle.stroke(PREVIEW, 2.5f)).setAlwaysOnTop();
    }

    /** Boîte de l'aperçu, après transformation de taille (une rotation quart-tour échange les axes). */
    protected AABB previewBox(BlockPos off) {
        BlockPos min = Selection.min().offset(off);
        Vec3i size = transform.size(Selection.size());
        return new AABB(min.getX(), min.getY(), min.getZ(),
                min.getX() + size.getX(), min.getY() + size.getY(), min.getZ() + size.getZ());
    }
}
