package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.client.display.DisplayOptions;
import fr.jalronor.blockedit.client.editor.EditorTools.Tool;
import fr.jalronor.blockedit.client.editor.EditorWindow.Dock;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The editor's windows — each one an instance of {@link EditorWindow} — and the layout they
 * share.
 */
public final class EditorWindows {

    /** Every editor window; its index is the one {@code reset} receives. */
    static final List<EditorWindow> ALL = List.of(
            new SelectionWindow(), new ClipboardWindow(), new BlocksWindow(), new HistoryWindow(), new PaletteWindow(),
            new TerrainWindow(), new BrushWindow(), new MaskWindow(), new ShapeWindow(), new PathWindow(),
            new FilesWindow(), new ObjImportWindow(), new ImageImportWindow(), new BlueprintsWindow(),
            new ModelWindow(), new TextWindow(), new StampWindow(), new ArrayWindow(), new TreeWindow(),
            new DeformWindow(), new ProfileEditorWindow(), new RulerWindow(), new AnnotationWindow(),
            new ReferenceWindow(), new ViewsWindow(), new WorldWindow(), new DisplayWindow(), new DisplayEntityWindow());

    /** Paint order, first = behind. */
    static final List<EditorWindow> Z_ORDER = new ArrayList<>(ALL);

    /** Per-side collapse of the docks. */
    private static boolean leftCollapsed;
    private static boolean rightCollapsed;

    // ---- Toolbar chain -------------------------------------------------------------------------

    static {
        // Default docking: Selection on the left, Blocks and Palette on the right.
        dockByDefault(SelectionWindow.class, Dock.LEFT, 0);
        // Blocks and Palette share the right dock but sit in separate groups, 0 and 1, so each
        // gets its own panel.
        dockByDefault(BlocksWindow.class, Dock.RIGHT, 0);
        dockByDefault(PaletteWindow.class, Dock.RIGHT, 1);
        // Every window starts from its default layout.
        for (int i = 0; i < ALL.size(); i++) ALL.get(i).reset(i);
    }

    /**
     * Only sets the defaults. They take effect through reset, so this must run before the reset
     * loop below.
     */
    private static void dockByDefault(final Class<? extends EditorWindow> type, final Dock side, final int group) {
        for (final EditorWindow w : ALL) {
            // Matches the exact class. A subclass of the requested type gets no default dock.
            if (w.getClass() != type) continue;
            w.defaultDock = side;
            w.defaultGroup = group;
        }
    }

    private EditorWindows() {
    }

    // ---- Dock collapse -------------------------------------------------------------------------

    /** Whether a dock side is collapsed to its rail. */
    static boolean collapsed(final Dock side) {
        // Any side other than LEFT or RIGHT reads as expanded.
        return side == Dock.LEFT ? leftCollapsed : (side == Dock.RIGHT && rightCollapsed);
    }

    /**
     * Sides other than LEFT and RIGHT are ignored.
     */
    static void setCollapsed(final Dock side, final boolean collapsed) {
        if (side == Dock.LEFT) leftCollapsed = collapsed;
        else if (side == Dock.RIGHT) rightCollapsed = collapsed;
    }

    // ---- Windows join the toolbar --------------------------------------------------------------

    /** The windows a tool brings. */
    private static List<Class<? extends EditorWindow>> windowsOf(final Tool tool) {
        // This switch expression has no default, so adding a Tool constant fails to compile until
        // it is listed here.
        return switch (tool) {
            case BOX, POLYGON, CONVEX, WAND, BRUSH, LASSO -> List.of(SelectionWindow.class);
            // An empty list makes openDocked return without changing the layout.
            case PICK, NONE -> List.of();

            // Painting brings the brush and its mask.
            case PAINT -> List.of(BrushWindow.class, MaskWindow.class);
            case TERRAIN -> List.of(TerrainWindow.class);

            case SHAPE -> List.of(ShapeWindow.class);
            case PATH -> List.of(PathWindow.class);
            case MODEL -> List.of(ModelWindow.class);
            case TEXT -> List.of(TextWindow.class);
            case STAMP -> List.of(StampWindow.class);
            case ARRAY -> List.of(ArrayWindow.class);
            case TREE -> List.of(TreeWindow.class);
            case DEFORM -> List.of(DeformWindow.class);
            case RULER -> List.of(RulerWindow.class);
            case ANNOTATE -> List.of(AnnotationWindow.class);
            case DISPLAY -> List.of(DisplayEntityWindow.class);
        };
    }

    /** The side a tool's panel opens on — mirrors with the toolbar. */
    static Dock toolSide() {
        return ToolBar.right() ? Dock.RIGHT : Dock.LEFT;
    }

    /** Puts the toolbar on the other side: every window's dock mirrors and the collapse states swap. */
    public static void setToolbarRight(final boolean right) {
        // Without this guard, a repeated call with the same value would mirror every dock back.
        if (right == ToolBar.right()) return;
        DisplayOptions.toolbarRight = right;
        // Only the current docks mirror; each window's defaultDock is left as it is.
        for (final EditorWindow w : ALL) w.dock = w.dock.mirror();
        final boolean l = leftCollapsed;
        leftCollapsed = rightCollapsed;
        rightCollapsed = l;
    }

    /** Picks the tool and shows its windows on the toolbar's side. */
    public static void openTool(final Tool tool) {
        EditorTools.tool = tool;
        openDocked(windowsOf(tool));
    }

    /**
     * Brings windows into the toolbar's side, each in its own group and selected. Any other
     * window docked there is hidden — only the requested windows remain.
     */
    static void openDocked(final List<Class<? extends EditorWindow>> types) {
        // With nothing to open, the toolbar side keeps its windows.
        if (types.isEmpty()) return;
        final List<EditorWindow> targets = ALL.stream()
                .filter(w -> types.contains(w.getClass())).toList();
        final Dock side = toolSide();
        // Runs before the targets are shown, so a requested window already docked here is never
        // left hidden.
        for (final EditorWindow w : ALL) if (w.dock == side && !targets.contains(w)) w.visible = false;
        for (int i = 0; i < targets.size(); i++) {
            final EditorWindow w = targets.get(i);
            w.visible = true;
            w.dock = side;
            // Group numbers follow the order of ALL, not the order of the requested types, because
            // targets is filtered from ALL.
            w.group = i;
            w.dockH = 0;
            w.selectedTab = true;
        }
        // Expanded so the opened windows can be seen.
        setCollapsed(side, false);
    }

    // ---- Tabs ----------------------------------------------------------------------------------

    /** Selects a window's tab, deselecting the other windows of its panel. */
    static void select(final EditorWindow window) {
        setCollapsed(window.dock, false);
        for (final EditorWindow w : ALL) {
            // A panel is one dock and group. Windows elsewhere keep their selection.
            if (w != window && w.dock == window.dock && w.group == window.group) {
                w.selectedTab = false;
            }
        }
        window.selectedTab = true;
    }

    /** Shows a window, raises it and selects its tab. */
    static void show(final Class<? extends EditorWindow> type) {
        for (final EditorWindow w : ALL) {
            // Unlike dockByDefault, isInstance also matches subclasses of the type.
            if (!type.isInstance(w)) continue;
            w.visible = true;
            toFront(w);
            select(w);
        }
    }

    /** Raises a window to the front of the Z-order (it also becomes the painted-last one). */
    static void toFront(final EditorWindow window) {
        // remove does nothing for a window not in the list, so the window always ends up in the
        // list exactly once, last.
        Z_ORDER.remove(window);
        Z_ORDER.add(window);
    }

    /** Back to the default layout, every window reset — including the hidden ones. */
    static void resetLayout() {
        // The index passed to reset is the window's position in ALL, the same as at startup.
        for (int i = 0; i < ALL.size(); i++) ALL.get(i).reset(i);
        // Both sides expanded.
        rightCollapsed = false;
        leftCollapsed = false;
    }

    /** Restores every window that has a saved position — the others keep their defaults. */
    public static void load(final Properties p) {
        // The toolbar side is read before the version check, so it applies even when the rest of
        // the layout is discarded. It is set directly, so no dock is mirrored.
        DisplayOptions.toolbarRight = Boolean.parseBoolean(p.getProperty("display-toolbar-right", "false"));
        // Every window back to defaults first; a layout without the current version's marker is ignored.
        resetLayout();
        // An absent marker gives null, which never equals the version, so the defaults stay.
        if (!LAYOUT_VERSION.equals(p.getProperty("editor-layout"))) return;
        // A value with a single entry, such as "true", sets only the left side; the right side
        // stays expanded.
        final String[] collapsed = p.getProperty("editor-collapsed", "false,false").split(",");
        leftCollapsed = Boolean.parseBoolean(collapsed[0]);
        rightCollapsed = collapsed.length > 1 && Boolean.parseBoolean(collapsed[1]);
        for (final EditorWindow w : ALL) {
            final String value = p.getProperty("editor-window." + w.id());
            if (value == null) continue;
            // An unreadable entry is logged and skipped, and the remaining windows still load.
            try {
                w.load(value);
            } catch (final IllegalArgumentException e) {
                BlockEdit.LOGGER.warn("Disposition de la fenêtre {} illisible : {}", w.id(), value);
            }
        }
    }

    /** Version marker of the current layout. */
    private static final String LAYOUT_VERSION = "2";

    /** Saves the layout version, the collapse states and every window's position. */
    public static void save(final Properties p) {
        // Written so that load accepts the layout; without it, everything falls back to defaults.
        p.setProperty("editor-layout", LAYOUT_VERSION);
        p.setProperty("editor-collapsed", leftCollapsed + "," + rightCollapsed);
        for (final EditorWindow w : ALL) p.setProperty("editor-window." + w.id(), w.save());
    }
}
