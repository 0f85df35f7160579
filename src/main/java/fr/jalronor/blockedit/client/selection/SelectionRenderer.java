package fr.jalronor.blockedit.client.selection;

import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.clipboard.Placement;
import fr.jalronor.blockedit.client.display.DisplayOptions;
import fr.jalronor.blockedit.client.draw.MapArtPlacement;
import fr.jalronor.blockedit.client.editor.EditorGizmos;
import fr.jalronor.blockedit.client.editor.EditorTools;
import fr.jalronor.blockedit.client.ghost.GhostRenderer;
import fr.jalronor.blockedit.client.tools.CornerSelectionTool;
import fr.jalronor.blockedit.client.tools.Symmetry;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;

/**
 * Rendu monde de la sélection : cuboïde plein et cadre, coins posés, coins du polycube,
 * puis rendu de l'outil actif, de l'éditeur, de la symétrie, des capacités et des placements.
 */
public final class SelectionRenderer {
    private static final int BOX = 0xFFFFD040;          // cadre de sélection (ambre)
    /**
     * Same colour as BOX at low alpha, for the translucent fill.
     */
    private static final int FILL = 0x18FFD040;
    private static final int BOX_SHAPED = 0x80FFD040;   // cadre forme libre (translucide)
    private static final int POS1 = 0xFFFF40FF;
    private static final int POS2 = 0xFF40E0FF;

    private SelectionRenderer() {
    }

    public static void init() {
        LevelRenderEvents.END_EXTRACTION.register(context -> render());
    }

    private static void render() {
        // Called before anything below draws in this frame.
        GhostRenderer.beginFrame();
        BlockPos p1 = Selection.pos1();
        BlockPos p2 = Selection.pos2();
        boolean shown = DisplayOptions.showSelection;

        if (shown && Selection.isComplete()) {
            // No fill in shape mode: the box is not entirely selected.
            if (!Selection.isShaped()) {
                Gizmos.cuboid(Selection.box(), GizmoStyle.fill(FILL));
            }
            // En forme libre : cadre englobant fin et translucide, sans remplissage.
            Gizmos.cuboid(Selection.box(), GizmoStyle.stroke(
                    Selection.isShaped() ? BOX_SHAPED : BOX, Selection.isShaped() ? 1.0F : 2.5F))
                    .setAlwaysOnTop();
        }
        // Coins du polycube, avec le coin survolé mis en évidence.
        boolean corners = shown && !PolySelection.corners().isEmpty();
        // When the polycube has corners, they replace the two pos1/pos2 markers.
        if (corners) {
            PolySelection.render(hoveredCorner());
        }
        // Coins posés seuls (hors polycube) : deux cadres colorés.
        if (shown && !corners && p1 != null) {
            Gizmos.cuboid(p1, 0.02f, GizmoStyle.stroke(POS1, 3.0f)).setAlwaysOnTop();
        }
        if (shown && !corners && p2 != null) {
            Gizmos.cuboid(p2, 0.02f, GizmoStyle.stroke(POS2, 3.0f)).setAlwaysOnTop();
        }

        // Tools, editor, symmetry and placements draw even when showSelection is off.
        if (ToolSlot.isSelected()) {
            ToolSlot.current().render();
        }

        EditorTools.renderWorld();
        EditorGizmos.renderWorld();

        Symmetry.render();
        Capabilities.render();
        Placement.render();
        MapArtPlacement.render();
    }

    /** Index du coin du polycube survolé, -1 sinon. */
    private static int hoveredCorner() {
        // The corner tool's hovered anchor wins over the block being aimed at.
        if (EditorTools.cornerTool()) {
            int i = EditorTools.hovered(PolySelection.corners());
            if (i >= 0) {
                return i; // outil COINS : cube d'ancrage survolé
            }
        }
        if (ToolSlot.isSelected() && ToolSlot.current() instanceof CornerSelectionTool) {
            BlockPos t = ToolSlot.target();
            // −1 when nothing is aimed at or the aimed block is not a corner.
            return t == null ? -1 : PolySelection.indexOf(t); // outil de sélection par coins : bloc visé
        }
        return -1;
    }
}
