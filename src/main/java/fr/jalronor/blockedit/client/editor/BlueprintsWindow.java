package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.Blaze3D;

import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.draw.Blueprints;
import fr.jalronor.blockedit.client.draw.SchematicExport;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.client.share.Shared;
import fr.jalronor.blockedit.protocol.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

/**
 * Bibliothèque de blueprints : vignettes scrollables, recherche, filtre par catégorie, glisser-déposer vers le monde,
 * sauvegarde locale (sélection/presse-papier, avec nom/catégorie/tags), partage, suppression et ouverture du dossier.
 * Les blueprints partagés par le serveur sont une catégorie virtuelle (téléchargement + administration admin).
 */
final class BlueprintsWindow extends EditorWindow {
    private static final int THUMB = 48;
    private static final int CELL_W = THUMB + 4;
    private static final int CELL_H = THUMB + 14;
    private static final int TEXT_MAX = 64;
    /** Filtre "toutes les catégories" (valeur sentinelle). */
    private static final String ALL = "\u0000";
    /** Catégorie virtuelle des blueprints partagés par le serveur. */
    private static final String SERVER = "\u0001";

    /** Champ de texte en cours d'édition. */
    private enum Field {SEARCH, NAME, CATEGORY, TAGS}

    private @Nullable Field editing;
    private String search = "";
    private String name = "";
    private String category = "";
    private String tags = "";
    private String filter = ALL;
    private int scrollRow;
    private @Nullable String chosen;

    BlueprintsWindow() {
        super("blueprints", "Blueprints", 230, 340, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        int by = y;
        textField(g, font, this.search, "Rechercher (nom, catégorie, tag)…", x, by, w, focused(Field.SEARCH),
            () -> focus(Field.SEARCH));
        by += 17;

        List<String> cats = new ArrayList<>();
        cats.add(ALL);
        cats.addAll(Blueprints.categories());
        if (Shared.available()) cats.add(SERVER);
        if (!cats.contains(this.filter)) this.filter = ALL;
        by = list(g, font, "Catégorie : ",
            cats, this.filter, c -> c.equals(ALL) ? "toutes" : c.equals(SERVER) ? "partagés (serveur)" : c.isEmpty() ? "(racine)" : c,
            x, by, w, mouseX, mouseY, c -> this.filter = c);

        if (this.filter.equals(SERVER)) {
            shared(g, font, x, by, w, y + h - by, mouseX, mouseY);
            return;
        }

        List<Blueprints.Entry> shown = Blueprints.list(false).stream()
            .filter(e -> (this.filter.equals(ALL) || e.category().equals(this.filter)) && e.matches(this.search))
            .toList();

        int cols = Math.max(1, w / CELL_W);
        int saveH = 84; // info + boutons + nom/catégorie/tags + boutons
        int gridH = Math.max(CELL_H, (y + h - saveH) - by - 17 - 4);
        int visibleRows = Math.max(1, gridH / CELL_H);
        int rows = (shown.size() + cols - 1) / cols;
        this.scrollRow = Math.clamp(this.scrollRow, 0, Math.max(0, rows - visibleRows));

        if (shown.isEmpty()) {
            g.text(font, font.plainSubstrByWidth("Aucun blueprint", w), x, by + 3, 0xFF8A8E98);
        }

        int vol = Math.min(shown.size(), (this.scrollRow + visibleRows) * cols);
        for (int i = this.scrollRow * cols; i < vol; i++) {
            Blueprints.Entry e = shown.get(i);
            int cx = x + (i % cols) * CELL_W;
            int cy = by + (i / cols - this.scrollRow) * CELL_H;
            boolean on = e.path().equals(this.chosen);
            boolean hover = mouseX >= cx && mouseX < cx + CELL_W - 2 && mouseY >= cy && mouseY < cy + CELL_H - 2;
            g.fill(cx, cy, cx + CELL_W - 2, cy + CELL_H - 2, on ? 0xFF3A5F8A : hover ? 0xFF4E6C96 : 0xFF2A2C32);

            Identifier thumb = Blueprints.thumbnail(e);
            if (thumb != null) {
                g.blit(RenderPipelines.GUI_TEXTURED, thumb, cx + 1, cy + 1, 0, 0, THUMB, THUMB, 128, 128, 128, 128);
            }
            g.text(font, font.plainSubstrByWidth(e.name(), THUMB), cx + 1, cy + THUMB + 3, 0xFFE8E8E8);

            dragSource(cx, cy, THUMB + 2, CELL_H - 2, Blocks.STRUCTURE_BLOCK.defaultBlockState(), i,
                () -> {
                    this.chosen = e.path();
                    paste(e);
                },
                () -> {
                    if (SchematicExport.importToClipboard(e.key())) EditorScreen.pasteAtMouse();
                });
        }

        by += visibleRows * CELL_H + 2;

        // Infos du blueprint sélectionné + partage et suppression
        Blueprints.Entry sel = shown.stream().filter(e -> e.path().equals(this.chosen)).findFirst().orElse(null);
        String info = sel == null ? "Clic = coller · glisser vers le monde" :
            sel.size().getX() + "×" + sel.size().getY() + "×" + sel.size().getZ()
                + (sel.tags().isEmpty() ? "" : " · " + String.join(", ", sel.tags()));
        int dw = 60;
        int sw = Shared.available() ? 50 : 0;
        g.text(font, font.plainSubstrByWidth(info, w - dw - sw - 6), x, by + 3, 0xFF8A8E98);
        if (sw > 0) {
            button(g, font, "Partager", x + w - dw - sw - 2, by, sw, sel != null, mouseX, mouseY,
                () -> { if (sel != null) Blueprints.share(sel); });
        }
        button(g, font, "Supprimer", x + w - dw, by, dw, sel != null, mouseX, mouseY, () -> {
            if (sel != null && Blueprints.delete(sel)) this.chosen = null;
        });

        // Sauvegarde
        by += 21;
        g.text(font, "Enregistrer " + (Selection.isComplete() ? "la sélection" : Clipboard.isEmpty() ? "(rien)" : "le presse-papier"),
            x, by + 2, 0xFF7FB8FF);
        g.fill(x, by + 11, x + w, by + 12, 0xFF4A4E5A);
        by += 15;

        textField(g, font, this.name, "Nom", x, by, w, focused(Field.NAME), () -> focus(Field.NAME));
        by += 17;
        int hw = (w - 4) / 2;
        textField(g, font, this.category, "Catégorie (dossier)", x, by, hw, focused(Field.CATEGORY), () -> focus(Field.CATEGORY));
        textField(g, font, this.tags, "Tags (a, b, c)", x + hw + 4, by, hw, focused(Field.TAGS), () -> focus(Field.TAGS));
        by += 17;
        boolean ready = !this.name.isBlank() && (Selection.isComplete() || !Clipboard.isEmpty());
        button(g, font, "Enregistrer", x, by, hw, ready, mouseX, mouseY, () -> {
            if (Blueprints.save(this.name, this.category, this.tags)) this.name = "";
        });
        button(g, font, "Ouvrir le dossier", x + hw + 4, by, hw, true, mouseX, mouseY, () -> {
            Blueprints.list(true);
            Blaze3D.openPath(Blueprints.folder());
        });
    }

    /** Liste des blueprints partagés par le serveur (téléchargement + administration admin). */
    private void shared(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        String kind = "blueprint";
        List<Messages.SharedEntry> list = Shared.list(kind).stream()
            .filter(e -> this.search.isBlank()
                || (e.name() + " " + e.info() + " " + e.author()).toLowerCase(Locale.ROOT)
                .contains(this.search.trim().toLowerCase(Locale.ROOT)))
            .toList();
        if (list.isEmpty()) {
            g.text(font, font.plainSubstrByWidth("Aucun blueprint partagé (Partager = depuis la bibliothèque)", w), x, y + 3, 0xFF8A8E98);
            return;
        }
        boolean admin = Shared.canDelete(kind);
        int iw = 14;
        int nameW = w - (admin ? 2 : 1) * (iw + 1);
        int visible = Math.max(1, h / 17);
        this.scrollRow = Math.clamp(this.scrollRow, 0, Math.max(0, list.size() - visible));
        for (int i = this.scrollRow; i < Math.min(list.size(), this.scrollRow + visible); i++) {
            Messages.SharedEntry e = list.get(i);
            int ly = y + (i - this.scrollRow) * 17;
            String[] info = e.info().split("\\|", -1);
            String detail = (info.length > 1 ? info[1] + " · " : "") + e.author();
            g.fill(x, ly, x + nameW, ly + 14, 0xFF2A2C32);
            int dw = font.width(detail);
            g.text(font, font.plainSubstrByWidth(e.name(), nameW - dw - 10), x + 3, ly + 3, 0xFFE8E8E8);
            g.text(font, detail, x + nameW - dw - 3, ly + 3, 0xFF8A8E98);
            button(g, font, "⤓", x + nameW + 1, ly, iw, true, mouseX, mouseY,
                () -> Shared.download(kind, e.id(), data -> Blueprints.importShared(e.name(), data)));
            if (admin) {
                button(g, font, "✕", x + nameW + iw + 2, ly, iw, true, mouseX, mouseY,
                    () -> Shared.delete(kind, e.id()));
            }
        }
    }

    private static void paste(Blueprints.Entry e) {
        if (SchematicExport.importToClipboard(e.key())) EditorScreen.paste();
    }

    private boolean focused(Field f) {
        return this.textFocused && this.editing == f;
    }

    private void focus(Field f) {
        this.editing = f;
        focusText(true);
    }

    @Override
    boolean scrolled(double amount) {
        this.scrollRow -= (int) Math.signum(amount);
        return true;
    }

    @Override
    boolean keyPressed(KeyEvent event) {
        if (!this.textFocused || this.editing == null) return false;
        int key = event.key();
        // 40 = Entrée, 88 = Entrée du pavé numérique, 42 = Retour arrière
        if (key == 40 || key == 88 || event.isEscape()) {
            focusText(false);
        } else if (key == 42) {
            String v = get();
            if (!v.isEmpty()) set(event.hasControlDown() ? "" : v.substring(0, v.offsetByCodePoints(v.length(), -1)));
        }
        return true;
    }

    @Override
    boolean charTyped(CharacterEvent event) {
        if (!this.textFocused || this.editing == null) return false;
        if (get().length() < TEXT_MAX) set(get() + event.codepointAsString());
        return true;
    }

    private String get() {
        return switch (this.editing) {
            case null -> "";
            case SEARCH -> this.search;
            case NAME -> this.name;
            case CATEGORY -> this.category;
            case TAGS -> this.tags;
        };
    }

    private void set(String v) {
        switch (this.editing) {
            case null -> {}
            case SEARCH -> {
                this.search = v;
                this.scrollRow = 0;
            }
            case NAME -> this.name = v;
            case CATEGORY -> this.category = v;
            case TAGS -> this.tags = v;
        }
    }
}
