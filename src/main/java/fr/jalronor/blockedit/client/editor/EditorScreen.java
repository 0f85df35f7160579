/*
 * Draws the block editor's interface over the live 3D view and routes all mouse and keyboard input
 * for it. The interface has a menu bar, a tool bar, docked and floating windows, and gizmo and
 * tool gestures, all drawn at a user-set scale. Each frame, extractScaled calls layout() to turn
 * every window's stored dock, group, w, h and dockH into screen rectangles (sx, sy, sw, sh). It
 * then refreshes the hover state (hoveredBlock, tool rays) and draws each layer in its own
 * stratum. A press records pending state (dragging, resizing, splitUpper/splitLower,
 * pendingDetach, pressedBlock, cornerClick), a drag updates it, and a release commits docking,
 * tabbing or block drops and clears it. Rotation grabs the OS cursor until released, and removed()
 * undoes the camera, gizmo, brush, paste and no-clip state the screen set up.
 */
package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.client.annotate.Annotations;
import fr.jalronor.blockedit.client.annotate.ReferenceImage;
import fr.jalronor.blockedit.client.annotate.Ruler;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.brush.Brush;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.clipboard.Placement;
import fr.jalronor.blockedit.client.display.DisplayOptions;
import fr.jalronor.blockedit.client.draw.SchematicExport;
import fr.jalronor.blockedit.client.draw.ShapeTool;
import fr.jalronor.blockedit.client.draw.TextTool;
import fr.jalronor.blockedit.client.mixin.MouseHandlerAccessor;
import fr.jalronor.blockedit.client.ops.EditorOperations;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.ops.TerrainOperations;
import fr.jalronor.blockedit.client.selection.Selection;
import fr.jalronor.blockedit.client.selection.SelectionOps;
import fr.jalronor.blockedit.client.world.Views;

import java.util.List;
import java.util.TreeMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Editor mode screen: a menu bar, a tool bar and dockable windows over the free-flying
 * editor camera ({@link EditorCamera}).
 */
public final class EditorScreen extends Screen {

    /**
     * Runs the toggle and then saves the client config, so the Selection, Biomes and key-display
     * switches of the Affichage menu persist across sessions.
     */
    private static void toggleDisplay(Runnable toggle) { toggle.run(); fr.jalronor.blockedit.client.ClientConfig.save(); }

    /**
     * Built once per screen, but each menu gets its items from a lambda. Labels that embed
     * SelectionOps.amount, SelectionWindow.thickness or TerrainWindow.biome are therefore read
     * when that lambda runs, not frozen at construction. Most items pass a condition as their last
     * argument, usually Selection::isComplete. Autoshade also needs at least two palette blocks,
     * and Coller needs a non-empty clipboard.
     */
    private final MenuBar menuBar = new MenuBar(List.of(
            new MenuBar.Menu("Fichier", () -> List.of(
                    MenuBar.Item.of("Importer…", "", () -> EditorWindows.show(FilesWindow.class)),
                    MenuBar.Item.of("Importer un modèle 3D…", "", () -> EditorWindows.show(ObjImportWindow.class)),
                    MenuBar.Item.separator(),
                    MenuBar.Item.of("Exporter la sélection (.schem)", "",
                            () -> SchematicExport.export(SchematicExport.Format.SCHEM), Selection::isComplete),
                    MenuBar.Item.of("Exporter la sélection (.nbt)", "",
                            () -> SchematicExport.export(SchematicExport.Format.NBT), Selection::isComplete),
                    MenuBar.Item.of("Exporter la sélection (.csv)", "",
                            () -> SchematicExport.export(SchematicExport.Format.CSV), Selection::isComplete),
                    MenuBar.Item.separator(),
                    MenuBar.Item.of("Blueprints…", "", () -> EditorWindows.show(BlueprintsWindow.class)),
                    MenuBar.Item.of("Image de référence…", "", () -> EditorWindows.show(ReferenceWindow.class)),
                    MenuBar.Item.separator(),
                    MenuBar.Item.of("Ouvrir le dossier", "", FilesWindow::openFolder))),
            new MenuBar.Menu("Édition", () -> List.of(
                    MenuBar.Item.of("Annuler", "Ctrl+Z", () -> Backends.get().undo()),
                    MenuBar.Item.of("Rétablir", "Ctrl+Y", () -> Backends.get().redo()),
                    MenuBar.Item.separator(),
                    MenuBar.Item.of("Copier", "Ctrl+C", Clipboard::copy, Selection::isComplete),
                    MenuBar.Item.of("Couper", "Ctrl+X", Clipboard::cut, Selection::isComplete),
                    MenuBar.Item.of("Coller", "Ctrl+V", EditorScreen::paste, () -> !Clipboard.isEmpty()),
                    MenuBar.Item.separator(),
                    MenuBar.Item.of("Vider la sélection", "Suppr", EditorScreen::clearBlocks, Selection::isComplete))),
            new MenuBar.Menu("Sélection", () -> List.of(
                    MenuBar.Item.of("Agrandir de " + SelectionOps.amount, "",
                            () -> SelectionOps.expand(SelectionOps.amount), Selection::isComplete),
                    MenuBar.Item.of("Réduire de " + SelectionOps.amount, "",
                            () -> SelectionOps.shrink(SelectionOps.amount), Selection::isComplete),
                    MenuBar.Item.of("Lisser", "", SelectionOps::smooth, Selection::isComplete),
                    MenuBar.Item.of("Inverser", "", SelectionOps::invert, Selection::isComplete),
                    MenuBar.Item.of("Non-air uniquement", "", SelectionOps::nonAir, Selection::isComplete),
                    MenuBar.Item.separator(),
                    MenuBar.Item.of("Désélectionner", "", Selection::clear))),
            new MenuBar.Menu("Opérations", () -> List.of(
                    MenuBar.Item.of("Remplir (bloc actif)", "",
                            () -> Operations.fill(EditorBlocks.active()), Selection::isComplete),
                    MenuBar.Item.of("Remplir au plus proche", "", EditorOperations::fillNearest,
                            Selection::isComplete),
                    MenuBar.Item.of("Remplacer source → actif", "",
                            () -> EditorOperations.replace(EditorBlocks.source(), EditorBlocks.active()),
                            Selection::isComplete),
                    MenuBar.Item.of("Changer matériau", "",
                            () -> EditorOperations.changeMaterial(EditorBlocks.source(), EditorBlocks.active()),
                            Selection::isComplete),
                    MenuBar.Item.separator(),
                    MenuBar.Item.of("Vider les fluides", "", EditorOperations::drain, Selection::isComplete),
                    MenuBar.Item.of("Immerger", "", EditorOperations::waterlog, Selection::isComplete),
                    MenuBar.Item.of("Évider (épaisseur " + SelectionWindow.thickness + ")", "",
                            () -> EditorOperations.hollow(SelectionWindow.thickness), Selection::isComplete),
                    MenuBar.Item.of("Combler", "", EditorOperations::fillGaps, Selection::isComplete),
                    MenuBar.Item.separator(),
                    MenuBar.Item.of("Mises à jour", "", EditorOperations::triggerUpdates, Selection::isComplete),
                    MenuBar.Item.of("Analyser", "", EditorOperations::analyze, Selection::isComplete),
                    MenuBar.Item.separator(),
                    MenuBar.Item.of("Autoshade (groupe de Palette)", "",
                            () -> TerrainOperations.autoshade(java.util.List.copyOf(EditorPalette.current().blocks),
                                    Brush.sunAzimuth, Brush.sunElevation),
                            () -> Selection.isComplete() && EditorPalette.current().blocks.size() >= 2),
                    MenuBar.Item.of("Gravité", "", () -> TerrainOperations.gravity(TerrainWindow.gravityAll),
                            Selection::isComplete),
                    MenuBar.Item.of("Neige lissée", "", () -> TerrainOperations.snow(Brush.snowLayers),
                            Selection::isComplete),
                    MenuBar.Item.of("Biome · " + TerrainWindow.biome.replace("minecraft:", ""), "",
                            () -> TerrainOperations.setBiome(TerrainWindow.biome), Selection::isComplete))),
            new MenuBar.Menu("Gizmo", () -> {
                // One toggle per gizmo mode, each checked only while EditorGizmos.mode equals it,
                // so the entries act as a single-choice group.
                java.util.List<MenuBar.Item> items = new java.util.ArrayList<>();
                for (EditorGizmos.Mode m : EditorGizmos.Mode.values())
                    items.add(MenuBar.Item.toggle(m.label, () -> EditorGizmos.setMode(m), () -> EditorGizmos.mode == m));
                return items;
            }),
            new MenuBar.Menu("Capacités", () -> java.util.Arrays.stream(Capability.values())
                    .filter(Capability::ready)
                    .map(c -> MenuBar.Item.toggle(c.displayName(),
                            () -> toggleCapability(c), () -> Capabilities.has(c)))
                    .toList()),
            new MenuBar.Menu("Affichage", () -> List.of(
                    MenuBar.Item.toggle("Orbite autour du bloc visé",
                            () -> EditorCamera.pivotMode = EditorCamera.Pivot.CURSOR,
                            () -> EditorCamera.pivotMode == EditorCamera.Pivot.CURSOR),
                    MenuBar.Item.toggle("Orbite autour de la sélection",
                            () -> EditorCamera.pivotMode = EditorCamera.Pivot.SELECTION,
                            () -> EditorCamera.pivotMode == EditorCamera.Pivot.SELECTION),
                    MenuBar.Item.separator(),
                    MenuBar.Item.toggle("Sélection", () -> toggleDisplay(
                                    () -> DisplayOptions.showSelection = !DisplayOptions.showSelection),
                            () -> DisplayOptions.showSelection),
                    MenuBar.Item.toggle("Biomes", () -> toggleDisplay(
                            () -> DisplayOptions.showBiomes = !DisplayOptions.showBiomes),
                            () -> DisplayOptions.showBiomes),
                    MenuBar.Item.toggle("Touches pressées", () -> toggleDisplay(
                                    () -> DisplayOptions.showKeys = !DisplayOptions.showKeys),
                            () -> DisplayOptions.showKeys),
                    MenuBar.Item.toggle("Blocs fantômes",
                            () -> { fr.jalronor.blockedit.client.ghost.GhostSet.setEnabled(
                                    !fr.jalronor.blockedit.client.ghost.GhostSet.enabled());
                                    // Saves the config after flipping ghost blocks, like
                                    // toggleDisplay does. The Annotations, Ruler and
                                    // reference-image toggles below do not save.
                                    fr.jalronor.blockedit.client.ClientConfig.save(); },
                            fr.jalronor.blockedit.client.ghost.GhostSet::enabled),
                    MenuBar.Item.toggle("Annotations", () -> Annotations.visible = !Annotations.visible,
                            () -> Annotations.visible),
                    MenuBar.Item.toggle("Règle", () -> Ruler.visible = !Ruler.visible,
                            () -> Ruler.visible),
                    MenuBar.Item.toggle("Image de référence en jeu",
                            () -> ReferenceImage.pinned = !ReferenceImage.pinned,
                            () -> ReferenceImage.pinned),
                    MenuBar.Item.separator(),
                    MenuBar.Item.of("Options d'affichage…", "",
                            () -> EditorWindows.show(DisplayWindow.class)))),
            new MenuBar.Menu("Vues", EditorScreen::viewItems),
            new MenuBar.Menu("Fenêtres", EditorScreen::windowItems)),
            "Mode Editor · clic D = tourner · clic molette = orbiter");

    /** Menu « Fenêtres » : bascule de visibilité par fenêtre. */
    private static List<MenuBar.Item> windowItems() {
        // Builds one visibility toggle per window, in EditorWindows.ALL order, followed by a
        // layout reset entry.
        List<MenuBar.Item> items = new java.util.ArrayList<>();
        for (EditorWindow w : EditorWindows.ALL)
            items.add(MenuBar.Item.toggle(w.title(), () -> {
                w.visible = !w.visible;
                // A window that becomes visible is also brought to the front and selected. A
                // hidden window gets neither.
                if (w.visible) { EditorWindows.toFront(w); EditorWindows.select(w); }
            }, () -> w.visible));
        // The separator keeps the reset command apart from the per-window toggles.
        items.add(MenuBar.Item.separator());
        items.add(MenuBar.Item.of("Réinitialiser la disposition", "", EditorWindows::resetLayout));
        return items;
    }

    /**
     * If the user toggles NO_CLIP while the editor is open, noClipByEditor is cleared. From then
     * on the user owns that setting, and removed() will not switch it off on exit.
     */
    private static void toggleCapability(Capability c) {
        Capabilities.toggle(c);
        // Only the currently shown EditorScreen is touched; with no editor screen open, only the
        // capability itself changes.
        if (c == Capability.NO_CLIP
                && Minecraft.getInstance().gui.screen() instanceof EditorScreen s) s.noClipByEditor = false;
    }

    /** Vues sauvegardées + gestion. */
    private static List<MenuBar.Item> viewItems() {
        // Lists the saved views first, with shortDimension as the right-hand text. Management
        // entries follow.
        List<MenuBar.Item> items = new java.util.ArrayList<>();
        for (Views.View v : Views.list())
            items.add(MenuBar.Item.of(v.name(), v.shortDimension(), () -> Views.go(v)));
        // The separator is added only when at least one view exists, so an empty list does not
        // start with a divider.
        if (!items.isEmpty()) items.add(MenuBar.Item.separator());
        // Saves the current view with an empty name.
        items.add(MenuBar.Item.of("Enregistrer la vue actuelle", "", () -> Views.addCurrent("")));
        items.add(MenuBar.Item.of("Gérer les vues…", "", () -> EditorWindows.show(ViewsWindow.class)));
        items.add(MenuBar.Item.of("Propriétés du monde…", "", () -> EditorWindows.show(WorldWindow.class)));
        return items;
    }

    /** Collage ancré, confirmé par Entrée. */
    static void paste() { EditorGizmos.cancel(); Placement.startAnchored(); }

    /** Collage ancré sous le curseur souris. */
    static void pasteAtMouse() {
        // With nothing under the cursor, this falls back to the plain anchored paste. Both paths
        // cancel the gizmo first so its preview does not coexist with the paste placement.
        if (hoveredBlock == null) { paste(); return; }
        EditorGizmos.cancel();
        Placement.startAnchoredAt(hoveredBlock);
    }

    /** Quitte l'outil courant. */
    private static void leaveTool() {
        // Returns early when no tool is active, so the "no tool" overlay is not shown again.
        if (EditorTools.tool == EditorTools.Tool.NONE) return;
        EditorTools.tool = EditorTools.Tool.NONE;
        fr.jalronor.blockedit.client.tools.ToolSlot.overlay("§7Outil : aucun");
    }

    /** Vide le volume sélectionné (remplissage d'air simple). */
    private static void clearBlocks() {
        // Fills with air only when the selection is complete. The menu item is gated the same way,
        // but the ToolSlot shortcut in keyPressed calls this directly, so the check matters there.
        if (Selection.isComplete()) Operations.fill(Blocks.AIR.defaultBlockState());
    }

    /** Bloc survolé par le curseur, mis à jour à chaque rendu. */
    private static @Nullable BlockHitResult hoveredBlock;

    /**
     * The title is built with Lang.lit.
     */
    public EditorScreen() { super(Lang.lit("BlockEdit – Editor")); }

    /** À l'ouverture : vol si permis, et no-clip activé par l'éditeur s'il ne l'était pas. */
    public void added() {
        // Runs when the screen is added: enables flight if the player may fly, and turns on
        // no-clip.
        LocalPlayer player = Minecraft.getInstance().player;
        // Flight is switched on only for players whose abilities already allow flying; a null
        // player (no world) is skipped.
        if (player != null && player.getAbilities().mayfly) player.getAbilities().flying = true;
        // No-clip is enabled only if it was off. noClipByEditor records that, so removed() turns
        // off exactly what was turned on here.
        if (!Capabilities.has(Capability.NO_CLIP)) {
            Capabilities.toggle(Capability.NO_CLIP);
            noClipByEditor = true;
        }
    }

    /**
     * Window that last received a click. It gets content drags first and is drawn with the focused
     * flag.
     */
    @Nullable private EditorWindow focused;
    /**
     * Floating window being moved by its title bar. Docking or tabbing happens on release.
     */
    @Nullable private EditorWindow dragging;
    /**
     * Window whose edge is being dragged. A docked window resizes the whole drawer's width.
     */
    @Nullable private EditorWindow resizing;
    /** Poignée de dimensionnement verticale entre deux fenêtres empilées. */
    @Nullable private EditorWindow splitUpper, splitLower;
    /**
     * Combined height of the two slots around the grabbed splitter, taken at press time, so moving
     * the handle keeps their sum fixed.
     */
    private int splitTotal;
    /**
     * Cursor offset from the window origin at grab time, so the window does not jump to put its
     * corner under the cursor.
     */
    private double dragOffsetX, dragOffsetY;
    /**
     * Side the dragged window would dock to if released now. NONE means it stays floating or joins
     * tabTarget.
     */
    private EditorWindow.Dock dockPreview = EditorWindow.Dock.NONE;
    /** Onglet sous le curseur pendant un drag de fenêtre flottante. */
    @Nullable private EditorWindow tabTarget;
    /** Onglet en attente d'un vrai drag (détache la fenêtre). */
    @Nullable private EditorWindow pendingDetach;
    /**
     * Press position used for the 4-unit Manhattan threshold before a tab detaches or a block drag
     * starts.
     */
    private double pressX, pressY;
    /** Source de bloc pressée dans une fenêtre, en attente d'un drag. */
    private fr.jalronor.blockedit.client.editor.EditorWindow.@Nullable DragSource pressedBlock;
    /**
     * Window the pressed DragSource came from. It is passed to dropped() and checked for a
     * PaletteWindow when the block is released.
     */
    @Nullable private EditorWindow pressedBlockWindow;
    /** Bloc en cours de drag dans l'éditeur (clic maintenu, glisser). */
    @Nullable private static BlockState draggedBlock;
    /**
     * True while the OS cursor is grabbed for rotation or orbit. Hover is then disabled and
     * mouseDragged ignores events.
     */
    private boolean rotating;
    /** Clic droit en attente : un coin est posé si la vue n'a pas bougé entre-temps. */
    private double @Nullable [] cornerClick;
    /**
     * Raw window cursor position at grab time, restored when the grab is released.
     */
    private double savedMouseX, savedMouseY;
    /** No-clip activé par l'éditeur, à retirer en sortie. */
    private boolean noClipByEditor;

    /**
     * Size of the drawer collapse handles, in editor units.
     */
    private static final int COLLAPSE_W = 8, COLLAPSE_H = 24;

    /** Poignées de pliage au milieu de chaque bord occupé. */
    private int collapseX(EditorWindow.Dock side) {
        // Returns -1 when the side has no visible docked window, and callers skip the handle then.
        List<EditorWindow> d = docked(side);
        if (d.isEmpty()) return -1;
        // The handle sits just outside the drawer's inner edge, or against the tool bar edge when
        // collapsed. For example, left edge 20 with width 150 gives x = 170; right edge 400 with
        // width 150 gives x = 400 − 150 − 8 = 242.
        int w = EditorWindows.collapsed(side) ? 0 : dockWidth(d.getFirst().w);
        return side == EditorWindow.Dock.LEFT
                ? ToolBar.leftEdge() + w
                : ToolBar.rightEdge(width) - w - COLLAPSE_W;
    }

    /**
     * Centers the handle vertically in the area below the top 14 units. For example, height 240
     * gives (14 + 240 − 24) / 2 = 115.
     */
    private int collapseY() { return (14 + height - COLLAPSE_H) / 2; }

    /**
     * Hit-tests both handles with half-open ranges. Returns the side hit, or null.
     */
    private EditorWindow.@Nullable Dock collapseAt(double mx, double my) {
        for (EditorWindow.Dock side : new EditorWindow.Dock[]{EditorWindow.Dock.LEFT, EditorWindow.Dock.RIGHT}) {
            int x = collapseX(side);
            // A negative x means no handle on that side, so no hit is possible there.
            if (x >= 0 && mx >= x && mx < x + COLLAPSE_W
                    && my >= collapseY() && my < collapseY() + COLLAPSE_H) return side;
        }
        return null;
    }

    /**
     * Draws each existing handle and highlights the one under the cursor.
     */
    private void extractCollapse(GuiGraphicsExtractor graphics, int mx, int my) {
        EditorWindow.Dock hovered = collapseAt(mx, my);
        for (EditorWindow.Dock side : new EditorWindow.Dock[]{EditorWindow.Dock.LEFT, EditorWindow.Dock.RIGHT}) {
            int x = collapseX(side), y = collapseY();
            if (x < 0) continue;
            // A left handle shows ▶ while expanded and ◀ while collapsed. A right handle shows the
            // reverse.
            boolean toEdge = EditorWindows.collapsed(side) != (side == EditorWindow.Dock.LEFT);
            graphics.fill(x, y, x + COLLAPSE_W, y + COLLAPSE_H, hovered == side ? 0xFF4E6C96 : 0xF0202228);
            graphics.outline(x, y, COLLAPSE_W, COLLAPSE_H, 0xFF4A4E5A);
            graphics.centeredText(font, toEdge ? "▶" : "◀", x + COLLAPSE_W / 2, y + COLLAPSE_H / 2 - 4, 0xFFE8E8E8);
        }
    }

    /** Recalcule rectangles de stack des groupes docked, plus géométrie des flottantes. */
    private void layout() {
        // The top bound 14 and bottom bound height limit floating windows. The tool bar is laid
        // out first because every edge below depends on it.
        int tb = 14, bb = height;
        ToolBar.layout(width, height);
        // Docked windows get their rectangles here, so the loop below only handles floating ones.
        layoutDock(EditorWindow.Dock.LEFT);
        layoutDock(EditorWindow.Dock.RIGHT);
        for (EditorWindow w : EditorWindows.ALL) {
            // Skips docked windows, whose rectangles layoutDock has already set.
            if (w.dock != EditorWindow.Dock.NONE) continue;
            // A floating window is never a hidden tab and has no tab group.
            w.hiddenTab = false;
            w.tabs = List.of();
            int l = ToolBar.leftEdge(), r = ToolBar.rightEdge(width);
            // A fullscreen window covers the whole screen, bars included, without clamping.
            if (w.fullscreen) { w.sx = 0; w.sy = 0; w.sw = width; w.sh = height; continue; }
            // Size is capped to the space between the tool bar edges and below the top bar.
            // Position is clamped so the window stays fully inside that space.
            w.sw = Math.min(w.w, r - l);
            w.sh = Math.min(w.h, bb - tb);
            // Math.max keeps the clamp bounds ordered when the window fills the space, since
            // Math.clamp throws if min exceeds max. For example, l = 20, r = 400, w = 500 gives sw
            // = 380, and sx is forced to 20.
            w.sx = Math.clamp(w.x, l, Math.max(l, r - w.sw));
            w.sy = Math.clamp(w.y, tb, Math.max(tb, bb - w.sh));
        }
    }

    /**
     * Stacks the visible docked windows of one side into vertical slots, one slot per group
     * number. Windows sharing a group become tabs of a single rectangle.
     */
    private void layoutDock(EditorWindow.Dock side) {
        List<EditorWindow> docked = docked(side);
        if (docked.isEmpty()) return;
        // The TreeMap orders slots by ascending group, top to bottom. This is why nextGroup's
        // larger number lands at the bottom.
        TreeMap<Integer, List<EditorWindow>> slots = new TreeMap<>();
        for (EditorWindow w : docked) slots.computeIfAbsent(w.group, k -> new java.util.ArrayList<>()).add(w);
        // The cursor starts under the top bar and moves down by each slot's height.
        int tb = 14, cursor = tb, available = height - tb;
        // Every window in the drawer takes the first window's width, clamped by dockWidth.
        int sideW = dockWidth(docked.getFirst().w);
        double total = 0;
        // Weights are summed first so each slot gets its share of the available height.
        for (List<EditorWindow> tabs : slots.values()) total += slotWeight(tabs, available, slots.size());
        int i = 0;
        // For example, available 226 with dockH 150 and 0 gives weights 150 and 113, total 263.
        // The first slot is round(226 × 150 / 263) = 129 and the last slot takes the rest, 97.
        for (List<EditorWindow> tabs : slots.values()) {
            // Hauteurs au pro-rata exact : la dernière boîte absorbe l'arrondi.
            int h = i == slots.size() - 1 ? available - (cursor - tb)
                    : (int) Math.round(available * slotWeight(tabs, available, slots.size()) / total);
            // Onglet visible = le sélectionné
            EditorWindow selected = tabs.stream().filter(t -> t.selectedTab).findFirst().orElse(tabs.getFirst());
            // Every tab in the slot gets the same rectangle. Only the selected tab is not
            // hiddenTab, and the first tab is used when none is selected.
            for (EditorWindow w : tabs) {
                w.selectedTab = w == selected;
                w.hiddenTab = w != selected;
                w.tabs = tabs;
                w.sw = sideW;
                w.sx = side == EditorWindow.Dock.LEFT ? ToolBar.leftEdge() : ToolBar.rightEdge(width) - w.sw;
                w.sy = cursor;
                w.sh = h;
            }
            // Advancing by the exact height makes slots contiguous, which slotBelow depends on
            // when matching sy to the previous bottom.
            cursor += h;
            i++;
        }
    }

    /** Poids initial d'un slot (0 = pas encore réglé → part égale). */
    private static double slotWeight(List<EditorWindow> tabs, int available, int slots) {
        // Uses the largest dockH among the slot's tabs. Zero means no height was set yet and
        // yields an equal share, available / slots.
        int h = tabs.stream().mapToInt(t -> t.dockH).max().orElse(0);
        return h > 0 ? h : (double) available / slots;
    }

    /** Bord de stack sous le point : renvoie la fenêtre du dessus, poignée entre les slots. */
    @Nullable
    private static EditorWindow splitterAt(double mx, double my) {
        // Finds a docked window whose bottom edge is within 2 units of the point and that has
        // another slot directly below. The bottom slot of a stack therefore has no handle.
        for (EditorWindow w : EditorWindows.ALL) {
            if (!w.shown() || w.dock == EditorWindow.Dock.NONE) continue;
            if (mx < w.sx || mx >= w.sx + w.sw) continue;
            if (Math.abs(my - (w.sy + w.sh)) > 2) continue;
            if (slotBelow(w) != null) return w;
        }
        return null;
    }

    /** Première fenêtre sous ce slot. */
    @Nullable
    private static EditorWindow slotBelow(EditorWindow w) {
        // Matches by exact position on the same side, so this only works on rectangles from the
        // latest layout.
        for (EditorWindow o : EditorWindows.ALL)
            if (o.shown() && o.dock == w.dock && o.sy == w.sy + w.sh && o != w) return o;
        return null;
    }

    /** Numéro de groupe libre = au-dessus du dernier (bottom). */
    private static int nextGroup(EditorWindow.Dock side) {
        // One past the largest group on that side, or 0 for an empty side, so the new slot goes to
        // the bottom.
        return docked(side).stream().mapToInt(w -> w.group + 1).max().orElse(0);
    }

    /** Fenêtre docked dont la barre de titre contient le point (cible d'insertion en onglet). */
    @Nullable
    private static EditorWindow dockedTitleAt(double mx, double my, EditorWindow except) {
        // The dragged window itself is excluded so it cannot target its own title bar.
        for (EditorWindow w : EditorWindows.ALL)
            if (w != except && w.shown() && w.dock != EditorWindow.Dock.NONE && w.overTitle(mx, my)) return w;
        return null;
    }

    /** Largeur des tiroirs, bornée entre 80 et la moitié de l'écran. */
    private int dockWidth(int w) {
        // For example, a width of 120 gives an upper bound of max(80, 60) = 80, so every drawer is
        // exactly 80 wide.
        return Math.clamp(w, 80, Math.max(80, width / 2));
    }

    private static List<EditorWindow> docked(EditorWindow.Dock side) {
        // Filters on visible, not shown(), and keeps the EditorWindows.ALL order.
        return EditorWindows.ALL.stream().filter(w -> w.visible && w.dock == side).toList();
    }

    /** Fenêtres dans l'ordre de dessin : tiroirs d'abord, flottantes au-dessus. */
    private List<EditorWindow> drawOrder() {
        // Docked windows come first in ALL order, then floating windows in Z_ORDER order. Later
        // entries are drawn on top.
        List<EditorWindow> order = new java.util.ArrayList<>();
        for (EditorWindow w : EditorWindows.ALL) if (w.shown() && w.dock != EditorWindow.Dock.NONE) order.add(w);
        for (EditorWindow w : EditorWindows.Z_ORDER) if (w.shown() && w.dock == EditorWindow.Dock.NONE) order.add(w);
        return order;
    }

    /** Fenêtre visible sous le point (haut de pile), avec sa zone de redimensionnement de bord. */
    @Nullable
    private EditorWindow windowAt(double mx, double my) {
        // Walks the draw order backwards so the topmost window wins. A window's resize zone counts
        // as part of it.
        List<EditorWindow> order = drawOrder();
        for (int i = order.size() - 1; i >= 0; i--) {
            EditorWindow w = order.get(i);
            if (w.contains(mx, my) || w.overResize(mx, my)) return w;
        }
        return null;
    }

    /**
     * Empty on purpose.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Aucun assombrissement : la vue 3D doit rester visible derrière.
    }

    /** Échelle d'interface de l'éditeur. */
    private static float scale() { return DisplayOptions.editorScale / 100f; }

    /**
     * Editor-unit width and height must be set before any layout.
     */
    @Override
    protected void init() { applyScale(); }

    /**
     * Editor units are GUI-scaled pixels divided by the scale. For example, a GUI width of 480 at
     * 150 % gives width 320. Layout and hit tests all use these values.
     */
    private void applyScale() {
        com.mojang.blaze3d.platform.Window win = minecraft.getWindow();
        width = Math.round(win.getGuiScaledWidth() / scale());
        height = Math.round(win.getGuiScaledHeight() / scale());
    }

    /** Ré-applique l'échelle (changement à la volée dans les options). */
    static void rescale() {
        // Only acts while an EditorScreen is open.
        if (Minecraft.getInstance().gui.screen() instanceof EditorScreen s) s.applyScale();
    }

    /**
     * Converts event coordinates into editor units. At scale 1 the event is returned unchanged.
     */
    private static MouseButtonEvent scaled(MouseButtonEvent e) {
        float s = scale();
        return s == 1 ? e : new MouseButtonEvent(e.x() / s, e.y() / s, e.buttonInfo());
    }

    /**
     * The pose is scaled once here, and the mouse position divided by the same factor, so
     * everything below works in editor units.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Tout le rendu se fait à l'échelle de l'éditeur.
        float s = scale();
        graphics.pose().pushMatrix();
        graphics.pose().scale(s, s);
        extractScaled(graphics, (int) (mouseX / s), (int) (mouseY / s), a);
        graphics.pose().popMatrix();
    }

    /** Fenêtre plein écran visible, s'il y en a une. */
    static @Nullable EditorWindow modal() {
        // Returns the first visible fullscreen window in ALL order, or null.
        for (EditorWindow w : EditorWindows.ALL) if (w.fullscreen && w.visible) return w;
        return null;
    }

    private void extractScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Base widgets are drawn first. Layout is redone every frame, so clicks hit-test against
        // the last drawn rectangles.
        super.extractRenderState(graphics, mouseX, mouseY, a);
        layout();
        // Une fenêtre client plein écran passe DEVANT tout, barres comprises.
        EditorWindow modal = modal();
        // With a fullscreen window, hover is cleared so world tools see nothing, an opaque
        // backdrop hides the scene, and only that window and its tooltip are drawn.
        if (modal != null) {
            EditorTools.hoverRay(null, null); hoveredBlock = null;
            graphics.fill(0, 0, width, height, 0xFF101014);
            graphics.nextStratum();
            modal.extract(graphics, font, mouseX, mouseY, true);
            extractTooltip(graphics, mouseX, mouseY);
            return;
        }
        // Pendant l'orbite souris capturée : plus d'état survolé.
        int mx = rotating ? -1 : mouseX, my = rotating ? -1 : mouseY;
        // The cursor counts as over the world only below the top bar, with the menu closed and no
        // window, tool bar or collapse handle under it.
        boolean overWorld = mx >= 0 && my >= 14 && !menuBar.isOpen() && windowAt(mx, my) == null
                && !ToolBar.contains(mx, my) && collapseAt(mx, my) == null;
        // Survol du gizmo en premier.
        EditorGizmos.hover(mx, my, width, height, overWorld);
        // Bloc sous le curseur, seulement au-dessus du monde.
        hoveredBlock = overWorld ? EditorCamera.pick(mx, my, width, height) : null;
        // Rayon de survol des outils.
        EditorTools.hoverRay(overWorld ? EditorCamera.eye() : null,
                overWorld ? EditorCamera.ray(mx, my, width, height) : null);
        // The brush is told whether the terrain tool is active before receiving its hover data.
        fr.jalronor.blockedit.client.brush.Brush.use(EditorTools.tool == EditorTools.Tool.TERRAIN);
        // The brush always gets the eye position. The ray is null when the cursor is not over the
        // world.
        fr.jalronor.blockedit.client.brush.Brush.hover(hoveredBlock, EditorCamera.eye(),
                overWorld ? EditorCamera.ray(mx, my, width, height) : null);
        fr.jalronor.blockedit.client.draw.StampTool.hover(hoveredBlock);
        fr.jalronor.blockedit.client.draw.TreeTool.hover(hoveredBlock);
        fr.jalronor.blockedit.client.annotate.AnnotationTool.hover(hoveredBlock,
                overWorld ? EditorCamera.ray(mx, my, width, height) : null);
        // The display tool gets hover data only while it is the current tool.
        if (EditorTools.tool == EditorTools.Tool.DISPLAY)
            fr.jalronor.blockedit.client.entity.DisplayTool.hover(hoveredBlock, EditorCamera.eye(),
                    overWorld ? EditorCamera.ray(mx, my, width, height) : null);
        EditorTools.render(graphics);
        // Fenêtres : tiroirs d'abord, flottantes par-dessus.
        for (EditorWindow w : drawOrder()) {
            graphics.nextStratum();
            w.extract(graphics, font, mx, my, w == focused);
        }
        // Trait de bord au survol d'une zone de redimensionnement de tiroir.
        EditorWindow edge = resizing != null ? resizing
                : dragging == null && !menuBar.isOpen() ? windowAt(mx, my) : null;
        if (edge != null && edge.dock != EditorWindow.Dock.NONE
                && (edge == resizing || edge.overResize(mx, my))) {
            // The line is drawn on the drawer's inner side: the right edge of a left drawer, the
            // left edge of a right drawer.
            int ex = edge.dock == EditorWindow.Dock.LEFT ? edge.sx + edge.sw : edge.sx;
            graphics.nextStratum();
            graphics.fill(ex - 1, 14, ex + 1, height, 0xFF7FB8FF);
        }
        // Highlights the splitter being dragged or hovered, except during a window drag.
        EditorWindow split = splitUpper != null ? splitUpper : splitterAt(mx, my);
        if (split != null && dragging == null) {
            graphics.nextStratum();
            graphics.fill(split.sx, split.sy + split.sh - 1, split.sx + split.sw, split.sy + split.sh + 1,
                    0xFF7FB8FF);
        }
        // Aperçu de position pendant le drag de fenêtre.
        if (dragging != null && dockPreview != EditorWindow.Dock.NONE) {
            graphics.nextStratum();
            List<EditorWindow> side = docked(dockPreview);
            int w = dockWidth(side.isEmpty() ? dragging.w : side.getFirst().w);
            int x = dockPreview == EditorWindow.Dock.LEFT ? ToolBar.leftEdge() : ToolBar.rightEdge(width) - w;
            graphics.fill(x, 14, x + w, height, 0x504A90E0);
        } else if (dragging != null && tabTarget != null) {
            graphics.nextStratum();
            graphics.fill(tabTarget.sx, tabTarget.sy, tabTarget.sx + tabTarget.sw,
                    tabTarget.sy + tabTarget.sh, 0x504A90E0);
        }
        // Bloc en vol : l'icône suit le curseur.
        if (draggedBlock != null) {
            graphics.nextStratum();
            graphics.item(EditorBlocks.icon(draggedBlock), mouseX - 8, mouseY - 8);
        }
        // The tool bar and collapse handles go above the windows. The menu and the overlays after
        // it go on top of everything.
        graphics.nextStratum();
        ToolBar.extract(graphics, height, mx, my);
        extractCollapse(graphics, mx, my);
        // Menu toujours au-dessus.
        graphics.nextStratum();
        menuBar.extract(graphics, font, width, mx, my);
        extractModeIndicator(graphics, mx, my);
        extractHint(graphics);
        extractTooltip(graphics, mx, my);
    }

    /** Tooltip de l'éditeur : titre + texte replié. */
    private static String tipTitle = "", tipText = "";
    /**
     * Reset after every frame, so a tooltip must be requested again on each render to stay
     * visible.
     */
    private static boolean tipShown;
    /** Fenêtre qui a demandé le tip (null = valable partout). */
    @Nullable private static EditorWindow tipOwner;

    /** Demande un tooltip pour ce rendu. */
    static void tooltip(@Nullable EditorWindow owner, String title, String text) {
        // Only the most recent request in a frame is kept.
        tipShown = true; tipOwner = owner; tipTitle = title; tipText = text;
    }

    /**
     * Consumes the request even when the tooltip is not drawn, so a stale tooltip never reappears
     * later.
     */
    private void extractTooltip(GuiGraphicsExtractor graphics, int mx, int my) {
        EditorWindow owner = tipOwner;
        boolean shown = tipShown; tipShown = false; tipOwner = null;
        // Suppressed while the menu is open or a window is dragged. An owned tooltip only shows
        // while its owner is the window under the cursor.
        if (!shown || menuBar.isOpen() || dragging != null
                || (owner != null && windowAt(mx, my) != owner)) return;
        // Repli manuel : mot par mot, largeur max ~160 px.
        java.util.List<String> lines = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Greedy wrap: a line is flushed when adding the next word would make it wider than 160. A
        // single word wider than that stays on its own line.
        for (String word : Lang.t(tipText).split(" ")) {
            if (!line.isEmpty() && font.width(line + " " + word) > 160) {
                lines.add(line.toString()); line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        int w = font.width(Lang.t(tipTitle));
        for (String l : lines) w = Math.max(w, font.width(l));
        // One 10-unit row for the title plus one per wrapped line.
        int h = 10 + lines.size() * 10;
        // Keeps the box 6 units inside the right and bottom edges. For example, width 320, w 100
        // and mx 250 give min(262, 214) = 214.
        int x = Math.min(mx + 12, width - w - 6), y = Math.min(my + 12, height - h - 6);
        graphics.nextStratum();
        graphics.fill(x - 3, y - 3, x + w + 3, y + h + 1, 0xF0202228);
        graphics.outline(x - 3, y - 3, w + 6, h + 4, 0xFF4A4E5A);
        graphics.text(font, tipTitle, x, y, 0xFF7FB8FF);
        for (int i = 0; i < lines.size(); i++) graphics.text(font, lines.get(i), x, y + 10 + i * 10, 0xFF8A8E98);
    }

    /**
     * Hovered block from the last rendered frame, or null when not over the world.
     */
    @Nullable static BlockHitResult hoveredBlock() { return hoveredBlock; }

    /** Rappel discret des gestes en cours (en bas de l'écran). */
    private void extractHint(GuiGraphicsExtractor graphics) {
        // Priority: an active brush stroke, then an anchored paste, then a pending draw showing
        // the current tool's status (PathTool.status() for any tool not listed), then a move-gizmo
        // preview.
        String hint = Brush.inStroke() ? (Brush.isTerrain() ? "Terrain" : "Peinture")
                    + " · relâcher = appliquer · Échap = annuler"
                : Placement.isAnchored() ? "Collage · gizmo · Entrée = coller · Échap = annuler"
                : EditorTools.drawPending()
                    ? (EditorTools.tool == EditorTools.Tool.SHAPE ? ShapeTool.status()
                    : EditorTools.tool == EditorTools.Tool.TEXT ? TextTool.status()
                    : EditorTools.tool == EditorTools.Tool.RULER ? fr.jalronor.blockedit.client.annotate.Ruler.status()
                    : EditorTools.tool == EditorTools.Tool.ANNOTATE ? fr.jalronor.blockedit.client.annotate.AnnotationTool.status()
                    : EditorTools.tool == EditorTools.Tool.MODEL ? fr.jalronor.blockedit.client.draw.ModelTool.status()
                    : EditorTools.tool == EditorTools.Tool.ARRAY ? fr.jalronor.blockedit.client.draw.ArrayTool.status()
                    : EditorTools.tool == EditorTools.Tool.DEFORM ? fr.jalronor.blockedit.client.draw.DeformTool.status()
                    : EditorTools.tool == EditorTools.Tool.TREE ? fr.jalronor.blockedit.client.draw.TreeTool.status()
                    : fr.jalronor.blockedit.client.draw.PathTool.status())
                : EditorGizmos.mode == EditorGizmos.Mode.MOVE && EditorGizmos.hasPreview()
                    ? "Déplacement · Entrée = déplacer · Ctrl+Entrée = cloner · Échap = annuler"
                : null;
        if (hint == null) return;
        // Raised 6 more units when the pressed-keys display is on.
        int x = (width - font.width(hint)) / 2, y = height - (DisplayOptions.showKeys ? 36 : 30);
        graphics.fill(x - 4, y - 3, x + font.width(hint) + 4, y + 11, 0xF0202228);
        graphics.text(font, hint, x, y, 0xFF7FB8FF);
    }

    /** Discret rappel du mode de sélection, sous le curseur. */
    private void extractModeIndicator(GuiGraphicsExtractor graphics, int mx, int my) {
        // Hidden in REPLACE mode and whenever the cursor is not over the world. Unlike overWorld,
        // collapse handles are not checked here.
        SelectionOps.Mode mode = SelectionOps.currentMode();
        if (mode == SelectionOps.Mode.REPLACE || mx < 0 || my < 14
                || menuBar.isOpen() || windowAt(mx, my) != null || ToolBar.contains(mx, my)) return;
        String label = mode.symbol + " " + mode.label;
        int x = mx + 10, y = my + 10;
        graphics.fill(x - 2, y - 2, x + font.width(label) + 2, y + 10, 0xF0202228);
        graphics.text(font, label, x, y, 0xFF7FB8FF);
    }

    /**
     * Precedence: fullscreen window, menu bar, tool bar menu, collapse handles, tool bar,
     * splitters, orbit key, right button, then world or window. Button 1 is the main click and
     * button 3 the right click. Every path returns true, so clicks never reach the base Screen.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        event = scaled(event);
        double mx = event.x(), my = event.y();
        // All windows lose focus on every click. Only the code below re-focuses one.
        for (EditorWindow w : EditorWindows.ALL) w.blur(); // re-focus au clic seulement
        // Fenêtre en plein écran : seule active, tout passe par elle (et Échap ferme).
        EditorWindow modal = modal();
        // A fullscreen window takes every click. Its close button hides it and other main clicks
        // go to its content.
        if (modal != null) {
            focused = modal;
            if (event.button() == 3) modal.contentRightClicked(mx, my);
            else if (event.button() == 1) {
                if (modal.overClose(mx, my)) modal.visible = false;
                else modal.contentClicked(mx, my);
            }
            return true;
        }
        if (menuBar.clicked(font, mx, my)) return true;
        if (ToolBar.menuClicked(mx, my)) return true;
        // Only the main button toggles a drawer's collapse, but any button over a handle is
        // swallowed.
        var collapse = collapseAt(mx, my);
        if (collapse != null) {
            if (event.button() == 1) EditorWindows.setCollapsed(collapse, !EditorWindows.collapsed(collapse));
            return true;
        }
        // The main button goes to the tool bar's click handler. Other buttons over the tool bar
        // are swallowed.
        if (event.button() == 1 ? ToolBar.clicked(mx, my) : ToolBar.contains(mx, my)) return true;
        // Current heights are frozen into dockH first, so layoutDock's ratios match what is on
        // screen and only the two slots at the handle change.
        EditorWindow split = event.button() == 1 ? splitterAt(mx, my) : null;
        if (split != null) {
            // Fige les hauteurs courantes avant de tirer une poignée.
            for (EditorWindow d : docked(split.dock)) d.dockH = d.sh;
            splitUpper = split;
            splitLower = slotBelow(split);
            // The two heights are summed for mouseDragged, which splits this total between the
            // slots.
            splitTotal = split.sh + splitLower.sh;
            return true;
        }
        EditorWindow w = windowAt(mx, my);
        // The orbit key can be a mouse button. Over the world it picks a block with the PICK tool
        // and orbits otherwise. Over a window it does nothing.
        if (EditorMode.orbitKey().matchesMouse(event)) {
            // Sur le monde : pipette avec l'outil PICK, sinon orbite.
            if (w == null && EditorTools.tool == EditorTools.Tool.PICK) {
                EditorTools.pick(mx, my, width, height);
            } else if (w == null) startOrbit(mx, my);
            return true;
        }
        // Right click on a window goes to its content. On the world it starts view rotation.
        if (event.button() == 3) {
            if (w != null) { focused = w; w.contentRightClicked(mx, my); return true; }
            if (w == null) {
                // Rotation de vue ; un clic court peut poser un coin au relâchement.
                cornerClick = EditorTools.shortRightClickTool()
                        ? new double[]{mx, my, view()[0], view()[1]} : null;
                startRotating();
            }
            return true;
        }
        // Any other button is swallowed.
        if (event.button() != 1) return true;
        // Focus goes to the clicked window, or null for the world.
        focused = w;
        if (w == null) {
            // Gizmo d'abord.
            if (EditorGizmos.pressed(mx, my, width, height)) return true;
            if (fr.jalronor.blockedit.client.draw.MapArtPlacement.active()) {
                fr.jalronor.blockedit.client.draw.MapArtPlacement.moveTo(hoveredBlock);
                return true;
            }
            if (fr.jalronor.blockedit.client.draw.ObjImport.live() && Placement.isAnchored()) {
                if (hoveredBlock != null) Placement.moveTo(hoveredBlock); // suit la visée
                return true;
            }
            // Sinon, geste sur le monde selon l'outil courant.
            EditorTools.pressed(mx, my, width, height);
            return true;
        }
        // Any clicked window is raised before its part is handled.
        EditorWindows.toFront(w);
        if (w.overClose(mx, my)) {
            w.visible = false;
        } else if (w.overResize(mx, my) && !w.fullscreen) {
            resizing = w;
        } else {
            if (w.fullscreen && w.overTitle(mx, my)) return true; // titre fixe en plein écran
            // In a docked group, the title bar selects the clicked tab and arms pendingDetach.
            // Detaching waits for a real drag.
            if (w.overTitle(mx, my)) {
                // Onglet d'un groupe docked : activation au clic ; le détachement
                // se confirme au drag (pendingDetach) dans mouseDragged.
                if (w.dock != EditorWindow.Dock.NONE) {
                    EditorWindow tab = w.tabAt(mx, my);
                    if (tab != null) { EditorWindows.select(tab); focused = tab; }
                    pendingDetach = tab != null ? tab : w;
                    pressX = mx;
                    pressY = my;
                    return true;
                }
                // The drawn, clamped position is copied into x and y so the drag starts where the
                // window appears.
                w.x = w.sx; w.y = w.sy;
                dragging = w;
                dragOffsetX = mx - w.x;
                dragOffsetY = my - w.y;
            } else {
                // A block source only records the press here. Whether it becomes a click or a drag
                // is decided by the movement threshold and the release.
                EditorWindow.DragSource source = w.dragSourceAt(mx, my);
                if (source != null) {
                    pressedBlock = source;
                    pressedBlockWindow = w;
                    pressX = mx;
                    pressY = my;
                } else {
                    w.contentClicked(mx, my);
                }
            }
        }
        return true;
    }

    /** Bloc en cours de drag dans l'éditeur (icône suivant la souris). */
    @Nullable static BlockState draggedBlock() { return draggedBlock; }

    /** Fin de drag de bloc : drop sur fenêtre, drop monde, ou clic. */
    private void releaseBlock(double mx, double my) {
        // Called only with pressedBlock set. All drag state is cleared before any action runs.
        EditorWindow.DragSource source = pressedBlock;
        EditorWindow from = pressedBlockWindow;
        boolean dragged = draggedBlock != null;
        pressedBlock = null;
        pressedBlockWindow = null;
        draggedBlock = null;
        // Without a drag past the threshold, the press counts as a click on the source.
        if (!dragged) { source.click().run(); return; }
        EditorWindow target = windowAt(mx, my);
        // Dropped on the world with a world action available, that action runs instead of a window
        // drop.
        if (target == null && source.toWorld() != null) { source.toWorld().run(); return; }
        // Dépôt sur une fenêtre.
        boolean accepted = target != null && target.dropped(source.state(), from, source.index(), mx, my);
        // Un bloc de palette lâché sans cible qui l'accepte est retiré.
        if (!accepted && from instanceof fr.jalronor.blockedit.client.editor.PaletteWindow
                && source.index() < fr.jalronor.blockedit.client.editor.EditorPalette.current().blocks.size())
            fr.jalronor.blockedit.client.editor.EditorPalette.current().blocks.remove(source.index());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // While the cursor is grabbed, drags are the camera's and nothing else reacts.
        if (rotating) return true;
        // The deltas are scaled like the position, though the code below only uses positions.
        event = scaled(event); dx /= scale(); dy /= scale();
        double mx = event.x(), my = event.y();
        // Handlers take the drag in order: slider, fullscreen window, gizmo, tool gesture, block
        // press, focused content, splitter, then window moves and resizes.
        if (EditorWindow.slide(mx)) return true;
        EditorWindow modal = modal();
        if (modal != null) { modal.contentDragged(mx, my, event.button()); return true; }
        if (EditorGizmos.isDragging()) { EditorGizmos.dragged(mx, my, width, height); return true; }
        if (EditorTools.inGesture()) { EditorTools.dragged(mx, my, width, height); return true; }
        if (pressedBlock != null) {
            // Démarrage du drag d'icône passé un seuil, puis suivi (icône dessinée dans extract).
            if (draggedBlock == null && Math.abs(mx - pressX) + Math.abs(my - pressY) > 4)
                draggedBlock = pressedBlock.state();
            return true;
        }
        // Fenêtre susceptible de capter le drag.
        if (focused != null && focused.contains(mx, my)
                && focused.contentDragged(mx, my, event.button())) return true;
        // Réglage des hauteurs de la pile scindée.
        if (splitUpper != null && splitLower != null) {
            // The upper slot stays between 40 and total − 40, and the lower slot gets the rest.
            // With a total of 200, the upper slot ranges from 40 to 160.
            int upper = Math.clamp((int) my - splitUpper.sy, 40, Math.max(40, splitTotal - 40));
            // All tabs of both groups get the new height, so switching tabs keeps the split.
            for (EditorWindow d : docked(splitUpper.dock)) {
                if (d.group == splitUpper.group) d.dockH = upper;
                else if (d.group == splitLower.group) d.dockH = splitTotal - upper;
            }
            return true;
        }
        // Détachement d'onglet : le drag est confirmé passé un petit seuil.
        if (pendingDetach != null && Math.abs(mx - pressX) + Math.abs(my - pressY) > 4) {
            EditorWindow w = pendingDetach;
            pendingDetach = null;
            w.dock = EditorWindow.Dock.NONE;
            w.hiddenTab = false;
            w.x = (int) mx - w.w / 2;
            w.y = (int) my - 6;
            EditorWindows.toFront(w);
            dragging = w;
            dragOffsetX = mx - w.x;
            dragOffsetY = my - w.y;
        }
        // dockPreview triggers within 4 units of the left edge or 5 units of the right. A tab
        // target is only looked for when neither side applies.
        if (dragging != null) {
            dragging.x = (int) (mx - dragOffsetX);
            dragging.y = (int) (my - dragOffsetY);
            dockPreview = mx <= ToolBar.leftEdge() + 4 ? EditorWindow.Dock.LEFT
                    : mx >= ToolBar.rightEdge(width) - 5 ? EditorWindow.Dock.RIGHT : EditorWindow.Dock.NONE;
            // Survol d'une barre de titre docked = ajout au groupe en onglet.
            tabTarget = dockPreview == EditorWindow.Dock.NONE ? dockedTitleAt(mx, my, dragging) : null;
        } else if (resizing != null) {
            int maxW = Math.max(80, width / 2);
            switch (resizing.dock) {
                case LEFT, RIGHT -> {
                    // Tout le tiroir redimensionne en bloc (même largeur).
                    int w = Math.clamp(resizing.dock == EditorWindow.Dock.LEFT
                            ? (int) mx - ToolBar.leftEdge() : ToolBar.rightEdge(width) - (int) mx, 80, maxW);
                    for (EditorWindow d : docked(resizing.dock)) d.w = w;
                }
                case NONE -> {
                    resizing.w = Math.max(80, (int) mx - resizing.sx);
                    resizing.h = Math.max(40, (int) my - resizing.sy);
                }
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        event = scaled(event);
        // Ends a slider drag before anything else, and a fullscreen window blocks every other
        // release action.
        if (event.button() == 1 && EditorWindow.endSlide()) return true;
        if (modal() != null) return true;
        if (EditorMode.orbitKey().matchesMouse(event)) stopOrbit();
        else if (event.button() == 3 && !EditorCamera.isOrbiting()) {
            stopRotating();
            // Clic droit sans rotation de vue : pose un coin.
            double[] c = cornerClick; cornerClick = null;
            // The corner is placed only if yaw and pitch each moved less than 0.5 degrees, so a
            // right-drag that turned the view adds no corner.
            if (c != null && EditorTools.shortRightClickTool()
                    && Math.abs(view()[0] - c[2]) < 0.5 && Math.abs(view()[1] - c[3]) < 0.5)
                EditorTools.addCorner(c[0], c[1], width, height);
        }
        // Gizmo and tools are notified on every main-button release, even when the press started
        // elsewhere.
        if (event.button() == 1) { EditorGizmos.released(); EditorTools.released(width, height); }
        // Splitter and tab-detach state is cleared for any button.
        pendingDetach = null; splitUpper = null; splitLower = null;
        if (pressedBlock != null && event.button() == 1) releaseBlock(event.x(), event.y());
        // On release, a dragged window joins the target's tab group with its width and height,
        // docks as a new bottom slot with an equal share, or stays floating at its last position.
        if (dragging != null) {
            if (tabTarget != null) {
                // Onglet ajouté au groupe cible, actif.
                dragging.dock = tabTarget.dock;
                dragging.group = tabTarget.group;
                dragging.w = tabTarget.w;
                dragging.dockH = tabTarget.dockH;
                EditorWindows.select(dragging);
            } else if (dockPreview != EditorWindow.Dock.NONE) {
                List<EditorWindow> side = docked(dockPreview);
                // Largeur partagée avec le tiroir existant.
                if (!side.isEmpty()) dragging.w = side.getFirst().w;
                dragging.group = nextGroup(dockPreview); // en bas de la pile
                // A dockH of 0 makes slotWeight give this slot an equal share on the next layout.
                dragging.dockH = 0;                      // part égale au premier layout
                dragging.dock = dockPreview;
                EditorWindows.select(dragging);
            }
            dockPreview = EditorWindow.Dock.NONE;
            tabTarget = null;
            dragging = null;
        }
        // Cleared for any button.
        resizing = null;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // No event object here, so the scale is applied by hand.
        mx /= scale(); my /= scale();
        EditorWindow modal = modal();
        if (modal != null) { modal.scrolled(scrollY); return true; }
        if (ToolBar.contains(mx, my)) return true;
        EditorWindow w = windowAt(mx, my);
        // Scrolling over the world goes to a live model import first, then the gizmo, and adjusts
        // tool radius only if neither used it.
        if (w == null) {
            // Molette sur le monde : import de modèle, sinon gizmo, sinon rayon des outils.
            if (!fr.jalronor.blockedit.client.draw.ObjImport.scroll(scrollY)
                    && !EditorGizmos.scroll(scrollY)) EditorTools.scrollRadius(scrollY);
        } else {
            w.scrolled(scrollY);
        }
        return true;
    }

    /**
     * Camera yaw and pitch, or zeros without a camera entity.
     */
    private double[] view() {
        Entity e = minecraft.getCameraEntity();
        return e == null ? new double[2] : new double[]{e.getYRot(), e.getXRot()};
    }

    /**
     * Saves the raw cursor position, marks the mouse grabbed through the accessor, and hides and
     * locks the OS cursor.
     */
    private void startRotating() {
        MouseHandler mouse = minecraft.mouseHandler;
        rotating = true;
        savedMouseX = mouse.xpos();
        savedMouseY = mouse.ypos();
        ((MouseHandlerAccessor) mouse).blockedit$setMouseGrabbed(true);
        InputConstants.grabMouse(minecraft.getWindow(), savedMouseX, savedMouseY);
    }

    /**
     * Does nothing while already rotating, so an orbit cannot start during a right-drag rotation.
     */
    private void startOrbit(double mx, double my) {
        if (rotating) return;
        EditorCamera.start(mx, my, width, height);
        startRotating();
    }

    private void stopOrbit() {
        // Only ends a grab started by an orbit, not a right-button rotation.
        if (!EditorCamera.isOrbiting()) return;
        EditorCamera.stop();
        stopRotating();
    }

    private void stopRotating() {
        // The guard makes repeated calls harmless. Releasing restores the cursor to where rotation
        // started.
        if (!rotating) return;
        rotating = false;
        ((MouseHandlerAccessor) minecraft.mouseHandler).blockedit$setMouseGrabbed(false);
        InputConstants.releaseMouse(minecraft.getWindow(), savedMouseX, savedMouseY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Champ texte focalisé d'abord.
        for (EditorWindow ew : EditorWindows.ALL)
            if (ew.hasTextFocus() && (ew.directKeyPressed(event) || ew.keyPressed(event))) return true;
        EditorWindow modal = modal();
        // A fullscreen window swallows every key, and Escape closes it.
        if (modal != null) {
            if (event.isEscape()) modal.visible = false;
            return true; // tout le reste s'arrête à la fenêtre cliente
        }
        if (EditorMode.key().matches(event)) { onClose(); return true; }
        if (EditorMode.orbitKey().matches(event)) {
            // Position de curseur actuelle, non capturée, exprimée dans l'échelle d'interface.
            Window window = minecraft.getWindow();
            // The orbit key starts from the current cursor, converted to GUI units and then to
            // editor units.
            startOrbit(MouseHandler.getScaledXPos(window, minecraft.mouseHandler.xpos()) / scale(),
                    MouseHandler.getScaledYPos(window, minecraft.mouseHandler.ypos()) / scale());
            return true;
        }
        if (EditorMode.pivotKey().matches(event)) { EditorCamera.togglePivot(); return true; }
        if (event.isEscape() && menuBar.isOpen()) { menuBar.close(); return true; }
        // Touche gizmo : mode suivant.
        if (EditorMode.gizmoKey().matches(event)) { EditorGizmos.cycleMode(); return true; }
        if (event.isEscape() && Brush.inStroke()) { Brush.cancel(); return true; }
        // Enter and keypad Enter are treated alike by every confirm below.
        boolean enter = event.key() == 40
                || event.key() == 88; // Entrée, Entrée du pavé numérique
        // Escape and Enter are offered in turn to drawing, the display tool, map art, paste and
        // the gizmo preview. The first one that applies consumes the key.
        if (EditorTools.drawKey(enter, event.isEscape(),
                event.key() == 42)) return true;
        if (EditorTools.tool == EditorTools.Tool.DISPLAY
                && fr.jalronor.blockedit.client.entity.DisplayTool.key(event.key() == 76, event.isEscape())) return true; // 76 : Suppr
        if (fr.jalronor.blockedit.client.draw.MapArtPlacement.active()
                && (enter || event.isEscape())) {
            if (enter) fr.jalronor.blockedit.client.draw.MapArtPlacement.confirm();
            else fr.jalronor.blockedit.client.draw.MapArtPlacement.cancel();
            return true;
        }
        if (Placement.isAnchored() && (enter || event.isEscape())) {
            if (enter) Placement.confirm(); else Placement.cancel();
            return true;
        }
        if (EditorGizmos.hasPreview() && (enter || event.isEscape())) {
            if (enter) EditorGizmos.confirm(event.hasControlDown());
            else EditorGizmos.cancel();
            return true;
        }
        if (fr.jalronor.blockedit.client.tools.ToolSlot.editorShortcut(event, EditorScreen::paste,
                EditorScreen::clearBlocks, EditorScreen::leaveTool)) return true;
        if (SelectionOps.handleKey(event)) return true;
        // Escape reaches the base Screen only after every pending operation above had a chance to
        // cancel.
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
        // Les champs texte focalisés reçoivent les caractères en premier.
        for (EditorWindow ew : EditorWindows.ALL)
            if (ew.hasTextFocus() && (ew.directCharTyped(event) || ew.charTyped(event))) return true;
        return super.charTyped(event);
    }

    /** Un champ de texte a-t-il le focus ? */
    private static boolean typing() {
        // True if any window has a focused text field.
        return EditorWindows.ALL.stream().anyMatch(EditorWindow::hasTextFocus);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releasing the orbit key ends the orbit.
        if (EditorMode.orbitKey().matches(event)) stopOrbit();
        return super.keyReleased(event);
    }

    /**
     * The game is not paused while the editor is open.
     */
    public boolean isPauseScreen() { return false; }

    public void tick() {
        // Déplacement bloqué pendant la saisie, l'orbite ou une fenêtre plein écran.
        boolean blocked = getFocused() instanceof EditBox || typing()
                || EditorCamera.isOrbiting() || modal() != null;
        Options o = minecraft.options;
        for (KeyMapping key : new KeyMapping[]{o.keyUp, o.keyDown, o.keyLeft, o.keyRight,
                o.keyJump, o.keyShift, o.keySprint}) {
            boolean modifier = key == o.keyShift || key == o.keySprint;
            // Pendant un geste d'outil, Maj et Sprint ne déplacent pas la caméra.
            key.setDown(!blocked && (!modifier || !EditorTools.inGesture()) && EditorCamera.isDown(key));
        }
    }

    @Override
    public void removed() {
        // Teardown on exit: camera and grab released, gizmo, brush stroke and pending paste
        // cancelled, and windows blurred.
        EditorCamera.stop();
        stopRotating();
        EditorGizmos.released();
        EditorGizmos.cancel();
        Brush.cancel(); // quitter au milieu d'un trait = l'effacer, pas l'appliquer
        for (EditorWindow ew : EditorWindows.ALL) ew.blur();
        hoveredBlock = null;
        if (Placement.isAnchored()) Placement.cancel(); // quitter le mode = annuler un collage en attente
        // Turns no-clip off only if the editor turned it on and it is still on, then saves the
        // config.
        if (noClipByEditor && Capabilities.has(Capability.NO_CLIP)) Capabilities.toggle(Capability.NO_CLIP);
        noClipByEditor = false;
        fr.jalronor.blockedit.client.ClientConfig.save();
    }
}
