/*
 * Draws the path tool's settings from PathTool's static fields: the curve, a sag value for
 * catenaries, the mode, then that mode's controls, and, while a path is pending, buttons to apply
 * it, clear it or drop a node. Each section returns the next y, so the sections stack. TRACE
 * reuses ShapeWindow.fill, PROFILE lists saved Profiles with previews and opens
 * ProfileEditorWindow, and VOLUME offers the clipboard, schematics and blueprints as the shape
 * repeated along the path. Stale choices, a profile or volume no longer listed, are reset while
 * drawing, before any control reads them.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.draw.Blueprints;
import fr.jalronor.blockedit.client.draw.PathTool;
import fr.jalronor.blockedit.client.draw.Profiles;
import fr.jalronor.blockedit.client.draw.Schematics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/// Settings for the path tool: curve, mode, and the nodes of the pending path.
final class PathWindow extends EditorWindow {
    PathWindow() { super("path", "Chemin", 170, 260, false); }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        int by = y;
        // Only offers the switch; the rest of the form still shows and edits the path settings
        // when another tool is active.
        if (EditorTools.tool != EditorTools.Tool.PATH) {
            button(g, font, "Choisir l'outil Chemin", x, by, w, true, mouseX, mouseY,
                    () -> EditorTools.tool = EditorTools.Tool.PATH);
            by += 20;
        }

        PathTool.Curve[] curves = PathTool.Curve.values();
        by = dropdown(g, font, "curve", List.of(curves), PathTool.curve, c -> c.label,
                x, by, w, mouseX, mouseY, c -> PathTool.curve = c);
        // The sag control appears only for catenaries, ranging from -64 to 64.
        if (PathTool.curve == PathTool.Curve.CATENARY)
            by = number(g, font, "Affaissement", PathTool.sag, -64, 64,
                    x, by, w, mouseX, mouseY, v -> PathTool.sag = v);
        by = dropdown(g, font, "mode", List.of(PathTool.Mode.values()), PathTool.mode, m -> m.label,
                x, by, w, mouseX, mouseY, v -> PathTool.mode = v);

        switch (PathTool.mode) {
            case TRACE -> {
                by = number(g, font, "Rayon", PathTool.radius, 0, 16, x, by, w, mouseX, mouseY,
                        v -> PathTool.radius = v);
                by = ShapeWindow.fill(this, g, font, x, by, w, mouseX, mouseY);
            }
            case PROFILE -> by = profiles(g, font, x, by, w, mouseX, mouseY);
            case VOLUME -> {
                // The empty entry stands for the clipboard, then schematics, then
                // blueprints.
                List<String> sources = new ArrayList<>();
                // The empty entry comes first, so it is the default and the fallback used below.
                sources.add("");
                sources.addAll(Schematics.list(false));
                Map<String, String> labels = new HashMap<>();
                // Blueprints are listed by key, with a label of a diamond, an optional category
                // prefix and the name; keys without a label, such as schematic names, are shown as
                // they are.
                for (Blueprints.Entry e : Blueprints.list(false)) {
                    sources.add(e.key());
                    labels.put(e.key(), "◆ " + (e.category().isEmpty() ? "" : e.category() + "/") + e.name());
                }
                // A volume no longer listed falls back to the clipboard.
                if (!sources.contains(PathTool.volume)) PathTool.volume = "";
                by = list(g, font, "Volume : ", sources, PathTool.volume,
                        s -> s.isEmpty() ? "presse-papier" : labels.getOrDefault(s, s),
                        x, by, w, mouseX, mouseY,
                        v -> PathTool.volume = v);
                by = list(g, font, "Rotation : +", List.of(0, 1, 2, 3), PathTool.volumeQuarter,
                        q -> q * 90 + "°", x, by, w, mouseX, mouseY, v -> PathTool.volumeQuarter = v);
                // Reports when PathTool.volumeStamp() has nothing to repeat.
                g.text(font, font.plainSubstrByWidth(PathTool.volumeStamp() == null
                        ? "Volume indisponible"
                        : "Répété sur sa longueur, sans l'air", w), x, by + 2, 0xFF8A8E98);
                by += 14;
            }
        }

        // The node controls appear only while a path is pending.
        if (PathTool.isPending()) {
            int bw = (w - 4) / 2;
            button(g, font, "Appliquer", x, by, bw, true, mouseX, mouseY, PathTool::confirm);
            button(g, font, "Effacer", x + bw + 4, by, bw, true, mouseX, mouseY, PathTool::cancel);
            by += 17;
            // Removes only the selected node, keeping the rest of the path.
            button(g, font, "Retirer le nœud choisi", x, by, w, PathTool.hasSelectedNode(),
                    mouseX, mouseY, PathTool::removeSelected);
            by += 17;
            g.text(font, font.plainSubstrByWidth(PathTool.nodeCount() + " nœud(s) · "
                    + PathTool.count() + " blocs", w), x, by + 2, 0xFF8A8E98);
        } else {
            g.text(font, font.plainSubstrByWidth("Clic G = ajouter un nœud", w), x, by + 2, 0xFF8A8E98);
        }
    }

    /// The profile controls: a picker with a preview, and the create/modify/copy/
    /// delete buttons under it. Those acting on a profile are enabled only when one
    /// is chosen.
    private int profiles(GuiGraphicsExtractor g, Font font, int x, int by, int w, int mouseX, int mouseY) {
        List<String> names = Profiles.list(false);
        // A profile no longer listed is replaced by the first saved one, or "" when none are
        // saved.
        if (!names.contains(PathTool.profile)) PathTool.profile = names.isEmpty() ? "" : names.getFirst();
        if (names.isEmpty()) {
            g.text(font, font.plainSubstrByWidth("Aucun profil enregistré", w), x, by + 2, 0xFF8A8E98);
            by += 14;
        } else {
            by = dropdown(g, font, "profile", names, PathTool.profile, n -> n,
                    x, by, w, mouseX, mouseY, v -> PathTool.profile = v, 26,
                    (gr, n, px, py, pw, ph) -> preview(gr, Profiles.get(n), px, py, pw, ph));
        }
        // has only means a name is set; the buttons below still check that the profile loads.
        boolean has = !PathTool.profile.isEmpty();
        // Opens a new 9 by 5 profile under a free name, passing null where Modifier passes the
        // profile's current name.
        button(g, font, "Créer un profil 2D", x, by, w, true, mouseX, mouseY,
                () -> ProfileEditorWindow.open(new Profiles.Profile(Profiles.freeName("profil"), 9, 5), null));
        by += 17;
        button(g, font, "Modifier", x, by, w, has, mouseX, mouseY, () -> {
            Profiles.Profile p = Profiles.get(PathTool.profile);
            if (p != null) ProfileEditorWindow.open(p, p.name);
        });
        by += 17;
        button(g, font, "Dupliquer", x, by, w, has, mouseX, mouseY, () -> {
            Profiles.Profile p = Profiles.get(PathTool.profile);
            if (p == null) return;
            // The copy's name is derived from the original's plus " copie"; the selection moves to
            // it only when saving succeeds.
            Profiles.Profile copy = p.copy(Profiles.freeName(p.name + " copie"));
            if (Profiles.save(copy)) PathTool.profile = copy.name;
        });
        by += 17;
        // The deleted name stays selected until the next frame's check replaces it.
        button(g, font, "Supprimer", x, by, w, has, mouseX, mouseY,
                () -> Profiles.delete(PathTool.profile));
        by += 17;

        Profiles.Profile p = has ? Profiles.get(PathTool.profile) : null;
        if (p != null) {
            // Scaled to the window width, kept between 16 and 48 pixels high.
            int ph = Math.min(48, Math.max(16, w * p.height / Math.max(1, p.width)));
            preview(g, p, x, by, w, ph);
            by += ph + 3;
            g.text(font, font.plainSubstrByWidth(p.width + " × " + p.height + " · "
                    + p.blocks() + " blocs", w), x, by + 2, 0xFF8A8E98);
            by += 14;
        }
        return by;
    }

    /// A small cell-by-cell rendering of a profile, shared by the main window and by
    /// the dropdown's rows.
    private static void preview(GuiGraphicsExtractor g, Profiles.@Nullable Profile p, int x, int y, int w, int h) {
        // The dark backdrop is drawn even when there is no profile.
        g.fill(x, y, x + w, y + h, 0x60000000);
        if (p == null) return;
        // The cell size is a whole number of pixels, at least 1: a 166 by 48 area and 9 by 5 cells
        // give min(18, 9) = 9, and the grid is centred with ox = x + (166 - 81) / 2.
        int c = Math.max(1, Math.min(w / p.width, h / p.height));
        int ox = x + (w - c * p.width) / 2, oy = y + (h - c * p.height) / 2;
        for (int cy = 0; cy < p.height; cy++)
            for (int cx = 0; cx < p.width; cx++) {
                BlockState s = p.get(cx, cy);
                // Empty cells show the backdrop; rows are flipped so cell row 0 is drawn at the
                // bottom.
                if (s != null)
                    ProfileEditorWindow.drawCell(g, s, ox + cx * c,
                            oy + (p.height - 1 - cy) * c, c, 255);
            }
    }
}
