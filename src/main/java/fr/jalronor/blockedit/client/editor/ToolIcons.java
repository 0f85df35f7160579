package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.annotate.AnnotationTool;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * 12×12 pixel icons of the ToolBar and the AnnotationWindow, one string per row and one
 * character per pixel: {@code '#'} is drawn in the main colour, {@code '+'} in the accent
 * colour, {@code '.'} is transparent.
 * <p>
 * The icon art is placeholder: every icon is currently blank. Only {@link #draw} is final.
 * Loads without any Minecraft state (ToolBar's static initialiser reads it).
 */
final class ToolIcons {

    /** Placeholder art shared by every icon until the real drawings are made. */
    private static final String[] BLANK = blank();

    static final String[] BLUEPRINTS = BLANK;
    static final String[] OBJ = BLANK;
    static final String[] IMAGE = BLANK;
    static final String[] VIEWS = BLANK;
    static final String[] WORLD = BLANK;
    /** The display-options window (not {@code Tool.DISPLAY}). */
    static final String[] DISPLAY = BLANK;
    static final String[] HISTORY = BLANK;

    private ToolIcons() {}

    private static String[] blank() {
        String[] rows = new String[12];
        Arrays.fill(rows, ".".repeat(12));
        return rows;
    }

    /** The icon of a tool (every tool but NONE has one; NONE gets the blank icon too). */
    static String[] rows(EditorTools.Tool tool) {
        return BLANK;
    }

    /** The icon of an annotation mode. */
    static String[] annotation(AnnotationTool.Mode mode) {
        return BLANK;
    }

    /** Draws the icon with its top-left pixel at (x, y): one 1×1 fill per inked pixel. */
    static void draw(GuiGraphicsExtractor g, String[] rows, int x, int y, int color, int accent) {
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            for (int c = 0; c < row.length(); c++) {
                char p = row.charAt(c);
                if (p == '#') g.fill(x + c, y + r, x + c + 1, y + r + 1, color);
                else if (p == '+') g.fill(x + c, y + r, x + c + 1, y + r + 1, accent);
            }
        }
    }
}
