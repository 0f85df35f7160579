package fr.jalronor.blockedit.client.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.Font;

import org.junit.jupiter.api.Test;

/** The menu rules D3 rests on: a title opens its menu; separators and disabled items (no selection) run nothing. */
class MenuBarTest {

    @Test
    void onlyEnabledItemsRunAndCloseTheMenu() {
        int[] runs = new int[2];
        MenuBar bar = new MenuBar(List.of(new MenuBar.Menu("Opérations", () -> List.of(
                MenuBar.Item.of("Remplir", "", () -> runs[0]++, () -> false),
                MenuBar.Item.separator(),
                MenuBar.Item.of("Analyser", "", () -> runs[1]++)))), "");
        Font font = new Font();
        assertFalse(bar.clicked(font, 10, 100));                                   // nothing open: the world takes it
        assertTrue(bar.clicked(font, 10, 3) && bar.isOpen());                     // title
        assertTrue(bar.clicked(font, 10, 21) && bar.clicked(font, 10, 34) && bar.isOpen()); // disabled, separator
        assertTrue(bar.clicked(font, 10, 47));
        assertFalse(bar.isOpen());
        assertEquals(0, runs[0]);
        assertEquals(1, runs[1]);
    }
}
