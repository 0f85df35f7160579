/*
 * Reads and writes editor preferences in one Properties object. A few scalar settings of the
 * selection window, the brush and the terrain window are parsed with defaults and forced into
 * range. The same Properties is then passed to the load and save methods of the brush, mask, fill,
 * annotation and reference-image classes, which handle their own keys.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.annotate.AnnotationTool;
import fr.jalronor.blockedit.client.annotate.ReferenceImage;
import fr.jalronor.blockedit.client.brush.Brush;
import fr.jalronor.blockedit.client.brush.ToolMask;
import fr.jalronor.blockedit.client.draw.DrawFill;

import java.util.Properties;

/**
 * Charge et sauvegarde les préférences de l'éditeur, et délègue aux
 * {@link Brush}, {@link ToolMask}, {@link DrawFill}, {@link AnnotationTool}
 * et {@link ReferenceImage}.
 */
public final class EditorSettings {
    private EditorSettings() {
    }

    public static void load(Properties p) {
        // The hollow thickness is clamped to 1..16.
        SelectionWindow.thickness = Math.clamp(Integer.parseInt(
                p.getProperty("editor-hollow-thickness", "1")), 1, 16);
        // floorMod wraps the azimuth into 0..359: -45 becomes 315 and 400 becomes 40.
        Brush.sunAzimuth = Math.floorMod(Integer.parseInt(
                p.getProperty("editor-sun-azimuth", "135")), 360);
        // The elevation is clamped to 15..90, so a saved 10 becomes 15.
        Brush.sunElevation = Math.clamp(Integer.parseInt(
                p.getProperty("editor-sun-elevation", "45")), 15, 90);
        // Any value other than "true", ignoring case, reads as false.
        TerrainWindow.gravityAll = Boolean.parseBoolean(p.getProperty("editor-gravity-all", "true"));
        // The snow layers are clamped to 1..8.
        Brush.snowLayers = Math.clamp(Integer.parseInt(
                p.getProperty("editor-snow-layers", "1")), 1, 8);
        // The biome id is stored as given, without checking it.
        TerrainWindow.biome = p.getProperty("editor-biome", "minecraft:plains");
        Brush.load(p);
        ToolMask.load(p);
        DrawFill.load(p);
        AnnotationTool.load(p);
        ReferenceImage.load(p);
    }

    public static void save(Properties p) {
        p.setProperty("editor-hollow-thickness", SelectionWindow.thickness + "");
        p.setProperty("editor-sun-azimuth", Brush.sunAzimuth + "");
        p.setProperty("editor-sun-elevation", Brush.sunElevation + "");
        p.setProperty("editor-gravity-all", TerrainWindow.gravityAll + "");
        p.setProperty("editor-snow-layers", Brush.snowLayers + "");
        p.setProperty("editor-biome", TerrainWindow.biome);
        Brush.save(p);
        ToolMask.save(p);
        DrawFill.save(p);
        AnnotationTool.save(p);
        ReferenceImage.save(p);
    }
}
