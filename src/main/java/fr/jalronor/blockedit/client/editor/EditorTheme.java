/*
 * Colors shared by all editor panels, stored as ARGB in signed ints. The alpha is the top byte, so
 * a negative literal only means that its alpha byte is 0x80 or higher.
 */
package fr.jalronor.blockedit.client.editor;

/**
 * Couleurs ARGB de l'éditeur, partagées par tous les panneaux.
 */
final class EditorTheme {
    private EditorTheme() {
    }

    static final int BAR = -535291360;
    static final int MENU = -266329560;
    static final int MENU_HOVER = -12951670;
    static final int WINDOW = -668982744;
    static final int TITLE = -13881544;
    static final int TITLE_FOCUSED = -13348742;
    static final int BORDER = -11907494;
    static final int BUTTON = -12960184;
    static final int BUTTON_HOVER = -11637610;
    static final int BUTTON_OFF = -14013390;
    static final int TEXT = -1513240;
    static final int TEXT_DIM = -7696744;
    static final int ACCENT = -8406785;
    static final int CLOSE_HOVER = -40864;
    static final int DOCK_PREVIEW = 1347064032;
}
