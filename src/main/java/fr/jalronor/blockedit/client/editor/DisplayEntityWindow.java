package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.entity.DisplaySpec;
import fr.jalronor.blockedit.client.entity.DisplaySpec.Kind;
import fr.jalronor.blockedit.client.entity.DisplayTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** The selected entity's panel: transform rows, per-kind rows, and on a text display or marker
 * the field that edits its text. */
final class DisplayEntityWindow extends EditorWindow {
    private static final int TEXT_MAX = 256;
    private static final double POS_UNIT = 1 / 16.0; // position step
    private static final double SCALE_UNIT = 0.1;    // scale step

    /** The 15 named chat colours; a stored custom colour joins them for its button only. */
    private static final List<Integer> COLORS = List.of(
            0xFFFFFF, 0xAAAAAA, 0x555555, 0x000000, 0xFF5555, 0xAA0000, 0xFFAA00, 0xFFFF55,
            0x55FF55, 0x00AA00, 0x55FFFF, 0x5555FF, 0x0000AA, 0xAA00AA, 0xFF55FF);
    /**
     * Parallel to COLORS: same order, 15 names.
     */
    private static final String[] COLOR_NAMES = {"blanc", "gris clair", "gris", "noir", "rouge", "rouge foncé", "orange",
            "jaune", "vert", "vert foncé", "cyan", "bleu", "bleu foncé", "violet", "rose"};
    /** -1 = brightness taken from the world. */
    private static final List<Integer> BRIGHTNESS =
            IntStream.rangeClosed(-1, 15).boxed().toList();

    /** Text being typed in the text or name field. */
    private String text = "";
    /** Undo group: consecutive text edits merge into one entry. */
    private int textGroup;
    /** Same, for the background-opacity slider's drag. */
    private int backgroundGroup = DisplayTool.newGroup();

    private static final int SUGGESTIONS = 6;
    private static final int SUGGESTION_H = 17;

    /** The display's block/item picker (the create-mode picker once nothing is selected): typing
     * filters the list, Tab completes the chosen match, ↑/↓ move through the suggestions, Entrée or
     * click validates and exits the field, Échap cancels. */
    private String search = "";
    private boolean searching;
    private int choice;

    /** Filter results, cached per search text and kind (the key kept in {@link #suggestedFor}). */
    private String suggestedFor = "";
    private List<Suggestion> suggestions = List.of();

    /** One picker entry: its id (without the minecraft: namespace), the display name the filter also
     * matches on, its icon, and the block state or item it applies. */
    private record Suggestion(String id, String name, ItemStack icon, @Nullable BlockState block, ItemStack item) {}

    DisplayEntityWindow() {
        super("display_entity", "Display", 220, 420, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        int by = y;
        if (EditorTools.tool != EditorTools.Tool.DISPLAY) {
            button(g, font, "Choisir l'outil Display", x, by, w, true, mouseX, mouseY,
                    () -> EditorTools.tool = EditorTools.Tool.DISPLAY);
            by += 19;
        }

        // Kinds in four columns of equal width: the ● marks what a left click would create.
        Kind[] kinds = Kind.values();
        // Four columns with three 3-pixel gaps. For w = 200, kw = 47 and columns start at 0, 50,
        // 100 and 150.
        int kw = (w - 9) / 4;
        for (int i = 0; i < kinds.length; i++) {
            Kind k = kinds[i];
            button(g, font, (k == DisplayTool.createKind ? "● " : "") + k.label, x + i * (kw + 3), by, kw, true,
                    mouseX, mouseY, () -> DisplayTool.createKind = k);
        }
        by += 17;
        DisplaySpec s = DisplayTool.spec();
        // The block/item picker, for a block or item display (or that create kind).
        if (!textFocused) searching = false;
        Kind kind = s != null ? s.kind : DisplayTool.createKind;
        boolean searchable = kind == Kind.BLOCK || kind == Kind.ITEM;
        if (!searchable) searching = false;
        if (searchable) by = searchRows(g, font, s, kind == Kind.BLOCK, x, by + 2, w, mouseX, mouseY);
        if (s == null) {
            // With nothing selected, only the picker may keep focus. A text field left from a
            // deselected entity is released.
            if (textFocused && !directEdit() && !searching) focusText(false);
            g.text(font, font.plainSubstrByWidth("Clic G : choisir un display / créer", w), x, by + 3, 0xFF8A8E98);
            return;
        }
        by = header(g, font, "Entité : " + s.kind.label, x, by + 2, w);
        // Markers stop here and get no rotation, scale, billboard or brightness rows.
        if (s.kind == Kind.MARKER) {
            // A marker only has a position, a name and its data.
            markerRows(g, font, s, x, by, w, mouseX, mouseY);
            return;
        }
        by = positionRows(g, font, s, x, by, w, mouseX, mouseY);

        // Euler angles in YXZ order.
        Vector3f euler = s.rotation.getEulerAnglesYXZ(new Vector3f());
        // Angles are rounded to whole degrees. Each row's lambda captures the other two from this
        // frame, so editing one axis rebuilds the quaternion from three whole-degree values and
        // drops any fraction the entity had.
        int rx = Math.round((float) Math.toDegrees(euler.x));
        int ry = Math.round((float) Math.toDegrees(euler.y));
        int rz = Math.round((float) Math.toDegrees(euler.z));
        by = angle(g, font, "Rotation X", Math.floorMod(rx, 360), 15, x, by, w, mouseX, mouseY, v -> setRotation(v, ry, rz));
        by = angle(g, font, "Rotation Y", Math.floorMod(ry, 360), 15, x, by, w, mouseX, mouseY, v -> setRotation(rx, v, rz));
        by = angle(g, font, "Rotation Z", Math.floorMod(rz, 360), 15, x, by, w, mouseX, mouseY, v -> setRotation(rx, ry, v));

        // Scale rows: steps of 0.1, from 1/16 to 64.
        button(g, font, "Cadenas échelle X Y Z : " + (DisplayTool.scaleLocked ? "lié" : "libre"), x, by, w, true,
                mouseX, mouseY, () -> DisplayTool.scaleLocked = !DisplayTool.scaleLocked);
        by += 17;
        by = decimal(g, font, "Échelle X", s.scale.x, SCALE_UNIT, POS_UNIT, 64, x, by, w, mouseX, mouseY,
                v -> DisplayTool.setScale(Direction.Axis.X, v));
        by = decimal(g, font, "Échelle Y", s.scale.y, SCALE_UNIT, POS_UNIT, 64, x, by, w, mouseX, mouseY,
                v -> DisplayTool.setScale(Direction.Axis.Y, v));
        by = decimal(g, font, "Échelle Z", s.scale.z, SCALE_UNIT, POS_UNIT, 64, x, by, w, mouseX, mouseY,
                v -> DisplayTool.setScale(Direction.Axis.Z, v));

        by = list(g, font, "Face caméra : ", Arrays.asList(Display.BillboardConstraints.values()), s.billboard,
                DisplayEntityWindow::billboardName, x, by, w, mouseX, mouseY,
                v -> DisplayTool.edit("Display : face caméra", d -> d.billboard = v));
        by = list(g, font, "Luminosité : ", BRIGHTNESS, s.brightness, v -> v < 0 ? "monde" : "" + v,
                x, by, w, mouseX, mouseY, v -> DisplayTool.edit("Display : luminosité", d -> d.brightness = v));

        // Per-kind rows.
        switch (s.kind) {
            case BLOCK -> by = blockRows(g, font, s, x, by, w, mouseX, mouseY);
            case ITEM -> by = itemRows(g, font, s, x, by, w, mouseX, mouseY);
            case TEXT -> by = textRows(g, font, s, x, by, w, mouseX, mouseY);
            default -> {}
        }
        // Only a text display keeps its text field focused.
        if (s.kind != Kind.TEXT && textFocused && !directEdit() && !searching) focusText(false);

        int hw = (w - 4) / 2;
        button(g, font, "Dupliquer", x, by + 4, hw, true, mouseX, mouseY, DisplayTool::duplicate);
        button(g, font, "Supprimer", x + hw + 4, by + 4, hw, true, mouseX, mouseY, DisplayTool::delete);
    }

    /** Marker rows: position, name field, and its data (up to four lines). */
    private void markerRows(GuiGraphicsExtractor g, Font font, DisplaySpec s, int x, int by, int w, int mouseX, int mouseY) {
        by = positionRows(g, font, s, x, by, w, mouseX, mouseY);
        // While the field is unfocused it mirrors the entity. While focused it keeps what is being
        // typed.
        if (!textFocused) text = s.text;
        textField(g, font, text, "Nom", x, by, w, textFocused && !directEdit(), () -> {
            text = s.text;
            // Each focus starts a new undo group, so one typing session becomes one history entry.
            textGroup = DisplayTool.newGroup();
            searching = false;
            focusText(true);
        });
        by += 17;
        g.text(font, "Données :", x, by + 3, 0xFFE8E8E8);
        by += 12;
        // An empty data string shows a placeholder line instead.
        String data = s.markerData.isEmpty() ? "(aucune)" : s.markerData;
        // At most four lines. Each pass cuts off the part that fits the width; the four-line cap
        // also ends the loop if a pass removes nothing.
        for (int i = 0; i < 4 && !data.isEmpty(); i++) { // at most four lines, wrapped by width
            String line = font.plainSubstrByWidth(data, w);
            g.text(font, line, x, by + 2, 0xFF8A8E98);
            data = data.substring(line.length());
            by += 10;
        }

        int hw = (w - 4) / 2;
        button(g, font, "Dupliquer", x, by + 4, hw, true, mouseX, mouseY, DisplayTool::duplicate);
        button(g, font, "Supprimer", x + hw + 4, by + 4, hw, true, mouseX, mouseY, DisplayTool::delete);
    }

    /** Position rows, shared by every kind. */
    private int positionRows(GuiGraphicsExtractor g, Font font, DisplaySpec s, int x, int by, int w, int mouseX, int mouseY) {
        by = decimal(g, font, "Position X", s.center.x, POS_UNIT, -30_000_000, 30_000_000, x, by, w, mouseX, mouseY,
                v -> DisplayTool.edit("Display : position", d -> d.center = new Vec3(v, d.center.y, d.center.z)));
        by = decimal(g, font, "Position Y", s.center.y, POS_UNIT, -2048, 2048, x, by, w, mouseX, mouseY,
                v -> DisplayTool.edit("Display : position", d -> d.center = new Vec3(d.center.x, v, d.center.z)));
        return decimal(g, font, "Position Z", s.center.z, POS_UNIT, -30_000_000, 30_000_000, x, by, w, mouseX, mouseY,
                v -> DisplayTool.edit("Display : position", d -> d.center = new Vec3(d.center.x, d.center.y, v)));
    }

    private static void setRotation(int xDeg, int yDeg, int zDeg) {
        // The arguments are in Y, X, Z order to match the getEulerAnglesYXZ read above.
        Quaternionf q = new Quaternionf()
                .rotationYXZ((float) Math.toRadians(yDeg), (float) Math.toRadians(xDeg), (float) Math.toRadians(zDeg));
        DisplayTool.edit("Display : tourner", d -> d.rotation = q);
    }

    private int blockRows(GuiGraphicsExtractor g, Font font, DisplaySpec s, int x, int by, int w, int mouseX, int mouseY) {
        g.text(font, font.plainSubstrByWidth("Bloc : " + s.block.getBlock().getName().getString(), w), x, by + 3, 0xFFE8E8E8);
        by += 13;
        // Gives the display the active block.
        BlockState active = EditorBlocks.active();
        // Disabled for air and for the block the display already has (same state instance).
        button(g, font, "Mettre le bloc actif", x, by, w, !active.isAir() && active != s.block, mouseX, mouseY,
                () -> DisplayTool.edit("Display : bloc", d -> d.block = active));
        return by + 17;
    }

    private int itemRows(GuiGraphicsExtractor g, Font font, DisplaySpec s, int x, int by, int w, int mouseX, int mouseY) {
        g.text(font, font.plainSubstrByWidth("Objet : " + s.item.getHoverName().getString(), w), x, by + 3, 0xFFE8E8E8);
        by += 13;
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player the stack is empty, which disables the button.
        ItemStack hand = player == null ? ItemStack.EMPTY : player.getMainHandItem();
        button(g, font, "Mettre l'objet en main", x, by, w, !hand.isEmpty(), mouseX, mouseY,
                () -> DisplayTool.edit("Display : objet", d -> d.item = hand.copyWithCount(1)));
        by += 17;
        return list(g, font, "Rendu : ", Arrays.asList(ItemDisplayContext.values()), s.itemContext, c -> c.getSerializedName(),
                x, by, w, mouseX, mouseY, v -> DisplayTool.edit("Display : rendu", d -> d.itemContext = v));
    }

    private int textRows(GuiGraphicsExtractor g, Font font, DisplaySpec s, int x, int by, int w, int mouseX, int mouseY) {
        if (!textFocused) text = s.text;

        // The text field: a click focuses it, Escape or Enter unfocus it. "\n" stands for a line break.
        textField(g, font, text, "Texte (\\n = retour à la ligne)", x, by, w, textFocused && !directEdit(), () -> {
            text = s.text;
            // Same as the marker field: a new undo group per focus session.
            textGroup = DisplayTool.newGroup();
            searching = false;
            focusText(true);
        });
        by += 17;

        // The stored colour joins the 15 known ones for this button when it isn't one of them.
        List<Integer> colors = new ArrayList<>(COLORS);
        // A colour outside the list goes first so the button can show it, and colorName then
        // prints it as hex.
        if (!colors.contains(s.textColor)) colors.addFirst(s.textColor);
        by = list(g, font, "Couleur : ", colors, s.textColor, DisplayEntityWindow::colorName, x, by, w, mouseX, mouseY,
                v -> DisplayTool.edit("Display : couleur", d -> d.textColor = v));

        // Background opacity, in percent of the alpha byte.
        int alpha = Math.round((s.background >>> 24) * 100 / 255f);
        by = slider(g, font, "Fond", alpha, "%", 0, 100, x, by, w, mouseX, mouseY,
                v -> DisplayTool.editMerged("Display : fond", backgroundGroup, d -> d.background = Math.round(v * 2.55f) << 24 | d.background & 0xFFFFFF),
                () -> backgroundGroup = DisplayTool.newGroup());
        // Read once per frame; the button writes the opposite of this value into bit 1.
        boolean shadow = s.flag((byte) 1);
        button(g, font, "Ombre : " + (shadow ? "oui" : "non"), x, by, w, true, mouseX, mouseY,
                () -> DisplayTool.edit("Display : ombre", d -> d.setFlag((byte) 1, !shadow)));
        by += 17;
        by = list(g, font, "Alignement : ", Arrays.asList(Display.TextDisplay.Align.values()),
                Display.TextDisplay.getAlign(s.textFlags), DisplayEntityWindow::alignName, x, by, w, mouseX, mouseY,
                v -> DisplayTool.edit("Display : alignement", d -> {
                    // Bit 8 is set only for LEFT and bit 16 only for RIGHT. CENTER clears both.
                    d.setFlag((byte) 8, v == Display.TextDisplay.Align.LEFT);
                    d.setFlag((byte) 16, v == Display.TextDisplay.Align.RIGHT);
                }));

        // Line width runs from 10 to 2000 in steps of 10.
        return number(g, font, "Largeur de ligne", s.lineWidth, "", 10, 2000, 10, false,
                x, by, w, mouseX, mouseY, v -> DisplayTool.edit("Display : largeur", d -> d.lineWidth = v));
    }

    /** The block/item picker: the search field, the pending create type when nothing is selected,
     * and while the field holds input, its suggestions. Returns the y after the rows. */
    private int searchRows(GuiGraphicsExtractor g, Font font, @Nullable DisplaySpec s, boolean block, int x, int by,
                           int w, int mouseX, int mouseY) {
        boolean focused = searching && textFocused && !directEdit();
        textField(g, font, search, block ? "Rechercher un bloc…" : "Rechercher un objet…", x, by, w, focused, () -> {
            searching = true;
            focusText(true);
        });
        // Completion preview, dimmed after the typed text.
        List<Suggestion> list = suggestions(block);
        String completion = completion(list);
        if (focused && !completion.isEmpty()) {
            // The preview starts just after the typed text. The width is kept at least 0 when the
            // text already fills the field.
            int cx = x + 3 + font.width(search);
            g.text(font, font.plainSubstrByWidth(completion, Math.max(0, w - 6 - font.width(search))), cx, by + 3,
                    0xFF8A8E98);
        }
        by += 16;

        // The × button clears the pending choice; the label then shows that the active block or
        // held item is used.
        if (s == null) { // create mode: what a left click would place
            String chosen = block ? (DisplayTool.createBlock == null ? null : DisplayTool.createBlock.getBlock().getName().getString())
                    : (DisplayTool.createItem.isEmpty() ? null : DisplayTool.createItem.getHoverName().getString());
            if (chosen != null) {
                button(g, font, "À créer : " + chosen + "  ×", x, by, w, true, mouseX, mouseY, () -> {
                    if (block) DisplayTool.createBlock = null;
                    else DisplayTool.createItem = ItemStack.EMPTY;
                });
            } else g.text(font, font.plainSubstrByWidth(block ? "À créer : bloc actif" : "À créer : objet en main", w),
                    x, by + 3, 0xFF8A8E98);
            by += 17;
        }

        // Suggestions, each on its own row: icon, name, id — the whole row clickable.
        if (search.isBlank()) return by;
        if (list.isEmpty()) {
            g.text(font, "Aucun résultat", x, by + 2, 0xFF8A8E98);
            return by + 13;
        }
        for (int i = 0; i < list.size(); i++) {
            Suggestion sug = list.get(i);
            int ry = by + i * SUGGESTION_H;
            boolean over = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + SUGGESTION_H;
            // Mouse hover and keyboard choice get different fills; hover wins when both apply.
            if (over || i == choice) g.fill(x, ry, x + w, ry + SUGGESTION_H, over ? 0xFF4E6C96 : 0xFF2A2C32);
            if (!sug.icon.isEmpty()) g.item(sug.icon, x + 1, ry);
            g.text(font, font.plainSubstrByWidth(sug.name, w - 22), x + 20, ry + 1, 0xFFE8E8E8);
            g.text(font, font.plainSubstrByWidth(sug.id, w - 22), x + 20, ry + 9, 0xFF8A8E98);
            clickArea(x, ry, w, SUGGESTION_H, () -> applySuggestion(sug));
        }
        return by + list.size() * SUGGESTION_H + 2;
    }

    /** Rebuilds the sorted filter results only when the search text (or the kind) changed. */
    private List<Suggestion> suggestions(boolean block) {
        // The key carries the kind, so switching between block and item with the same text still
        // rebuilds the list.
        String key = (block ? "b:" : "i:") + search;
        if (key.equals(suggestedFor)) return suggestions;
        suggestedFor = key;
        // Resets the keyboard choice on every rebuild so it never points past a shorter list.
        choice = 0; // the list changed: back to the best match
        String q = search.toLowerCase(Locale.ROOT).strip();
        // Ids are kept without the minecraft: namespace, so a typed "minecraft:stone" must lose it
        // to match "stone".
        if (q.startsWith("minecraft:")) q = q.substring("minecraft:".length());
        // An empty query caches an empty list under its key, so the registries are not scanned
        // again until the text changes.
        if (q.isEmpty()) return suggestions = List.of();
        final String query = q;
        List<Suggestion> all = new ArrayList<>();
        if (block) {
            for (Block b : BuiltInRegistries.BLOCK) {
                if (b.defaultBlockState().isAir()) continue;
                all.add(new Suggestion(id(BuiltInRegistries.BLOCK.getKey(b)), b.getName().getString(),
                        EditorBlocks.icon(b.defaultBlockState()), b.defaultBlockState(), ItemStack.EMPTY));
            }
        } else {
            for (Item item : BuiltInRegistries.ITEM) {
                if (item == Items.AIR) continue;
                ItemStack stack = new ItemStack(item);
                all.add(new Suggestion(id(BuiltInRegistries.ITEM.getKey(item)), stack.getHoverName().getString(),
                        stack, null, stack));
            }
        }
        // Keeps only entries scoring below 4, then sorts by score and then by shorter id, capped
        // at six. For "stone", the id "stone" (score 0, length 5) comes before "stone_bricks"
        // (score 0, length 12), and "smooth_stone" (score 2 via "_stone") comes after both.
        return suggestions = all.stream()
                .filter(sug -> score(sug, query) < 4)
                .sorted(Comparator.comparingInt((Suggestion sug) -> score(sug, query))
                        .thenComparingInt(sug -> sug.id.length()))
                .limit(SUGGESTIONS).toList();
    }

    /** Drops the minecraft: namespace. */
    private static String id(Identifier key) {
        // Ids from other namespaces keep their full "namespace:path" form.
        return key.getNamespace().equals("minecraft") ? key.getPath() : key.toString();
    }

    /** 0: id prefix, 1: name prefix, 2: start of a word in the name or id, 3: inside either, 4: no match. */
    private static int score(Suggestion sug, String q) {
        String name = sug.name.toLowerCase(Locale.ROOT);
        if (sug.id.startsWith(q)) return 0;
        if (name.startsWith(q)) return 1;
        // A word starts after a space in the name or after an underscore in the id. For "brick",
        // "stone_bricks" scores 2 here.
        if (name.contains(" " + q) || sug.id.contains("_" + q)) return 2;
        return name.contains(q) || sug.id.contains(q) ? 3 : 4;
    }

    /** What Tab appends: the rest of the chosen suggestion's id if it continues what was typed. */
    private String completion(List<Suggestion> list) {
        if (list.isEmpty() || search.isEmpty()) return "";
        // Clamped so a choice left over from a longer list still picks a valid entry.
        String id = list.get(Math.min(choice, list.size() - 1)).id;
        String typed = search.toLowerCase(Locale.ROOT);
        // The typed text is only lowercased here, not stripped or de-namespaced, so "minecraft:st"
        // gets no preview. Typing "stone_b" with "stone_bricks" chosen yields "ricks".
        return id.startsWith(typed) && id.length() > typed.length() ? id.substring(typed.length()) : "";
    }

    /** Validates a picker entry: on the selected entity when there is one (one history entry),
     * into the pending create type otherwise. */
    private void applySuggestion(Suggestion sug) {
        // With nothing selected, the choice becomes the pending create type; the item is copied.
        if (DisplayTool.spec() == null) {
            if (sug.block != null) DisplayTool.createBlock = sug.block;
            else DisplayTool.createItem = sug.item.copy();
        } else if (sug.block != null) {
            DisplayTool.edit("Display : bloc", d -> d.block = sug.block);
        } else {
            DisplayTool.edit("Display : objet", d -> d.item = sug.item.copy());
        }
        // Validating clears the search and leaves the field.
        search = "";
        searching = false;
        focusText(false);
    }

    private boolean searchKey(KeyEvent event) {
        int key = event.key();
        // This is the list cached by the last render, so arrow keys and Enter act on what is on
        // screen.
        List<Suggestion> list = suggestions; // built by this frame's rows
        if (event.isEscape()) { searching = false; focusText(false); }
        else if (key == 43) search = search + completion(list); // Tab: complete
        else if (key == 81 && !list.isEmpty()) choice = (choice + 1) % list.size(); // Down
        else if (key == 82 && !list.isEmpty()) choice = (choice + list.size() - 1) % list.size(); // Up
        else if (key == 40 || key == 88) { // Enter, keypad Enter
            if (!list.isEmpty()) applySuggestion(list.get(Math.min(choice, list.size() - 1)));
        } else if (key == 42 && !search.isEmpty()) { // Backspace
            search = event.hasControlDown() ? ""
                    : search.substring(0, search.offsetByCodePoints(search.length(), -1));
        }
        // Every key is consumed while the picker has focus, even unhandled ones.
        return true; // the whole keyboard belongs to the field
    }

    private static int header(GuiGraphicsExtractor g, Font font, String title, int x, int y, int w) {
        g.text(font, title, x, y + 2, 0xFF7FB8FF);
        g.fill(x, y + 11, x + w, y + 12, 0xFF4A4E5A);
        return y + 15;
    }

    private static String billboardName(Display.BillboardConstraints b) {
        return switch (b) {
            case FIXED -> "non";
            case VERTICAL -> "axe vertical";
            case HORIZONTAL -> "axe horizontal";
            case CENTER -> "oui";
        };
    }

    private static String alignName(Display.TextDisplay.Align a) {
        return switch (a) {
            case CENTER -> "centré";
            case LEFT -> "gauche";
            case RIGHT -> "droite";
        };
    }

    /** The button's colour name, or its hex code for a custom one. */
    private static String colorName(int rgb) {
        int i = COLORS.indexOf(rgb);
        return i >= 0 ? COLOR_NAMES[i] : String.format("#%06X", rgb);
    }

    /** Pushes the text to the entity — called by the field as you type, merged into one undo. */
    private void applyText() {
        // The current text is captured so the edit stores this value.
        String value = text;
        // The history label depends on whether a marker or a text display is selected.
        DisplayTool.editMerged(DisplayTool.selectedKind() == Kind.MARKER ? "Marker : nom" : "Display : texte",
                textGroup, d -> d.text = value);
    }

    /** Shared by the text and marker fields: Enter/Esc unfocus, Backspace deletes (Ctrl: all).
     * False when no field is focused. */
    @Override
    boolean keyPressed(KeyEvent event) {
        if (!textFocused) return false;
        // The picker takes the keys only while its field is the focused one; otherwise they go to
        // the text or name field.
        if (searching && !directEdit()) return searchKey(event);
        int key = event.key();
        if (key == 40 || key == 88 || event.isEscape()) focusText(false); // Enter, keypad Enter
        else if (key == 42 && !text.isEmpty()) { // Backspace
            text = event.hasControlDown() ? "" : text.substring(0, text.offsetByCodePoints(text.length(), -1));
            // Each deletion is pushed at once and merged into the session's undo entry.
            applyText();
        }
        return true;
    }

    @Override
    boolean charTyped(CharacterEvent event) {
        if (!textFocused) return false;
        if (searching && !directEdit()) { // the picker field: up to 40 characters, no control characters
            // Length is counted in chars, capped at 40; control characters are dropped.
            if (search.length() < 40 && !Character.isISOControl(event.codepoint()))
                search = search + event.codepointAsString();
            return true;
        }
        if (text.length() < TEXT_MAX) {
            text = text + event.codepointAsString();
            applyText();
        }
        return true;
    }
}
