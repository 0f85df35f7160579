/*
 * Edits one 2D profile, a grid of block states, in a fullscreen window. `open` puts a copy of the
 * profile in static state. Each `content` call draws a left column (name, size, brush, block
 * search, property cyclers, help, buttons) and the grid to its right. While drawing, it records
 * the grid's origin and cell size, which `cellAt` and `oriented` later use to turn mouse positions
 * into cells. Clicks and drags go through `paint`, which places, erases or picks a block, or moves
 * the anchor. `saveProfile` stores the copy and removes the old entry after a rename.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.draw.PathTool;
import fr.jalronor.blockedit.client.draw.Profiles;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jspecify.annotations.Nullable;

/** Edits a 2D profile on a grid, one block per cell. */
final class ProfileEditorWindow extends EditorWindow {

    /**
     * Cap applied only when typing into the name; `length()` counts UTF-16 units, not code points.
     */
    private static final int NAME_MAX = 48;

    /**
     * Copy of the profile being edited, shared by every instance; null means no profile is open,
     * so `content` shows a placeholder and the key handlers ignore input.
     */
    private static Profiles.@Nullable Profile editing;

    /**
     * Name the profile was stored under before editing; `saveProfile` deletes that entry after a
     * rename, and null means there is nothing to delete.
     */
    private static @Nullable String originalName;

    /**
     * Block painted on the grid; static, so it survives closing and reopening the window.
     */
    private static BlockState brush = Blocks.STONE.defaultBlockState();

    /**
     * When set, left clicks move the anchor instead of painting, and drags change nothing.
     */
    private static boolean anchorMode;

    /**
     * Screen position and cell size of the grid, rewritten on every draw; `cell` starts at 0, so
     * `cellAt` returns null until the first draw.
     */
    private int gridX;

    private int gridY;

    private int cell;

    /**
     * Vertical pixel offset of the left column, clamped each frame against the height measured on
     * the previous frame.
     */
    private int scroll;

    private int contentHeight;

    /**
     * Block under the cursor on the grid, reset each frame, shown in the info line.
     */
    private @Nullable BlockState hovered;

    ProfileEditorWindow() {
        super("profile-editor", "Profil 2D", 260, 420, false);
        fullscreen = true;
    }

    /**
     * The copy means the stored profile stays unchanged until saved; the editor's active block
     * replaces the brush unless it is air.
     */
    static void open(Profiles.Profile p, @Nullable String original) {
        BlockFaces.clear();
        editing = p.copy(p.name);
        originalName = original;
        BlockState active = EditorBlocks.active();
        if (!active.isAir()) brush = active;
        EditorWindows.show(ProfileEditorWindow.class);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mouseX, int mouseY) {
        Profiles.Profile p = editing;
        if (p == null) {
            g.text(font, font.plainSubstrByWidth("Aucun profil ouvert (fenêtre Chemin)", w), x, y + 2, 0xFF8A8E98);
            return;
        }

        int pw = Math.min(190, (int) (w / 3));
        // Uses the previous frame's `contentHeight`: with 500 px of content and `h` 420, the
        // scroll stays within 0 to 80.
        scroll = Math.clamp(scroll, 0, Math.max(0, contentHeight - h));

        int by = y - scroll;
        // The name field counts as focused only when text focus is on and the search field is not;
        // clicking it clears `searching`, so typed keys go to the name.
        textField(g, font, p.name, "Nom du profil", x, by, pw, textFocused && !searching, () -> {
            searching = false;
            focusText(true);
        });
        by += 19;
        by = number(g, font, "Largeur", p.width, "", 1, 64, 1, false, x, by, pw, mouseX, mouseY,
                v -> p.resize(v, p.height));
        by = number(g, font, "Hauteur", p.height, "", 1, 64, 1, false, x, by, pw, mouseX, mouseY,
                v -> p.resize(p.width, v));

        // Brush row: the block painted on the grid.
        g.fill(x, by, x + 18, by + 18, 0xFF2A2C32);
        // An item icon stands in when `BlockFaces.draw` reports it drew nothing.
        if (!BlockFaces.draw(g, brush, x + 1, by + 1, 16, 0xFF)) {
            g.item(EditorBlocks.icon(brush), x + 1, by + 1);
        }
        g.text(font, font.plainSubstrByWidth(brush.getBlock().getName().getString(), pw - 22), x + 22, by + 5, 0xFFE8E8E8);
        by += 20;
        BlockState active = EditorBlocks.active();
        // Two buttons share the row with a 4 px gap: with `pw` 190, each is 93 px wide.
        int bw = (pw - 4) / 2;
        // Disabled while the active block is air; the lambda captures the active block read in
        // this frame.
        button(g, font, "Bloc actif", x, by, bw, !active.isAir(), mouseX, mouseY, () -> brush = active);
        button(g, font, anchorMode ? "Mode : ancrage" : "Mode : poser", x + bw + 4, by, bw, true, mouseX, mouseY, () -> anchorMode = !anchorMode);
        if (anchorMode) g.outline(x + bw + 4, by, bw, 14, 0xFF7FB8FF);
        by += 17;

        by = blockList(g, font, x, by, pw, mouseX, mouseY);

        // One cycler per property of the brush (stairs: facing, half, shape…).
        for (Property<?> prop : brush.getProperties()) by = property(g, font, prop, x, by, pw, mouseX, mouseY);
        by += 2;
        for (String line : new String[] {
            "Clic G = poser (Maj = prendre)", "Clic D = effacer · glisser = peindre",
            "Orientation : partie de la case visée", "(escalier : coin, dalle : haut / bas…)"
        }) {
            g.text(font, font.plainSubstrByWidth(line, pw), x, by + 2, 0xFF8A8E98);
            by += 11;
        }

        by += 4;
        button(g, font, "Enregistrer", x, by, pw, true, mouseX, mouseY, this::saveProfile);
        by += 17;
        // Clears every cell but keeps the size and anchor.
        button(g, font, "Vider", x, by, pw, true, mouseX, mouseY, () -> Arrays.fill(p.cells, null));
        by += 17;
        // Dropping `editing` makes the window show its placeholder until `open` is called again.
        button(g, font, "Fermer", x, by, pw, true, mouseX, mouseY, () -> {
            editing = null;
            visible = false;
        });
        by += 17;
        // Column height without scrolling: the final `by` plus the scroll that was subtracted at
        // the start.
        contentHeight = by + scroll - y;

        // The grid: as large as the remaining space allows.
        int gx0 = x + pw + 10;
        int gw = (x + w) - gx0;
        int gh = h - 16;
        // Largest square cell that fits both dimensions, clamped to 4..64. With `gw` 600, `gh` 400
        // and a 10×8 profile, that is min(60, 50) = 50. `gh` keeps 16 px for the info line.
        cell = Math.clamp(Math.min(gw / p.width, gh / p.height), 4, 64);
        // Centers the grid in the free area; near the 4 px minimum the offset can turn negative.
        gridX = gx0 + (gw - cell * p.width) / 2;
        gridY = y + (gh - cell * p.height) / 2;
        hovered = null;

        int[] over = cellAt(mouseX, mouseY);
        for (int cy = 0; cy < p.height; cy++) {
            for (int cx = 0; cx < p.width; cx++) {
                int px = gridX + cx * cell;
                // Rows are flipped so that profile row 0 is drawn at the bottom of the grid.
                int py = gridY + (p.height - 1 - cy) * cell;
                boolean hover = over != null && over[0] == cx && over[1] == cy;
                // Filling to `cell - 1` leaves a 1 px gap between cells.
                g.fill(px, py, px + cell - 1, py + cell - 1, hover ? 0xFF4E6C96 : 0xFF2A2C32);
                BlockState s = p.get(cx, cy);
                if (s != null) drawCell(g, s, px, py, cell - 1, 0xFF);
                if (cx == p.anchorX && cy == p.anchorY)
                    g.outline(px - 1, py - 1, cell + 1, cell + 1, 0xFFFFD040); // yellow = ancrage
                if (hover) {
                    hovered = s;
                    // Translucent preview, at alpha 0x90, of the block a click would place with
                    // the orientation it would get.
                    if (!anchorMode) drawCell(g, oriented(brush, mouseX, mouseY), px, py, cell - 1, 0x90);
                }
            }
        }
        // Shows the hovered state without its namespace prefix, otherwise the block count.
        String info = hovered != null
                ? BlockStateParser.serialize(hovered).replace("minecraft:", "")
                : p.blocks() + " blocs · cadre jaune = ancrage (sur la courbe)";
        g.text(font, font.plainSubstrByWidth(info, gw), gx0, y + h - 11, 0xFF8A8E98);
    }

    /** A block drawn on the grid: its saved texture, its color when there is none. */
    static void drawCell(GuiGraphicsExtractor g, BlockState s, int px, int py, int size, int alpha) {
        if (BlockFaces.draw(g, s, px, py, size, alpha)) return;
        // Puts the alpha in the top byte over the block's map color RGB, read with an empty world
        // at the origin.
        int c = (alpha & 0xFF) << 24 | s.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
        g.fill(px, py, px + size, py + size, c);
    }

    /** Orients the brush toward the part of the cell under the cursor. */
    private BlockState oriented(BlockState s, double mx, double my) {
        if (cell <= 0) return s;
        // Fraction of the cell under the cursor, with y flipped. With cell 20, `mx - gridX` 15 and
        // `my - gridY` 43: fx is 0.75 (right) and fy is 1 - 0.15 = 0.85 (top).
        double fx = (mx - gridX) / cell % 1.0;
        double fy = 1.0 - ((my - gridY) / cell) % 1.0; // flipped so that up is positive
        boolean left = fx < 0.5;
        boolean top = fy >= 0.5;
        double dx = fx - 0.5;
        double dy = fy - 0.5;
        // Nearest edge by the larger offset from the center, with ties going vertical; the example
        // above gives dx 0.25 and dy 0.35, so UP.
        Direction edge = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? Direction.WEST : Direction.EAST)
                : dy > 0 ? Direction.UP : Direction.DOWN;
        // The central zone is within 0.2 of the middle on both axes, about 40% of the cell's
        // width.
        boolean center = Math.abs(dx) < 0.2 && Math.abs(dy) < 0.2;

        // The cases are tried in order and the first match returns. Stairs face west or east by
        // side and take their half from the top or bottom.
        if (s.getBlock() instanceof StairBlock) {
            return s.setValue(BlockStateProperties.HORIZONTAL_FACING, left ? Direction.WEST : Direction.EAST)
                    .setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM);
        }
        // Double slabs skip this case and fall through to the later checks.
        if (s.hasProperty(BlockStateProperties.SLAB_TYPE) && s.getValue(BlockStateProperties.SLAB_TYPE) != SlabType.DOUBLE) {
            return s.setValue(BlockStateProperties.SLAB_TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
        }
        // A trapdoor near the top or bottom edge lies closed in that half; near a side it opens,
        // faces away from that edge and takes its half from the cursor's height.
        if (s.getBlock() instanceof TrapDoorBlock) {
            if (edge.getAxis() == Direction.Axis.Y) return s.setValue(BlockStateProperties.OPEN, false)
                    .setValue(BlockStateProperties.HALF, edge == Direction.UP ? Half.TOP : Half.BOTTOM);
            return s.setValue(BlockStateProperties.OPEN, true)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, edge.getOpposite())
                    .setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM);
        }
        // Center gives Z (into the screen), a top or bottom edge gives Y, and a side gives X.
        if (s.hasProperty(BlockStateProperties.AXIS)) {
            return s.setValue(BlockStateProperties.AXIS,
                    center ? Direction.Axis.Z : (edge.getAxis() == Direction.Axis.Y ? Direction.Axis.Y : Direction.Axis.X));
        }
        // Center faces SOUTH; otherwise the block faces the nearest edge.
        if (s.hasProperty(BlockStateProperties.FACING)) {
            return s.setValue(BlockStateProperties.FACING, center ? Direction.SOUTH : edge);
        }
        // Only side edges change a horizontal facing; near the top or bottom, the brush keeps its
        // facing.
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && edge.getAxis() == Direction.Axis.X) {
            s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, edge);
        }
        if (s.hasProperty(BlockStateProperties.HALF)) s = s.setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM);
        return s;
    }

    /** Cycles one property of the brush (stairs: shape, half, waterlogged…). */
    private <T extends Comparable<T>> int property(
        GuiGraphicsExtractor g, Font font, Property<T> prop, int x, int y, int w, int mouseX, int mouseY
    ) {
        // Label shows the property name and its current value on the brush.
        String label = prop.getName() + " : " + prop.getName(brush.getValue(prop));
        // Backward via cycleBack (Property has no previous value), forward via cycle.
        cycler(g, font, label, x, y, w, mouseX, mouseY, () -> brush = cycleBack(brush, prop), () -> brush = brush.cycle(prop));
        return y + 17;
    }

    /**
     * `floorMod` wraps the step back, so the first value goes to the last.
     */
    private static <T extends Comparable<T>> BlockState cycleBack(BlockState s, Property<T> prop) {
        var values = new ArrayList<>(prop.getPossibleValues());
        int i = values.indexOf(s.getValue(prop));
        return s.setValue(prop, values.get(Math.floorMod(i - 1, values.size())));
    }

    /** Block search + scrolling icon grid (18 px cells, 6 rows). */
    private String query = "";

    /**
     * True when typed text goes to the block search, false when it goes to the profile name.
     */
    private boolean searching;

    /**
     * Query that `filtered` was built for; starting as null forces the first build.
     */
    private @Nullable String filteredFor;

    private List<Block> filtered = List.of();

    /**
     * First visible row of the block list.
     */
    private int listRow;

    /**
     * Block list rectangle from the last draw, used by `scrolled` for hit testing.
     */
    private int listX;

    private int listY;

    private int listW;

    private int listH;

    /**
     * Mouse position from the last draw, since `scrolled` receives only the wheel amount.
     */
    private double mouseXLast;

    private double mouseYLast;

    /**
     * Rebuilds only when the query changes, then jumps back to the top. It keeps non-air blocks
     * that have an icon and whose display name or registry id contains the lowercased, trimmed
     * query.
     */
    private List<Block> filtered() {
        if (!query.equals(filteredFor)) {
            String q = query.toLowerCase(Locale.ROOT).trim();
            filtered = BuiltInRegistries.BLOCK.stream()
                .filter(b -> !b.defaultBlockState().isAir() && !EditorBlocks.icon(b.defaultBlockState()).isEmpty())
                .filter(b -> q.isEmpty()
                    || b.getName().getString().toLowerCase(Locale.ROOT).contains(q)
                    || BuiltInRegistries.BLOCK.getKey(b).toString().contains(q))
                .toList();
            filteredFor = query;
            listRow = 0;
        }
        return filtered;
    }

    private int blockList(GuiGraphicsExtractor g, Font font, int x, int by, int w, int mouseX, int mouseY) {
        mouseXLast = mouseX;
        mouseYLast = mouseY;
        textField(g, font, query, "Rechercher…", x, by, w, textFocused && searching, () -> {
            searching = true;
            focusText(true);
        });
        by += 19;

        List<Block> blocks = filtered();
        // 18 px columns, at least one. With `w` 190 there are 10 columns; 95 blocks make 10 rows,
        // so `listRow` is clamped to 0..4.
        int cols = Math.max(1, w / 18);
        int rows = (blocks.size() + cols - 1) / cols;
        int visible = 6;
        listRow = Math.clamp(listRow, 0, Math.max(0, rows - visible));
        listX = x;
        listY = by;
        listW = cols * 18;
        listH = visible * 18;
        g.fill(x, by, x + listW, by + listH, 0xFF2A2C32);
        String hover = null;
        // Draws only the blocks in the six visible rows.
        for (int i = listRow * cols; i < Math.min(blocks.size(), (listRow + visible) * cols); i++) {
            Block b = blocks.get(i);
            int cx = x + (i % cols) * 18;
            int cy = by + ((i / cols) - listRow) * 18;
            boolean over = mouseX >= cx && mouseX < cx + 18 && mouseY >= cy && mouseY < cy + 18;
            // The hovered cell and the brush's block are both highlighted, and hover wins.
            if (over || b == brush.getBlock()) g.fill(cx, cy, cx + 18, cy + 18, over ? 0xFF4E6C96 : 0xFF7FB8FF);
            g.item(EditorBlocks.icon(b.defaultBlockState()), cx + 1, cy + 1);
            if (over) hover = b.getName().getString();
            // Click regions are registered on each draw; a click sets the brush to the block's
            // default state.
            clickArea(cx, cy, 18, 18, () -> brush = b.defaultBlockState());
        }
        by += listH + 2;
        g.text(font, font.plainSubstrByWidth(hover != null ? hover : blocks.size() + " blocs", w), x, by, hover != null ? 0xFFE8E8E8 : 0xFF8A8E98);
        return by + 12;
    }

    @Override
    boolean scrolled(double amount) {
        // Inside the list, each wheel notch moves one row; elsewhere, it scrolls the column 17 px.
        // Both are clamped on the next draw.
        if (mouseXLast >= listX && mouseXLast < listX + listW && mouseYLast >= listY && mouseYLast < listY + listH) {
            listRow -= (int) Math.signum(amount);
        } else {
            scroll -= (int) Math.signum(amount) * 17;
        }
        return true;
    }

    @Override
    boolean dropped(BlockState state, EditorWindow from, int fromIndex, double mx, double my) {
        // Air is refused; any other dropped state, with its properties, becomes the brush.
        if (state.isAir()) return false;
        brush = state;
        return true;
    }

    /** Edits the focused field: the profile name or the block search. */
    @Override
    boolean keyPressed(KeyEvent event) {
        // Consumes every key while a field is focused, so other keys do not reach other handlers.
        if (!textFocused || editing == null) return false;
        int key = event.key();
        // 40 / 88 = return / keypad return, 42 = backspace
        if (key == 40 || key == 88 || event.isEscape()) {
            focusText(false);
        } else if (key == 42) {
            String v = searching ? query : editing.name;
            // Removes the last code point, so surrogate pairs stay whole; with Ctrl held, it
            // clears the field.
            if (!v.isEmpty()) v = event.hasControlDown() ? "" : v.substring(0, v.offsetByCodePoints(v.length(), -1));
            if (searching) query = v;
            else editing.name = v;
        }
        return true;
    }

    @Override
    boolean charTyped(CharacterEvent event) {
        if (!textFocused || editing == null) return false;
        // Search text is unbounded; the name stops growing at `NAME_MAX`.
        if (searching) query = query + event.codepointAsString();
        else if (editing.name.length() < NAME_MAX) editing.name = editing.name + event.codepointAsString();
        return true;
    }

    /**
     * The empty check uses the cleaned name, but the profile saves as it stands. After a
     * successful save, the old entry is deleted only if its name differs ignoring case, and
     * `originalName` follows the new name so a later rename removes this one. The path tool then
     * selects the profile.
     */
    private void saveProfile() {
        Profiles.Profile p = editing;
        if (p == null) return;
        String name = Profiles.clean(p.name);
        if (name.isEmpty()) {
            ToolSlot.overlay("§cDonnez un nom au profil.");
            return;
        }
        if (Profiles.save(p)) {
            if (originalName != null && !originalName.equalsIgnoreCase(name)) Profiles.delete(originalName);
            originalName = p.name;
            PathTool.profile = p.name;
            ToolSlot.overlay("§aProfil enregistré : §f" + p.name);
        } else {
            ToolSlot.overlay("§cProfil non enregistré.");
        }
    }

    /** Grid coordinates under the cursor, or null when off the grid. */
    private int @Nullable [] cellAt(double mx, double my) {
        Profiles.Profile p = editing;
        if (p == null || cell <= 0) return null;
        // Floor division maps the pixel to a column and a screen row, then the row is flipped:
        // with `gridY` 50, cell 20, height 8 and `my` 75, the row is 1, giving y 6.
        int cx = (int) Math.floor((mx - gridX) / cell);
        int row = (int) Math.floor((my - gridY) / cell);
        if (cx < 0 || row < 0 || cx >= p.width || row >= p.height) return null;
        return new int[] {cx, p.height - 1 - row};
    }

    /** Last cursor position, used to orient painted blocks. */
    private double lastX;

    private double lastY;

    @Override
    boolean contentClicked(double mx, double my) {
        // Remembered so that `paint` orients the block from the click position.
        lastX = mx;
        lastY = my;
        int[] c = cellAt(mx, my);
        // Clicks off the grid fall back to the base window's handling.
        if (c == null) return super.contentClicked(mx, my);
        // Clicking the grid ends text editing.
        if (textFocused) focusText(false);
        // `paint` treats 3 as erase and any other value as a left action.
        paint(c, 1);
        return true;
    }

    @Override
    boolean contentRightClicked(double mx, double my) {
        lastX = mx;
        lastY = my;
        int[] c = cellAt(mx, my);
        if (c == null) return false;
        paint(c, 3);
        return true;
    }

    @Override
    boolean contentDragged(double mx, double my, int button) {
        lastX = mx;
        lastY = my;
        int[] c = cellAt(mx, my);
        if (c == null) return false;
        // Dragging in anchor mode still consumes the event but changes nothing.
        if (!anchorMode) paint(c, button);
        return true;
    }

    private void paint(int[] c, int button) {
        paint(c, button, lastX, lastY);
    }

    /**
     * Checked in order: erase, then anchor, then Shift to pick the cell's block as the brush, then
     * place the brush oriented at the cursor.
     */
    private void paint(int[] c, int button, double mx, double my) {
        Profiles.Profile p = editing;
        if (p == null) return;
        if (button == 3) {
            p.set(c[0], c[1], null);
        } else if (anchorMode) {
            p.anchorX = c[0];
            p.anchorY = c[1];
        } else if (Minecraft.getInstance().hasShiftDown()) {
            BlockState s = p.get(c[0], c[1]);
            if (s != null) brush = s;
        } else {
            p.set(c[0], c[1], oriented(brush, mx, my));
        }
    }

}
