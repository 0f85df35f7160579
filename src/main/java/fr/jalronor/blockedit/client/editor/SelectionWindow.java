/*
 * Draws a scrollable panel with four stacked sections: the active tool's settings, the selection
 * corners with the buttons that edit the selection, details of the last hovered block, and block
 * operations ending in a block-count analysis. Each section helper starts drawing at a running y
 * and returns the y just below its last row, so content() chains them and takes the total height
 * from the final value. The height measured in one frame clamps the scroll offset and sizes the
 * scrollbar in the next frame. The operations section records the screen rows of its source and
 * active blocks, and dropped() uses them to decide which block a dragged state replaces.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.ClientConfig;
import fr.jalronor.blockedit.client.ops.EditorOperations;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.selection.PolySelection;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.client.selection.SelectionOps;
import fr.jalronor.blockedit.client.selection.WorldEditLink;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/** Tool settings, selection tools, target info and block operations, collected into one panel. */
final class SelectionWindow extends EditorWindow {
    /**
     * Upper bound of the thickness number row; the lower bound is 1.
     */
    static final int THICKNESS_MAX = 16;
    /** Wall thickness used when hollowing. */
    static int thickness = 1;

    /**
     * Pixels scrolled from the top of the content; scrolled() changes it in 17-pixel steps, and
     * content() clamps it before drawing.
     */
    private int scroll;
    /**
     * Total content height measured during the previous frame, used before this frame's sections
     * are laid out.
     */
    private int contentHeight;

    /** Screen rows of the block drop targets, refreshed each frame for {@link #dropped}. */
    private int sourceY;
    /**
     * Always 20 pixels below sourceY, because the active row is drawn directly under the source
     * row.
     */
    private int activeY;

    /** The last hovered block, so its info stays shown once the cursor leaves it. */
    private @Nullable BlockPos target;

    SelectionWindow() {
        super("selection", "Sélection", 170, 300, true);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        // The clamp uses last frame's height; with contentHeight 420 and h 300, scroll stays
        // within 0..120, and content that fits keeps it at 0.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - h));

        // When the content overflowed last frame, the sections give up 4 pixels on the right,
        // where the 2-pixel scrollbar is drawn.
        int cw = w - (contentHeight > h ? 4 : 0);
        // Every section starts above the view by the scroll amount, so all sections move together.
        int by = y - scroll;
        by = BrushWindow.header(g, font, "Outil", x, by, cw);
        by = toolSettings(g, font, x, by, cw, mouseX, mouseY);

        by = BrushWindow.header(g, font, "Sélection", x, by + 2, cw);
        by = selection(g, font, x, by, cw, mouseX, mouseY);

        by = BrushWindow.header(g, font, "Infos du bloc", x, by + 2, cw);
        by = targetInfo(g, font, x, by, cw);

        by = BrushWindow.header(g, font, "Opérations", x, by + 2, cw);
        by = operations(g, font, x, by, cw, mouseX, mouseY);

        // Adding scroll back makes the height independent of position; with y 50, scroll 30 and a
        // final by of 400, the height is 380.
        contentHeight = by + scroll - y;

        if (contentHeight > h) {
            // The bar is as tall as the visible fraction of the content, but at least 10 pixels;
            // with h 300 and content 600, it is 150.
            int barH = Math.max(10, h * h / contentHeight);
            // The bar travels over the free track in proportion to scroll; at scroll 150 of 300,
            // it sits 75 pixels down. The max(1, …) keeps the divisor from being zero.
            int barY = y + (h - barH) * scroll / Math.max(1, contentHeight - h);
            g.fill(x + w - 2, barY, x + w, barY + barH, 0xFF4A4E5A);
        }
    }

    /** The settings of the active tool. */
    private int toolSettings(GuiGraphicsExtractor g, Font font, int x, int by, int w, int mouseX, int mouseY) {
        // Each case draws its own rows, and the shared by += 20 after the switch leaves room
        // before the mode line.
        switch (EditorTools.tool) {
            case WAND -> {
                // The left arrow steps wandMatch back one value and the right arrow steps it
                // forward one value.
                cycler(g, font, EditorTools.wandMatch.label, x, by, w, mouseX, mouseY,
                        () -> EditorTools.wandMatch = EditorTools.wandMatch.next(-1),
                        () -> EditorTools.wandMatch = EditorTools.wandMatch.next(1));
                by += 17;
                // Flips between diagonal and face-only neighbours for the wand.
                button(g, font, "◀ " + (EditorTools.wandDiagonal ? "Diagonales" : "Faces") + " ▶", x, by, w, true,
                        mouseX, mouseY, () -> EditorTools.wandDiagonal = !EditorTools.wandDiagonal);
            }
            // The brush radius is limited to 0..16.
            case BRUSH -> number(g, font, "Rayon", EditorTools.brushRadius, 0, 16, x, by, w, mouseX, mouseY, v -> EditorTools.brushRadius = v);
            case LASSO -> g.text(font, "Tracer un contour (clic G)", x, by + 3, 0xFF8A8E98);
            case POLYGON, CONVEX -> {
                g.text(font, font.plainSubstrByWidth("Clic G = 1er coin · clic D = coin suivant", w), x, by + 3, 0xFF8A8E98);
                by += 11;
                // The second hint line shows how many corners PolySelection currently holds.
                g.text(font, font.plainSubstrByWidth(PolySelection.corners().size() + " coin(s) · Retour arrière = retirer", w), x, by + 3, 0xFF8A8E98);
            }
            default -> g.text(font, "Clic-glisser sur les blocs", x, by + 3, 0xFF8A8E98);
        }
        by += 20;

        // REPLACE is drawn in white and the other modes in blue; the line below lists the modifier
        // keys.
        SelectionOps.Mode mode = SelectionOps.currentMode();
        g.text(font, "Mode : " + mode.label, x, by, mode == SelectionOps.Mode.REPLACE ? 0xFFE8E8E8 : 0xFF7FB8FF);
        g.text(font, "Maj + · Ctrl − · Maj+Ctrl ∩", x, by + 11, 0xFF8A8E98);
        // 24 pixels cover the two 11-pixel text lines plus a gap.
        return by + 24;
    }

    /** Corners, size, the selection tools and the WorldEdit link. */
    private int selection(GuiGraphicsExtractor g, Font font, int x, int by, int w, int mouseX, int mouseY) {
        // Half width less a 4-pixel gap, so two buttons fit side by side, the second starting at x
        // + bw + 4.
        int bw = (w - 4) / 2;
        g.text(font, "Pos 1 : " + format(Selection.pos1()), x, by, 0xFFE8E8E8);
        g.text(font, "Pos 2 : " + format(Selection.pos2()), x, by + 11, 0xFFE8E8E8);
        // The size lines and most of the buttons below depend on both corners being set.
        boolean complete = Selection.isComplete();
        if (complete) {
            Vec3i s = Selection.size();
            g.text(font, "Taille : " + s.getX() + " × " + s.getY() + " × " + s.getZ(), x, by + 22, 0xFFE8E8E8);
            // Grouping commas become spaces, so 1,234,567 shows as 1 234 567 in locales that group
            // with commas.
            g.text(font, (Selection.isShaped() ? "Forme libre : " : "Volume : ") + String.format("%,d", Selection.volume()).replace(',', ' '), x, by + 33, 0xFFE8E8E8);
        } else {
            g.text(font, "Aucune sélection complète", x, by + 22, 0xFF8A8E98);
        }
        by += 48;

        // Empties the selection by filling it with air.
        button(g, font, "Vider", x, by, bw, complete, mouseX, mouseY, () -> Operations.fill(Blocks.AIR.defaultBlockState()));
        // Enabled as soon as either corner is set, even when the selection is incomplete.
        button(g, font, "Désélectionner", x + bw + 4, by, bw, Selection.pos1() != null || Selection.pos2() != null, mouseX, mouseY, Selection::clear);

        by += 22;
        by = number(g, font, "+ / - N blocs", SelectionOps.amount, 1, 32, x, by, w, mouseX, mouseY, v -> SelectionOps.amount = v);
        // Grows or shrinks by the 1..32 amount chosen in the number row above.
        button(g, font, "Agrandir", x, by, bw, complete, mouseX, mouseY, () -> SelectionOps.expand(SelectionOps.amount));
        button(g, font, "Réduire", x + bw + 4, by, bw, complete, mouseX, mouseY, () -> SelectionOps.shrink(SelectionOps.amount));
        by += 17;
        button(g, font, "Lisser", x, by, bw, complete, mouseX, mouseY, SelectionOps::smooth);
        button(g, font, "Inverser", x + bw + 4, by, bw, complete, mouseX, mouseY, SelectionOps::invert);
        by += 17;
        button(g, font, "Non-air uniquement", x, by, w, complete, mouseX, mouseY, SelectionOps::nonAir);
        by += 17;
        // Flips the WorldEdit link flag, then calls ClientConfig.save().
        button(g, font, "Synchro WorldEdit : " + (WorldEditLink.enabled ? "oui" : "non"), x, by, w, true, mouseX, mouseY, () -> {
            WorldEditLink.enabled = !WorldEditLink.enabled;
            ClientConfig.save();
        });
        return by + 17;
    }

    /** The block operations: the source and active rows, the operation buttons and the block analysis. */
    private int operations(GuiGraphicsExtractor g, Font font, int x, int by, int w, int mouseX, int mouseY) {
        // Every operation button needs a complete selection.
        boolean on = Selection.isComplete();
        int bw = (w - 4) / 2;
        int x2 = x + bw + 4;

        // Source and active rows; a block can be dropped onto either.
        sourceY = by;
        // dropped() checks 19-pixel bands starting at these two rows.
        activeY = by + 20;
        // The rows get w - 40, so the 36-pixel button on the right fits with a 4-pixel gap.
        blockRow(g, font, "Source", EditorBlocks.source(), x, by, w - 40);
        // Copies the active block into the source slot.
        button(g, font, "Actif", x + w - 36, by + 2, 36, true, mouseX, mouseY,
                () -> EditorBlocks.setSource(EditorBlocks.active()));
        blockRow(g, font, "Actif", EditorBlocks.active(), x, by + 20, w - 40);
        // Swaps the two slots; the source is read into a local first, because setSource overwrites
        // it.
        button(g, font, "⇅", x + w - 36, by + 22, 36, true, mouseX, mouseY, () -> {
            BlockState source = EditorBlocks.source();
            EditorBlocks.setSource(EditorBlocks.active());
            EditorBlocks.setActive(source);
        });
        by += 44;

        button(g, font, "Remplir", x, by, bw, on, mouseX, mouseY, () -> Operations.fill(EditorBlocks.active()));
        button(g, font, "Plus proche", x2, by, bw, on, mouseX, mouseY, EditorOperations::fillNearest);
        by += 17;
        // Both operations take the source block first and the active block second.
        button(g, font, "Remplacer", x, by, bw, on, mouseX, mouseY, () -> EditorOperations.replace(EditorBlocks.source(), EditorBlocks.active()));
        button(g, font, "Changer matériau", x2, by, bw, on, mouseX, mouseY, () -> EditorOperations.changeMaterial(EditorBlocks.source(), EditorBlocks.active()));
        by += 17;
        button(g, font, "Vider fluides", x, by, bw, on, mouseX, mouseY, EditorOperations::drain);
        button(g, font, "Immerger", x2, by, bw, on, mouseX, mouseY, EditorOperations::waterlog);
        by += 17;
        // Hollowing reads the thickness set by the number row below it.
        button(g, font, "Évider", x, by, bw, on, mouseX, mouseY, () -> EditorOperations.hollow(thickness));
        button(g, font, "Combler", x2, by, bw, on, mouseX, mouseY, EditorOperations::fillGaps);
        by += 17;
        by = number(g, font, "Épaisseur", thickness, 1, THICKNESS_MAX, x, by, w, mouseX, mouseY, v -> thickness = v);
        button(g, font, "Mises à jour", x, by, bw, on, mouseX, mouseY, EditorOperations::triggerUpdates);
        button(g, font, "Analyser", x2, by, bw, on, mouseX, mouseY, EditorOperations::analyze);
        by += 20;

        // The analysis is drawn last, so its bottom edge is this section's bottom edge.
        return analysis(g, font, x, by, w, mouseX, mouseY);
    }

    /** One source/active row: icon, label and block name. */
    private static void blockRow(GuiGraphicsExtractor g, Font font, String label, BlockState state, int x, int y, int w) {
        // The icon can be empty; the 18-pixel dark box is drawn either way.
        ItemStack icon = EditorBlocks.icon(state);
        g.fill(x, y, x + 18, y + 18, 0xFF2A2C32);
        if (!icon.isEmpty()) {
            g.item(icon, x + 1, y + 1);
        }
        g.text(font, label, x + 22, y, 0xFF8A8E98);
        // The name is cut to the width left after the icon column.
        g.text(font, font.plainSubstrByWidth(state.getBlock().getName().getString(), w - 22), x + 22, y + 10, 0xFFE8E8E8);
    }

    /** The block count of the selection — total, export buttons and per-block list — or the idle hint. */
    private int analysis(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY) {
        // An empty list shows only the hint, and none of the export, clear or unit rows appear.
        List<EditorOperations.Count> counts = EditorOperations.analysis();
        if (counts.isEmpty()) {
            g.text(font, "Analyser = décompte des blocs", x, y, 0xFF8A8E98);
            return y + 12;
        }
        long total = EditorOperations.analysisTotal();
        // Shows the total block count and the number of distinct block types.
        g.text(font, String.format("%,d", total).replace(',', ' ') + " blocs · " + counts.size() + " types", x, y, 0xFF7FB8FF);

        int bw = (w - 4) / 2;
        button(g, font, "Exporter .txt", x, y + 12, bw, true, mouseX, mouseY, () -> export(false));
        button(g, font, "Exporter .csv", x + bw + 4, y + 12, bw, true, mouseX, mouseY, () -> export(true));
        button(g, font, "Vider l'analyse", x, y + 12 + 17, w, true, mouseX, mouseY, EditorOperations::clearAnalysis);
        // The unit row returns the y below itself, plus a 2-pixel gap before the block rows.
        int ry = list(g, font, "Quantités : ", List.of(EditorOperations.Unit.values()), EditorOperations.analysisUnit, u -> u.label,
                x, y + 12 + 34, w, mouseX, mouseY, v -> EditorOperations.analysisUnit = v) + 2;

        for (EditorOperations.Count c : counts) {
            ItemStack icon = EditorBlocks.icon(c.block().defaultBlockState());
            if (!icon.isEmpty()) {
                g.item(icon, x, ry);
            }
            // The right column shows the quantity in the chosen unit, which uses the block's stack
            // size, then the share of the total with one decimal; 250 of 1000 gives 25.0%.
            String right = EditorOperations.quantity(c.count(), EditorOperations.stackSize(c.block()), EditorOperations.analysisUnit)
                    + " · " + String.format("%.1f", 100.0 * c.count() / total) + "%";
            // The right column's width decides how much of the block name fits.
            int rw = font.width(right);
            // The name keeps the width left after the 20-pixel icon column, the right column and a
            // 4-pixel gap.
            g.text(font, font.plainSubstrByWidth(c.block().getName().getString(), w - 22 - rw - 4), x + 20, ry + 5, 0xFFE8E8E8);
            g.text(font, right, x + w - rw, ry + 5, 0xFF8A8E98);
            // Rows are 18 pixels apart to fit the 16-pixel item icons.
            ry += 18;
        }
        return ry;
    }

    /**
     * Shows the file name returned by exportAnalysis in a green overlay; an IOException shows its
     * message in red instead.
     */
    private static void export(boolean csv) {
        try {
            ToolSlot.overlay("§aAnalyse exportée : §f.minecraft/blockedit/analyses/" + EditorOperations.exportAnalysis(csv));
        } catch (IOException e) {
            ToolSlot.overlay("§cExport impossible : " + e.getMessage());
        }
    }

    /** Info on the hovered block; also updates the remembered {@link #target}. */
    private int targetInfo(GuiGraphicsExtractor g, Font font, int x, int ly, int w) {
        // This is null whenever the cursor is not over a block, and in that case the previous
        // target is kept.
        var hit = EditorScreen.hoveredBlock();
        if (hit != null) {
            target = hit.getBlockPos();
        }

        ClientLevel level = Minecraft.getInstance().level;
        // With no loaded level, there is nothing to read from, even if a target is remembered.
        if (target == null || level == null) {
            g.text(font, "Viser un bloc avec la souris", x, ly, 0xFF8A8E98);
            return ly + 12;
        }

        BlockState state = level.getBlockState(target);
        g.text(font, font.plainSubstrByWidth(state.getBlock().getName().getString(), w), x, ly, 0xFF7FB8FF);
        ly += 10;
        g.text(font, font.plainSubstrByWidth(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), w), x, ly, 0xFF8A8E98);
        ly += 12;
        g.text(font, "Position : " + target.getX() + " " + target.getY() + " " + target.getZ(), x, ly, 0xFFE8E8E8);
        ly += 10;

        // Uses the path of the biome's registry key, or "?" when the biome holder has no key.
        String biome = level.getBiome(target).unwrapKey().map(k -> k.identifier().getPath()).orElse("?");
        g.text(font, font.plainSubstrByWidth("Biome : " + biome, w), x, ly, 0xFFE8E8E8);
        ly += 10;
        // Light is read on the block above the target.
        BlockPos light = target.above();
        g.text(font, "Lumière : bloc " + level.getBrightness(LightLayer.BLOCK, light) + " · ciel " + level.getBrightness(LightLayer.SKY, light), x, ly, 0xFFE8E8E8);
        ly += 12;

        // Draws one line per block-state property, for example facing = north.
        for (Property<?> p : state.getProperties()) {
            g.text(font, font.plainSubstrByWidth(p.getName() + " = " + value(state, p), w), x, ly, 0xFF8A8E98);
            ly += 10;
        }
        return ly;
    }

    /** A property value's name, with the value type captured. */
    private static <T extends Comparable<T>> String value(BlockState state, Property<T> p) {
        // The type parameter ties getValue and getName to the same T; a wildcard Property<?> would
        // not allow this call.
        return p.getName(state.getValue(p));
    }

    private static String format(@Nullable BlockPos pos) {
        // An unset corner is shown as a dash.
        return pos == null ? "—" : pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    @Override
    boolean dropped(BlockState state, EditorWindow from, int fromIndex, double mx, double my) {
        // Each band is 19 pixels tall; with sourceY 200, a drop at 200..218 sets the source,
        // 220..238 sets the active block, and 219 matches neither.
        if (my >= sourceY && my < sourceY + 19) {
            EditorBlocks.setSource(state);
        } else if (my >= activeY && my < activeY + 19) {
            EditorBlocks.setActive(state);
        } else {
            // A drop outside both bands returns false and changes nothing.
            return false;
        }
        return true;
    }

    @Override
    boolean scrolled(double amount) {
        // Only the sign of the wheel delta is used, so each event moves 17 pixels; the next
        // content() call clamps the result.
        scroll -= (int) Math.signum(amount) * 17;
        return true;
    }
}
