/*
 * Draws the scrollable settings panel for the tree tool, and each control's callback writes
 * straight into TreeTool's static fields, or into Brush's sun fields. The cursor `by` starts at y
 * minus scroll, and each helper returns the next row's y, so the order of the calls is the order
 * on screen. At the end the drawn height is stored in contentHeight. The next frame uses that
 * value to clamp scroll and to decide whether to reserve room for the scrollbar, so the first
 * frame sees a height of zero.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.brush.Brush;
import fr.jalronor.blockedit.client.draw.TreeTool;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Outil Arbres : l'arbre est engendré d'après les réglages qui suivent. */
final class TreeWindow extends EditorWindow {
    /**
     * Pixel offset of the content. The wheel changes it freely, and it is only brought back into
     * range at the start of the next render.
     */
    private int scroll;
    private int contentHeight; // mesurée au dernier rendu

    TreeWindow() {
        super("tree", "Arbres", 180, 300, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mx, int my) {
        // Clamps against the previous frame's height. With contentHeight 500 and h 300, scroll
        // stays in 0..200; when the content fits, the upper bound is 0 and scroll resets.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - h));
        // Keeps the unreduced width so the scrollbar can be drawn at the true right edge after w
        // shrinks.
        int full = w;
        w -= contentHeight > h ? 4 : 0; // réserve la place de la barre de défilement
        int by = y - scroll;

        // This button only shows while another tool is active, and it pushes every row below it
        // down by 20 pixels.
        if (EditorTools.tool != EditorTools.Tool.TREE) {
            button(g, font, "Choisir l'outil Arbres", x, by, w, true, mx, my,
                () -> EditorTools.tool = EditorTools.Tool.TREE);
            by += 20;
        }

        by = dropdown(g, font, "species", List.of(TreeTool.Species.values()),
            TreeTool.species, s -> s.label, x, by, w, mx, my, TreeTool::setSpecies);
        by = number(g, font, "Aléatoire (réglages R)", TreeTool.randomAmount, " %",
            0, 100, 10, false, x, by, w, mx, my, v -> TreeTool.randomAmount = v);
        // Palm only changes the branch labels; the same fields are written. Each numR row below
        // passes a distinct power of two, from 1 to 2048, as its randomMask bit.
        boolean palm = TreeTool.species == TreeTool.Species.PALM;
        // Tronc
        by = numR(g, font, "Hauteur totale", TreeTool.height, " blocs", 3, 96, 1,
            1, x, by, w, mx, my, v -> TreeTool.height = v);
        by = numR(g, font, "Épaisseur du tronc", TreeTool.trunk, "", 1, 6, 1,
            2, x, by, w, mx, my, v -> TreeTool.trunk = v);
        by = numR(g, font, "Inclinaison du tronc", TreeTool.lean, "°", 0, 60, 5,
            4, x, by, w, mx, my, v -> TreeTool.lean = v);
        by = numR(g, font, "Troncs", TreeTool.trunks, "", 1, 6, 1,
            8, x, by, w, mx, my, v -> TreeTool.trunks = v);
        by = numR(g, font, "Longueur du tronc", TreeTool.trunkLength, " %", 0, 95, 5,
            16, x, by, w, mx, my, v -> TreeTool.trunkLength = v);
        // Branches (ou palmes, leurs équivalentes)
        by = numR(g, font, palm ? "Palmes" : "Branches", TreeTool.branches, "", 0, 32, 1,
            32, x, by, w, mx, my, v -> TreeTool.branches = v);
        by = numR(g, font, palm ? "Longueur des palmes" : "Longueur des branches",
            TreeTool.branchLength, " %", 20, 300, 10, 64, x, by, w, mx, my, v -> TreeTool.branchLength = v);
        by = numR(g, font, "Épaisseur des branches", TreeTool.branchThickness, "", 1, 4, 1,
            128, x, by, w, mx, my, v -> TreeTool.branchThickness = v);
        by = numR(g, font, "Inclinaison des branches", TreeTool.branchAngle, "°", -30, 90, 5,
            256, x, by, w, mx, my, v -> TreeTool.branchAngle = v);
        // Feuillage
        by = numR(g, font, "Taille du feuillage", TreeTool.foliage, "", 1, 16, 1,
            512, x, by, w, mx, my, v -> TreeTool.foliage = v);
        by = numR(g, font, "Rondeur du feuillage", TreeTool.roundness, " %", 0, 100, 5,
            1024, x, by, w, mx, my, v -> TreeTool.roundness = v);
        by = numR(g, font, "Densité du feuillage", TreeTool.density, " %", 10, 100, 5,
            2048, x, by, w, mx, my, v -> TreeTool.density = v);

        // Racines : oui / non / au hasard, cyclées au clic.
        String rootsLabel = TreeTool.rootsRandom ? "Racines : au hasard"
            : TreeTool.roots ? "Racines : oui" : "Racines : non";
        // Flip gets step 2 and the other action gets step 1. Modulo 3, adding 2 walks the cycle
        // backward.
        cycler(g, font, rootsLabel, x, by, w, mx, my,
            () -> cycleRoots(2), () -> cycleRoots(1));
        by += 17;

        // Types de blocs, un bit chacun dans shapeKinds.
        String[] names = {"Escaliers", "Dalles", "Étagères", "Trappes", "Barrières"};
        // bits[i] pairs with names[i], and XOR flips just that flag: shapeKinds 5 with "Dalles"
        // clicked gives 5 ^ 2 = 7.
        int[] bits = {1, 2, 4, 8, 16};
        by = checklist(g, font, "Types de blocs", names,
            i -> (TreeTool.shapeKinds & bits[i]) != 0,
            i -> TreeTool.shapeKinds ^= bits[i], x, by, w, mx, my);
        by = toggle(g, font, TreeTool.foliageOn ? "Afficher le feuillage : oui" : "Afficher le feuillage : non",
            x, by, w, mx, my, () -> TreeTool.foliageOn = !TreeTool.foliageOn);
        // These rows use foliageKinds bits 1, 2 and 4. They vanish when foliage is off, and the
        // rows below move up.
        if (TreeTool.foliageOn) {
            by = kind(g, font, "Feuilles", 1, true, x, by, w, mx, my);
            by = kind(g, font, "Herbes", 2, true, x, by, w, mx, my);
            by = kind(g, font, "Pousses", 4, true, x, by, w, mx, my);
        }

        // Remplissage du tronc puis du feuillage.
        by = fill(g, font, "Tronc : ", TreeTool.trunkFill, TreeTool.trunkGroup, x, by, w, mx, my,
            f -> TreeTool.trunkFill = f, id -> TreeTool.trunkGroup = id);
        by = fill(g, font, "Feuillage : ", TreeTool.leafFill, TreeTool.leafGroup, x, by, w, mx, my,
            f -> TreeTool.leafFill = f, id -> TreeTool.leafGroup = id);
        // The sun direction and elevation are shown only when at least one of the two fills is
        // AUTOSHADE.
        if (TreeTool.trunkFill == TreeTool.Fill.AUTOSHADE || TreeTool.leafFill == TreeTool.Fill.AUTOSHADE) {
            by = angle(g, font, "Soleil", Brush.sunAzimuth, 15, x, by, w, mx, my,
                v -> Brush.sunAzimuth = v);
            by = number(g, font, "Élévation du soleil", Brush.sunElevation, "°",
                15, 90, 15, false, x, by, w, mx, my, v -> Brush.sunElevation = v);
        }

        // Only the low 24 bits of the seed are shown, in hex: seed 0x12345678 displays "345678".
        g.text(font, font.plainSubstrByWidth("Graine : " + Long.toHexString(TreeTool.seed & 0xFFFFFFL), w),
            x, by + 3, 0xFF8A8E98);
        // The button takes the right half of the row; using w - w/2 absorbs an odd width so the
        // row stays exactly w wide.
        button(g, font, "Autre tirage", x + w / 2, by, w - w / 2, true, mx, my, TreeTool::reroll);
        by += 17;

        by = ShapeWindow.overwrite(this, g, font, x, by, w, mx, my);
        by = toggle(g, font, TreeTool.scrollHeight ? "Molette = hauteur : oui" : "Molette = hauteur : non",
            x, by, w, mx, my, () -> TreeTool.scrollHeight = !TreeTool.scrollHeight);
        by = number(g, font, "Espacement à la chaîne", TreeTool.spacing, " blocs",
            1, 64, 1, false, x, by, w, mx, my, v -> TreeTool.spacing = v);

        button(g, font, "Enregistrer en blueprint", x, by, w, true, mx, my, TreeTool::saveBlueprint);
        by += 17;
        button(g, font, "Enregistrer en schematic", x, by, w, true, mx, my, TreeTool::saveSchematic);
        by += 19;
        // The status and hint lines sit at by+2 and by+13, and the by += 22 below reserves their
        // space.
        g.text(font, font.plainSubstrByWidth(TreeTool.status(), w), x, by + 2, 0xFF7FB8FF);
        g.text(font, font.plainSubstrByWidth(TreeTool.hint(), w), x, by + 13, 0xFF8A8E98);

        // Mesure le dessin, puis trace la barre d'un panneau débordant.
        by += 22;
        by += 4;
        // Adds scroll back and subtracts y so the height is measured from the content top, not
        // from the scrolled position. With y 40, scroll 100 and a final by of 480, the result is
        // 540.
        contentHeight = by + scroll - y;
        if (contentHeight > h) {
            // The bar's share of the track matches the visible share of the content, with a
            // minimum of 10. With h 300 and content 600, the bar is 150 pixels tall.
            int barH = Math.max(10, h * h / contentHeight);
            // Maps scroll onto the free track. With scroll 150 out of a range of 300, the bar sits
            // at y + 150·150/300 = y + 75. Math.max(1, …) guards against a zero range.
            int barY = y + (h - barH) * scroll / Math.max(1, contentHeight - h);
            // Two pixels wide, drawn inside the 4 pixels reserved at the right edge.
            g.fill(x + full - 2, barY, x + full, barY + barH, 0xFF4A4E5A);
        }
    }

    @Override
    boolean scrolled(double amount) {
        // Only the sign of amount counts, so each notch moves one 17-pixel row. A positive amount
        // scrolls back toward the top.
        scroll -= (int) Math.signum(amount) * 17;
        return true;
    }

    /** Fait tourner les racines : oui → non → au hasard. step 1 ou 2. */
    private static void cycleRoots(int step) {
        // Encodes the state as 0 = yes, 1 = no, 2 = random. rootsRandom is tested first, so it
        // wins over roots.
        int cur = TreeTool.rootsRandom ? 2 : (TreeTool.roots ? 0 : 1);
        // Step 1 goes forward: yes → no → random → yes. Step 2 goes backward: from yes (0), 0 + 2
        // gives random (2).
        int next = (cur + step) % 3;
        TreeTool.rootsRandom = next == 2;
        TreeTool.roots = next == 0;
    }

    /** Un réglage numérique avec son bouton R à droite : le marque comme modifiable au hasard. */
    private int numR(GuiGraphicsExtractor g, Font font, String label, int value, String suffix,
                     int min, int max, int step, int bit, int x, int by, int w, int mx, int my,
                     IntConsumer set) {
        // The number control is 18 pixels narrower, which leaves the 16-pixel R button plus a
        // 2-pixel gap.
        int next = number(g, font, label, value, suffix, min, max, step, false, x, by, w - 18, mx, my, set);
        // The R button is outlined when its bit is already set in randomMask.
        boolean on = (TreeTool.randomMask & bit) != 0;
        button(g, font, "R", x + w - 16, by, 16, true, mx, my, () -> TreeTool.randomMask ^= bit);
        if (on) {
            g.outline(x + w - 16, by, 16, 14, 0xFF7FB8FF);
        }
        return next;
    }

    /** Une forme ou un type de feuillage, indenté sous les réglages groupés. */
    private int kind(GuiGraphicsExtractor g, Font font, String name, int bit, boolean foliage,
                     int x, int y, int w, int mx, int my) {
        // Picks the mask by the foliage flag; in this file it is only called with true, so it
        // touches foliageKinds.
        boolean on = ((foliage ? TreeTool.foliageKinds : TreeTool.shapeKinds) & bit) != 0;
        return toggle(g, font, name + (on ? " : oui" : " : non"), x + 8, y, w - 8, mx, my,
            () -> {
                if (foliage) {
                    TreeTool.foliageKinds ^= bit;
                } else {
                    TreeTool.shapeKinds ^= bit;
                }
            });
    }

    /** Un bouton bascule pleine largeur, avancé de sa ligne. */
    private int toggle(GuiGraphicsExtractor g, Font font, String label,
                       int x, int y, int w, int mx, int my, Runnable flip) {
        // Both mouse actions get the same flip, so either click toggles.
        cycler(g, font, label, x, y, w, mx, my, flip, flip);
        return y + 17;
    }

    /** Sélecteurs d'un remplissage : son type, puis son groupe s'il pioche dans la palette. */
    private int fill(GuiGraphicsExtractor g, Font font, String prefix, TreeTool.Fill fill,
                     String group, int x, int y, int w, int mx, int my,
                     Consumer<TreeTool.Fill> setFill,
                     Consumer<String> setGroup) {
        y = list(g, font, prefix, List.of(TreeTool.Fill.values()),
            fill, f -> f.label, x, y, w, mx, my, setFill);
        // ESSENCE takes no group, so the group selector and the info line are skipped.
        if (fill == TreeTool.Fill.ESSENCE) {
            return y;
        }
        List<String> groups = EditorPalette.groups().stream().map(gr -> gr.name).toList();
        // The stored group name is resolved to a group, and its name becomes the selector's
        // current value.
        EditorPalette.Group current = TreeTool.group(group);
        // The group selector only appears when there is more than one group to pick from.
        if (groups.size() > 1) {
            y = list(g, font, "Groupe : ", groups, current.name, n -> n,
                x, y, w, mx, my, setGroup);
        }
        // PALETTE needs at least one block; any other fill needs at least two shades, ordered
        // light to dark. A setup that fails this check is drawn in red.
        boolean ok = fill == TreeTool.Fill.PALETTE ? !current.blocks.isEmpty() : current.blocks.size() >= 2;
        String info = fill == TreeTool.Fill.PALETTE
            ? current.name + " · " + current.blocks.size() + " blocs"
            : current.name + " · " + current.blocks.size() + " teintes (clair → sombre)";
        g.text(font, font.plainSubstrByWidth(info, w), x, y + 3,
            ok ? 0xFFE8E8E8 : 0xFFFF6060);
        return y + 17;
    }
}
