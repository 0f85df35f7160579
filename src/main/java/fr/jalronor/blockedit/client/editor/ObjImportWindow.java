/*
 * Draws a scrolling form each frame that picks a model file from ObjImport's listing and edits
 * ObjImport's static import settings, then either starts an import that pastes through
 * EditorScreen or saves a blueprint. content draws the controls and registers their click areas.
 * It also records listTop, listBottom and lastMouseY, so that scrolled, which runs between frames,
 * can tell whether the wheel was over the file list or the form. Almost every setting lives in
 * static fields of ObjImport and Brush, so this window keeps only scroll positions, the chosen
 * name and a cached material list. Dropping a non-air block onto the form makes it the import
 * material.
 */
package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.Blaze3D;

import fr.jalronor.blockedit.client.brush.Brush;
import fr.jalronor.blockedit.client.context.BlockColors;
import fr.jalronor.blockedit.client.draw.ObjImport;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/// Settings window for importing 3D model files (.obj, .stl, .glb, .gltf) as blocks.
/// It owns its own scroll and its file list.
final class ObjImportWindow extends ImportWindow {
    /// How many files the list shows before it scrolls.
    private static final int LIST_ROWS = 5;
    /// Height of one row in the file list.
    private static final int LINE = 13;

    /**
     * scroll is the form's pixel offset; contentHeight is the form's full height as measured at
     * the end of the previous frame, used to clamp scroll and to decide whether a scroll bar takes
     * width.
     */
    private int scroll, contentHeight;
    /// Scroll position inside the file list itself.
    private int scrollRow;
    /// The file chosen in the list; imports build whatever this names.
    private String chosen = "";
    private List<Block> materials;

    /// The file-list band, so the wheel scrolls the list rather than the form.
    private int listTop, listBottom, lastMouseY;

    ObjImportWindow() {
        super("obj-import", "Importer un modèle 3D", 190, 440);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        // In palette view the whole area goes to palette, so the form's layout fields keep their
        // values from the last form frame.
        if (paletteView) { palette(g, font, x, y, w, h, mouseX, mouseY); return; }

        // Because contentHeight is from the previous frame, the clamp lags one frame behind layout
        // changes; with contentHeight 500 and h 300, scroll may range 0 to 200, and a form shorter
        // than h pins it to 0.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - h));
        lastMouseY = mouseY;
        int full = w;
        // The form is narrowed by 4 pixels for the scroll bar when it overflows; full keeps the
        // original width for scrollBar.
        w -= contentHeight > h ? 4 : 0;

        List<String> names = ObjImport.list(false);
        // If the chosen name is no longer listed (including the initial ""), the selection falls
        // back to the first file, or "" when there are none; the controls below treat "" as no
        // file.
        if (!names.contains(chosen)) chosen = names.isEmpty() ? "" : names.getFirst();
        // Keeps the last page full: 8 files with 5 rows allow scrollRow 0 to 3; 5 or fewer files
        // force 0.
        scrollRow = Math.clamp(scrollRow, 0, Math.max(0, names.size() - LIST_ROWS));

        // by is the running y in scrolled coordinates; each control helper returns the y below
        // what it drew.
        int by = y - scroll;
        listTop = by;
        // The band always spans LIST_ROWS rows, even with fewer files, so the wheel over empty
        // rows still moves the list rather than the form.
        listBottom = by + LIST_ROWS * LINE;
        if (names.isEmpty()) {
            String hint = ".obj .stl .glb .gltf";
            g.text(font, font.plainSubstrByWidth("Aucun modèle (" + hint + ")", w), x, by + 2, 0xFF8A8E98);
        }
        for (int i = scrollRow; i < Math.min(names.size(), scrollRow + LIST_ROWS); i++) {
            String name = names.get(i);
            // Rows are placed relative to the first visible one: with scrollRow 2, file 3 is drawn
            // at by + 13.
            int ly = by + (i - scrollRow) * LINE;
            boolean on = name.equals(chosen);
            // The hit area stops one pixel short of the next row, matching the fill and click
            // area, which leaves a one-pixel gap between rows.
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= ly && mouseY < ly + LINE - 1;
            if (on || hover) g.fill(x, ly, x + w, ly + LINE - 1, on ? 0xFF3A5F8A : 0xFF4E6C96);
            g.text(font, font.plainSubstrByWidth(name, w - 4), x + 2, ly + 2, on ? 0xFFE8E8E8 : 0xFF8A8E98);
            // name is captured per row, so a click selects exactly the file drawn there.
            clickArea(x, ly, w, LINE - 1, () -> chosen = name);
        }
        by += LIST_ROWS * LINE + 2;

        int bw = (w - 4) / 2;
        // Forces a rescan; the returned list is discarded because the next frame reads the listing
        // again.
        button(g, font, "Actualiser", x, by, bw, true, mouseX, mouseY, () -> ObjImport.list(true));
        button(g, font, "Ouvrir le dossier", x + bw + 4, by, bw, true, mouseX, mouseY, ObjImportWindow::openFolder);
        by += 19;

        // The height is always editable; the X and Z widths appear once the model's
        // dimensions have been read.
        String file = chosen;
        // dims stays null while the model's dimensions are unknown; file captures the name so the
        // size callbacks target the file shown this frame.
        int[] dims = chosen.isEmpty() ? null : ObjImport.dims(chosen);
        by = number(g, font, "Hauteur", ObjImport.height, " blocs", 1, 1024, 1, false, x, by, w, mouseX, mouseY,
                v -> ObjImport.setSize(file, 1, v));
        // Axes are indexed 0 for X and 2 for Z, with 1 for the height; the height row reads
        // ObjImport.height rather than dims.
        if (dims != null) {
            by = number(g, font, "Largeur X", dims[0], " blocs", 1, 2048, 1, false, x, by, w, mouseX, mouseY,
                    v -> ObjImport.setSize(file, 0, v));
            by = number(g, font, "Largeur Z", dims[2], " blocs", 1, 2048, 1, false, x, by, w, mouseX, mouseY,
                    v -> ObjImport.setSize(file, 2, v));
        } else {
            // A fixed 34 pixels stand in for the two width rows while they are absent.
            g.text(font, chosen.isEmpty() ? "" : "Largeurs : lecture du modèle…", x, by + 3, 0xFF8A8E98);
            by += 34;
        }
        by = angle(g, font, "Lacet", ObjImport.yaw, 15, x, by, w, mouseX, mouseY, v -> ObjImport.yaw = v);
        by = angle(g, font, "Tangage", ObjImport.pitch, 15, x, by, w, mouseX, mouseY, v -> ObjImport.pitch = v);
        by = angle(g, font, "Roulis", ObjImport.roll, 15, x, by, w, mouseX, mouseY, v -> ObjImport.roll = v);

        int hw = (w - 4) / 2;
        button(g, font, ObjImport.linked ? "Proportions liées" : "Proportions libres",
                x, by, hw, !chosen.isEmpty(), mouseX, mouseY, () -> ObjImport.toggleLinked(file));
        // The outline marks the free-proportions state.
        if (!ObjImport.linked) g.outline(x, by, hw, 14, 0xFF7FB8FF);
        button(g, font, "Réinitialiser", x + hw + 4, by, hw, true, mouseX, mouseY, ObjImport::reset);
        by += 17;

        by = toggle(g, font, "Axe vertical : " + (ObjImport.zUp ? "Z" : "Y"),
                x, by, w, mouseX, mouseY, () -> ObjImport.zUp = !ObjImport.zUp);
        by = toggle(g, font, ObjImport.fill ? "Plein" : "Coque (surface)",
                x, by, w, mouseX, mouseY, () -> ObjImport.fill = !ObjImport.fill);
        by = toggle(g, font, ObjImport.shapes ? "Toutes formes" : "Blocs pleins",
                x, by, w, mouseX, mouseY, () -> ObjImport.shapes = !ObjImport.shapes);
        by = list(g, font, "Origine : ", ObjImport.ORIGINS, ObjImport.origin,
                o -> o.label, x, by, w, mouseX, mouseY, v -> ObjImport.origin = v);

        by = list(g, font, "", List.of(ObjImport.Source.values()), ObjImport.source,
                s -> s.label, x, by, w, mouseX, mouseY, v -> ObjImport.source = v);
        // Autoshade shows a shade-group picker, a summary line and the sun controls; the summary
        // turns red when the group holds fewer than two blocks.
        if (ObjImport.source == ObjImport.Source.AUTOSHADE) {
            List<String> groups = EditorPalette.groups().stream().map(gr -> gr.name).toList();
            EditorPalette.Group shades = ObjImport.shadeGroup();
            // With a single group there is nothing to pick, so only the summary is drawn.
            if (groups.size() > 1)
                by = list(g, font, "Teintes : ", groups, shades.name, n -> n, x, by, w, mouseX, mouseY,
                        v -> ObjImport.shadeGroup = v);
            g.text(font, font.plainSubstrByWidth(shades.name
                            + " · " + shades.blocks.size() + " teintes (clair → sombre)", w),
                    x, by + 3, shades.blocks.size() >= 2 ? 0xFFE8E8E8 : 0xFFFF6060);
            by += 17;
            // Sun direction for the shading: azimuth and elevation, in degrees.
            by = angle(g, font, "Soleil", Brush.sunAzimuth, 15, x, by, w, mouseX, mouseY,
                    v -> Brush.sunAzimuth = v);
            by = number(g, font, "Élévation du soleil", Brush.sunElevation, "°", 15, 90, 15, false,
                    x, by, w, mouseX, mouseY, v -> Brush.sunElevation = v);
        }
        if (ObjImport.source == ObjImport.Source.COLORS) {
            by = paletteSource(g, font, x, by, w, mouseX, mouseY);
            g.text(font, font.plainSubstrByWidth("Sans couleur : matériau ci-dessous", w), x, by + 2, 0xFF8A8E98);
            by += 12;
        }

        // The material's icon sits at the left, so the list is shifted right and narrowed by 18
        // pixels.
        g.item(EditorBlocks.icon(ObjImport.material.defaultBlockState()), x, by - 1);
        by = list(g, font, "", materials(), ObjImport.material, b -> BuiltInRegistries.BLOCK.getKey(b).getPath(),
                x + 18, by, w - 18, mouseX, mouseY, v -> ObjImport.material = v);
        BlockState active = EditorBlocks.active();
        // Disabled while the active block is air; active is read at draw time and captured for the
        // click.
        button(g, font, "Bloc actif", x, by, w, !active.isAir(), mouseX, mouseY,
                () -> ObjImport.material = active.getBlock());
        by += 17 + 2;

        // Reads the chosen field when clicked and passes EditorScreen::paste as the action to run
        // with the import.
        button(g, font, "Importer (coller)", x, by, w, !chosen.isEmpty(), mouseX, mouseY,
                () -> ObjImport.start(chosen, EditorScreen::paste));
        by += 17;
        // Enabled only while ObjImport.live() reports true.
        button(g, font, "Ajouter aux Blueprints", x, by, w, ObjImport.live(), mouseX, mouseY, ObjImport::saveBlueprint);
        by += 17;

        // Adding scroll back undoes the scrolled start, giving the unscrolled height: with y 20,
        // scroll 50 and a final by of 400, contentHeight is 430.
        contentHeight = by + scroll - y;
        scrollBar(g, x, y, full, h, scroll, contentHeight);
    }

    /// The material list, built once and cached.
    private List<Block> materials() {
        // Built on first use from BlockColors and never rebuilt, so later changes to
        // BlockColors.all() are not picked up.
        if (materials == null)
            materials = BlockColors.all().stream().map(BlockColors.Entry::block).toList();
        return materials;
    }

    static void openFolder() {
        ObjImport.list(true);   // rescan before opening the folder
        Blaze3D.openPath(ObjImport.folder());
    }

    @Override
    boolean scrolled(double amount) {
        // The palette gets the wheel first; if it takes the event, neither scroll moves.
        if (scrollPalette(amount)) return true;
        // Only the wheel's sign counts, so each event moves the list one row or the form 17
        // pixels; the result may go out of range here and is clamped by the next content call.
        if (lastMouseY >= listTop && lastMouseY < listBottom)
            scrollRow -= (int) Math.signum(amount);
        else
            scroll -= (int) Math.signum(amount) * 17;
        // The wheel event is always consumed.
        return true;
    }

    @Override
    boolean dropped(BlockState state, EditorWindow from, int fromIndex, double mx, double my) {
        // Refuses the drop in palette view or for air, leaving the material unchanged.
        if (paletteView || state.isAir()) return false;
        // A dropped block becomes the import material.
        ObjImport.material = state.getBlock();
        return true;
    }
}
