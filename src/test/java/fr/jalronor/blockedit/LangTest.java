/*
 * Checks Lang's language switch: setLanguage takes a supplier of the client language code, a
 * French code keeps the text, another code gets English with numbers, § codes and names kept, and
 * Lang.raw turns translation off.
 */
package fr.jalronor.blockedit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LangTest {

    @AfterEach
    void backToFrench() {
        // Resets to French after each test so an English setting does not carry into the next one.
        Lang.setLanguage(() -> "fr_fr");
    }

    @Test
    void frenchClientKeepsTheText() {
        Lang.setLanguage(() -> "fr_ca");
        assertEquals("Sélection vidée.", Lang.t("Sélection vidée."));
    }

    @Test
    void otherClientsGetEnglishWithNumbersAndNamesKept() {
        Lang.setLanguage(() -> "en_us");
        assertEquals("Selection cleared.", Lang.t("Sélection vidée."));
        assertEquals("§7[BlockEdit] undo: 12 block(s) — undo 3 / redo 0",
                Lang.t("§7[BlockEdit] undo : 12 bloc(s) — undo 3 / redo 0"));
        assertEquals("Loaded into the clipboard: maison", Lang.lit("Chargé dans le presse-papier : maison").getString());
        // Unknown words and their numbers come back as written.
        assertEquals("Qwxz 42", Lang.t("Qwxz 42"));
        assertEquals("§7[BlockEdit] Stack ×2: 32 block(s)", Lang.t("§7[BlockEdit] Stack ×2 : 32 bloc(s)"));
        // A file name and a snake_case name stay whole instead of being cut into phrases.
        assertEquals("rouge.png maison_rouge", Lang.t("rouge.png maison_rouge"));
        // A phrase followed by ".obj" is still translated, unlike a word that is part of a file
        // name.
        assertEquals("No model (.obj .stl)", Lang.t("Aucun modèle (.obj .stl)"));
    }

    @Test
    void rawTextIsNeverTranslated() {
        Lang.setLanguage(() -> "en_us");
        String[] seen = new String[1];
        Lang.raw(() -> seen[0] = Lang.t("Sélection vidée."));
        assertEquals("Sélection vidée.", seen[0]);
    }
}
