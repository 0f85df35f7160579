/*
 * Shows a non-pausing menu of icon cells, grouped into titled sections laid out in horizontal
 * bands: tools, then ready non-shared capabilities, then shared capabilities with world entries
 * beside game modes, then the remaining context entries. Each cell holds suppliers and callbacks
 * rather than values, so every frame reads the current tool, capability and entry state. layout()
 * recomputes positions from the current screen size each time it is called; rendering,
 * hit-testing, clicks and scrolls all go through it, so they agree on the geometry. tick() closes
 * the screen once the menu key is released, and init()/removed() restore and save the cursor
 * position through MenuCursor.
 */
package fr.jalronor.blockedit.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.capability.CapabilityState;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.context.ContextEntry;
import fr.jalronor.blockedit.client.context.ContextMenu;
import fr.jalronor.blockedit.client.tools.BuilderTool;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Menu affiché tant que la touche de menu est maintenue, en grilles de cases réparties en sections toutes
 * visibles en même temps : outils, capacités, monde et mode de jeu, puis affichage / navigation / outils.
 * Le jeu n'est pas mis en pause ; le menu se ferme dès que la touche est relâchée.
 */
public final class ToolMenuScreen extends Screen {
    /**
     * Side of a square cell in GUI pixels: the background is inset 1 px on each side, and the 16
     * px icon drawn at +4 sits centered.
     */
    private static final int CELL = 24;

    /** Espacement vertical entre deux bandes de sections. */
    private static final int SECTION_GAP = 36;
    /** Espacement horizontal entre deux sections d'une même bande. */
    private static final int SECTION_SPACING = 16;
    /** Colonnes maximales d'une section ; au-delà, les cases passent à la ligne suivante. */
    private static final int PER_ROW = 9;

    /**
     * An active cell uses its own activeColor (ACTIVE, or SELECTED_TOOL for tools); only inactive
     * cells fall back to HOVERED or IDLE, so the active state wins over hover.
     */
    private static final int ACTIVE = 0xFF3A8A3A;
    private static final int SELECTED_TOOL = 0xFF3A6EA5;
    private static final int HOVERED = 0xFF555555;
    private static final int IDLE = 0xFF2A2A2A;

    /** Une case de section : icône, état (fond coloré), libellé, clic et éventuel scroll. */
    private record Cell(Supplier<ItemStack> icon, BooleanSupplier active, int activeColor,
                        Supplier<String> label, IntConsumer click, @Nullable DoubleConsumer scroll) {
    }

    /**
     * idleLabel is drawn under the section when none of its cells is hovered; an empty string
     * draws nothing.
     */
    private record Section(String title, List<Cell> cells, Supplier<String> idleLabel) {
        int cols() {
            // Caps the width at PER_ROW, so 12 cells give 9 columns and 4 cells give 4.
            return Math.min(cells.size(), PER_ROW);
        }

        int rows() {
            // Ceiling division: 12 cells give (12 + 8) / 9 = 2 rows, 9 give 1, and 0 give 0.
            return (cells.size() + PER_ROW - 1) / PER_ROW;
        }
    }

    /** Une section placée à l'écran, pour la mise en page, le rendu et les clics. */
    private record Placed(Section section, int x, int y) {
    }

    /**
     * One ItemStack per icon Item for context entries, reused across frames instead of being built
     * on every render.
     */
    private final Map<Item, ItemStack> icons = new HashMap<>();
    private final List<List<Section>> bands;
    private boolean cursorRestored;

    public ToolMenuScreen() {
        super(Lang.lit("Menu BlockEdit"));
        // Only ready capabilities appear; shared ones go to the world section and the others to
        // the capabilities section.
        List<Capability> caps = Arrays.stream(Capability.values()).filter(c -> c.ready() && !c.shared()).toList();
        List<Capability> worldCaps = Arrays.stream(Capability.values()).filter(c -> c.ready() && c.shared()).toList();
        // Copied into an ArrayList because the world context entries are appended after the
        // capability cells.
        List<Cell> world = new ArrayList<>(worldCaps.stream().map(this::capabilityCell).toList());
        ContextMenu.WORLD.forEach(e -> world.add(entryCell(e)));
        // Each inner list is one band drawn on a single row; the third band places two sections
        // side by side.
        bands = List.of(
            List.of(new Section("Sélection / Édition",
                ToolSlot.TOOLS.stream().map(this::toolCell).toList(), () -> ToolSlot.current().name().getString())),
            List.of(new Section("Capacités", caps.stream().map(this::capabilityCell).toList(), () -> "")),
            List.of(
                new Section("Monde", world, () -> ""),
                new Section("Mode de jeu",
                    ContextMenu.GAME_MODES.stream().map(this::entryCell).toList(), () -> "")),
            List.of(new Section("Affichage / Navigation / Outils",
                ContextMenu.ENTRIES.stream().map(this::entryCell).toList(), () -> "")));
    }

    private Cell toolCell(BuilderTool tool) {
        return new Cell(tool::icon,
            () -> tool == ToolSlot.current() && ToolSlot.isSelected(),
            SELECTED_TOOL,
            () -> tool.name().getString(),
            button -> {
                ToolSlot.select(tool);
                // Picking a tool closes the menu right away; capability and entry cells leave it
                // open.
                onClose();
            },
            null);
    }

    private Cell capabilityCell(Capability c) {
        return new Cell(() -> Capabilities.icon(c), () -> CapabilityState.has(c), ACTIVE,
            () -> c.displayName()
                + (CapabilityState.has(c) ? " §a(activée)" : " §7(désactivée)")
                + (switch (c) {
                    case INFINITE_REACH -> " §f— limite " + CapabilityState.reach() + " blocs §7(molette)";
                    case REPLACE -> " §f— Type Replace : "
                        + (Capabilities.typeReplace() ? "§aoui" : "§cnon") + " §7(clic D)";
                    default -> "";
                }),
            button -> {
                // On REPLACE, button 3 toggles the type-replace flag instead of the capability
                // itself; any other button, or any other capability, toggles the capability.
                if (button == 3 && c == Capability.REPLACE) Capabilities.toggleTypeReplace();
                else Capabilities.toggle(c);
            },
            c == Capability.INFINITE_REACH ? Capabilities::scrollReach : null);
    }

    private Cell entryCell(ContextEntry e) {
        // The entry's icon supplier is read on each frame, and computeIfAbsent keeps a single
        // stack per returned item.
        return new Cell(() -> icons.computeIfAbsent(e.icon().get(), ItemStack::new),
            e.active(), ACTIVE,
            () -> e.name() + e.detail().get(),
            e.onClick(), e.onScroll());
    }

    @Override
    public void tick() {
        // Polls the physical key bound to the menu mapping on every tick, so letting go closes the
        // menu without needing a key-release event.
        if (!InputConstants.isKeyDown(KeyMappingHelper.getBoundKeyOf(ToolSlot.menuKey()).getValue())) onClose();
    }

    @Override
    protected void init() {
        super.init();
        // Première init seulement : remet le curseur à sa position mémorisée. Les reconstructions de la mise
        // en page (redimensionnement) ne bougent pas le curseur.
        if (!cursorRestored) MenuCursor.restore();
        cursorRestored = true;
    }

    @Override
    public void removed() {
        // Stores the cursor position on close so that the next menu's first init can put it back.
        MenuCursor.save();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // la partie continue derrière
    }

    private int boxWidth(Section s) {
        // The box is as wide as its cells or as its title plus 8 px, whichever is larger; narrow
        // cell grids are then centered inside it.
        return Math.max(s.cols() * CELL, font.width(s.title()) + 8);
    }

    private List<Placed> layout() {
        // Starting at -SECTION_GAP means n bands add only n - 1 gaps: band heights of 1, 1, 1 and
        // 2 rows give 5 × 24 + 3 × 36 = 228 px.
        int total = -SECTION_GAP;
        for (List<Section> band : bands)
            total += band.stream().mapToInt(Section::rows).max().orElse(1) * CELL + SECTION_GAP;
        // Centers the bands vertically, then shifts down 8 px.
        int y = height / 2 - total / 2 + 8;
        List<Placed> placed = new ArrayList<>();
        for (List<Section> band : bands) {
            // Band width is the sum of its box widths plus one SECTION_SPACING between each pair,
            // centered on the screen.
            int bandWidth = (band.size() - 1) * SECTION_SPACING;
            for (Section s : band) bandWidth += boxWidth(s);
            int x = width / 2 - bandWidth / 2;
            for (Section s : band) {
                int w = boxWidth(s);
                // The stored x is where the cells start, offset into the box by half the spare
                // width; the renderer undoes this offset to find the box edge.
                placed.add(new Placed(s, x + (w - s.cols() * CELL) / 2, y));
                x += w + SECTION_SPACING;
            }
            y += band.stream().mapToInt(Section::rows).max().orElse(1) * CELL + SECTION_GAP;
        }
        return placed;
    }

    /** Position d'une case : les lignes incomplètes sont centrées sous leur section. */
    private static int cellX(Placed p, int row, int col) {
        // Cells in this row: 9 for full rows, the remainder for the last one. With 12 cells, row 1
        // has 3, shifted (9 - 3) × 24 / 2 = 72 px to be centered.
        int count = Math.min(PER_ROW, p.section.cells.size() - row * PER_ROW);
        return p.x + (p.section.cols() - count) * CELL / 2 + col * CELL;
    }

    @Nullable
    private Cell cellAt(double mouseX, double mouseY) {
        for (Placed p : layout()) {
            // Sections are tested in layout order; the first one whose rows and columns contain
            // the point wins.
            int row = (int) Math.floor((mouseY - p.y) / CELL);
            if (mouseY < p.y || row >= p.section.rows()) continue;
            int count = Math.min(PER_ROW, p.section.cells.size() - row * PER_ROW);
            int col = (int) Math.floor((mouseX - cellX(p, row, 0)) / CELL);
            // col < count keeps the index inside a partial last row; the x test rejects points
            // left of the row, where col would be negative.
            if (mouseX >= cellX(p, row, 0) && col < count) return p.section.cells.get(row * PER_ROW + col);
        }
        // Points between or outside sections give null, so clicks and scrolls there go to the base
        // Screen.
        return null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        // Computed once per frame from the same layout used for drawing, so highlight and label
        // match the hit-test.
        Cell hovered = cellAt(mouseX, mouseY);
        for (Placed p : layout()) {
            Section s = p.section;
            int w = boxWidth(s);
            int bx = p.x - (w - s.cols() * CELL) / 2;
            int bottom = p.y + s.rows() * CELL;
            graphics.fill(bx - 4, p.y - 16, bx + w + 4, bottom + 16, 0xC0101010);
            graphics.centeredText(font, s.title(), bx + w / 2, p.y - 12, 0xFFFFFFFF);
            Cell labelled = null;
            for (int i = 0; i < s.cells.size(); i++) {
                Cell c = s.cells.get(i);
                int x = cellX(p, i / PER_ROW, i % PER_ROW);
                int y = p.y + i / PER_ROW * CELL;
                int bg = c.active().getAsBoolean() ? c.activeColor() : c == hovered ? HOVERED : IDLE;
                graphics.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, bg);
                graphics.item(c.icon().get(), x + 4, y + 4);
                if (c == hovered) labelled = c;
            }
            // Only the section containing the hovered cell swaps its idle label for that cell's
            // label.
            String label = labelled != null ? labelled.label().get() : s.idleLabel().get();
            if (!label.isEmpty()) graphics.centeredText(font, label, bx + w / 2, bottom + 4, 0xFFFFFF80);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Cell c = cellAt(event.x(), event.y());
        if (c != null) {
            // Passes the raw button index to the cell, so each cell decides what each button does.
            c.click().accept(event.button());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        Cell c = cellAt(mouseX, mouseY);
        // Scrolls with no vertical part, and cells without a scroll handler, fall through to the
        // base Screen.
        if (c != null && c.scroll() != null && scrollY != 0) {
            c.scroll().accept(scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
