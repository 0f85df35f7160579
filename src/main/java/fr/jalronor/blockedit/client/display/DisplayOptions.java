package fr.jalronor.blockedit.client.display;

import fr.jalronor.blockedit.client.draw.DrawFill;

import java.util.Properties;

import net.minecraft.client.Minecraft;

/**
 * The display settings: toggles for how selections, biomes and key presses
 * render. All client-side and loaded from and saved to properties. Defaults
 * apply on first run.
 *
 * <p>Read every frame from the render path: plain booleans — when the effect
 * is off its call sites return early.
 */
public final class DisplayOptions {
    /** The selection wireframes and the drag/active fills world-wide. */
    public static boolean showSelection = true;
    /** The translucent biome grid under the player. */
    public static boolean showBiomes;
    /** The key-press stack on screen. */
    public static boolean showKeys;
    /**
     * Only blocks at or above this brightness, in percent, are selectable.
     * Volatile: read from other threads than the render thread.
     */
    public static volatile int minBrightness;
    /**
     * How translucent water and lava render, in percent: 100 is vanilla, 0
     * drops the surface fully to the terrain behind.
     */
    private static volatile int fluidOpacity = 100;
    /** The editor window's UI scale, in percent (50–200) of the screen's real GUI scale. */
    public static int editorScale = 100;
    /** Mirrors the toolbar cluster to the right edge, for left-handed players. */
    public static boolean toolbarRight;

    private DisplayOptions() {
    }

    /**
     * The field is private so that every runtime change goes through setFluidOpacity.
     */
    public static int fluidOpacity() {
        return fluidOpacity;
    }

    /** Sets the opacity; a new value invalidates the section meshes. */
    public static void setFluidOpacity(int percent) {
        // An unchanged value returns before the costly full rebuild of the section meshes.
        if (percent == fluidOpacity) {
            return;
        }
        fluidOpacity = percent;
        // Sections compile their translucency alpha into the mesh — without
        // this the change would not show on anything already in view.
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded there are no compiled sections to invalidate.
        if (mc.level != null) {
            mc.levelExtractor.allChanged();
        }
    }

    /**
     * Missing keys fall back to the defaults. parseBoolean treats anything but "true", in any
     * case, as false.
     */
    public static void load(Properties p) {
        showSelection = Boolean.parseBoolean(p.getProperty("display-selection", "true"));
        showBiomes = Boolean.parseBoolean(p.getProperty("display-biomes", "false"));
        showKeys = Boolean.parseBoolean(p.getProperty("display-keys", "false"));
        minBrightness = DrawFill.intProp(p, "display-min-brightness", 0, 0, 100);
        // Assigned directly, so loading does not invalidate the section meshes the way
        // setFluidOpacity does.
        fluidOpacity = DrawFill.intProp(p, "display-fluid-opacity", 100, 0, 100);
        editorScale = DrawFill.intProp(p, "display-editor-scale", 100, 50, 200);
        toolbarRight = Boolean.parseBoolean(p.getProperty("display-toolbar-right", "false"));
    }

    /**
     * The editorScale range; load passes the same bounds.
     */
    public static final int SCALE_MIN = 50;
    public static final int SCALE_MAX = 200;

    /**
     * The keys mirror load, so a save followed by a load round-trips every setting.
     */
    public static void save(Properties p) {
        p.setProperty("display-selection", String.valueOf(showSelection));
        p.setProperty("display-biomes", String.valueOf(showBiomes));
        p.setProperty("display-keys", String.valueOf(showKeys));
        p.setProperty("display-min-brightness", String.valueOf(minBrightness));
        p.setProperty("display-fluid-opacity", String.valueOf(fluidOpacity));
        p.setProperty("display-editor-scale", String.valueOf(editorScale));
        p.setProperty("display-toolbar-right", String.valueOf(toolbarRight));
    }
}
