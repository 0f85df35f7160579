package fr.jalronor.blockedit.client.display;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jalronor.blockedit.client.gui.ToolSlotHud;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

/**
 * The key-press display option: a row of the keys and mouse buttons
 * pressed, on screen — pressed keys glow, released ones linger and fade, so a
 * fast sequence stays readable. The labels are the vanilla key names.
 */
public final class KeyPresses {
    /** Released keys stay on screen this long, fading over it. */
    private static final long FADE_MS = 800L;
    /** At most this many chips: the oldest is dropped. */
    private static final int MAX = 10;

    /** A key currently down (releasedAt == 0L) or fading since {@code releasedAt}. */
    private static final class Press {
        final String label;
        /**
         * Zero means still held; any other value is the release time in milliseconds.
         */
        long releasedAt;

        Press(String label) {
            this.label = label;
        }
    }

    /**
     * Insertion order is display order, oldest chip first.
     */
    private static final List<Press> presses = new ArrayList<>();
    private static boolean forwardBlocked;

    private KeyPresses() {
    }

    /** Wires the row onto the HUD, after chat so it reads over it. */
    public static void init() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("blockedit", "key_presses"),
                (graphics, delta) -> extract(graphics));
    }

    /** Whether the forward key was last pressed with Ctrl held down. */
    public static boolean forwardBlocked() {
        return forwardBlocked;
    }

    /** Keyboard event; action -1 is ignored. */
    public static void key(int action, KeyEvent event) {
        // Only action 0 reaches record as a release; press (1) and repeat (2) count as held.
        if (action == -1) {
            return;
        }
        // Forward pressed with Ctrl down blocks; any other forward press or release clears it, repeats leave it.
        if (action != 2 && Minecraft.getInstance().options.keyUp.matches(event)) {
            forwardBlocked = action == 1 && event.hasControlDown();
        }
        record(InputConstants.getKey(event).getDisplayName().getString(), action != 0);
    }

    /** Mouse-button event. */
    public static void mouse(int button, int action) {
        // Buttons 1 to 3 get fixed labels; any other button is labelled by its number.
        String label = switch (button) {
            case 1 -> "Clic G";
            case 2 -> "Clic M";
            case 3 -> "Clic D";
            default -> "Souris " + button;
        };
        record(label, action == 1);
    }

    private static void record(String label, boolean pressed) {
        if (!DisplayOptions.showKeys) {
            return;
        }
        // The label is the identity: a key held or fading has exactly one chip.
        Press p = presses.stream().filter(e -> e.label.equals(label)).findFirst().orElse(null);
        if (pressed) {
            if (p == null) {
                presses.add(new Press(label));
                // Over MAX, the oldest chip is dropped even if its key is still held.
                if (presses.size() > MAX) {
                    presses.removeFirst();
                }
            } else {
                p.releasedAt = 0; // pressed again: stay lit
            }
        } else if (p != null) {
            p.releasedAt = System.currentTimeMillis();
        }
    }

    private static void extract(GuiGraphicsExtractor graphics) {
        if (!DisplayOptions.showKeys) {
            // Clearing here means that switching the option back on never shows chips from before.
            presses.clear();
            return;
        }
        long now = System.currentTimeMillis();
        presses.removeIf(p -> p.releasedAt != 0 && now - p.releasedAt > FADE_MS);

        Font font = Minecraft.getInstance().font;
        // The row is centred on the screen.
        int total = -3;
        for (Press p : presses) {
            total += font.width(p.label) + 11; // 8 px of chip padding + 3 px gap
        }
        int x = (graphics.guiWidth() - total) / 2;
        // Directly beneath the tool slots, see rowY.
        int y = rowY(graphics);
        for (Press p : presses) {
            // Linear from 1 to 0 over FADE_MS: at 400 ms fade is 0.5, so a is 128.
            float fade = p.releasedAt == 0 ? 1f : 1f - (now - p.releasedAt) / (float) FADE_MS;
            int a = Math.round(fade * 255);
            int w = font.width(p.label) + 8;
            // The slot still advances x, so the other chips do not jump while this one disappears.
            if (a < 8) { // almost fully faded: skip the slot
                x += w + 3;
                continue;
            }
            int rgb = p.releasedAt == 0 ? 0x34507A : 0x202228; // lit vs released chip fill
            // The fill alpha fades too, from 0xD0 for a held key or 0x90 for a released one.
            graphics.fill(x, y, x + w, y + 14, Math.round(fade * (p.releasedAt == 0 ? 0xD0 : 0x90)) << 24 | rgb);
            graphics.outline(x, y, w, 14, a << 24 | 0x7FB8FF);
            graphics.text(font, p.label, x + 4, y + 3, a << 24 | 0xFFFFFF);
            x += w + 3;
        }
    }

    /** Top of the HUD's row zone: 19 px from the bottom with the vanilla hotbar hidden, 94 otherwise. */
    static int rowY(GuiGraphicsExtractor graphics) {
        return graphics.guiHeight() - (ToolSlotHud.hotbarHidden() ? 19 : 94);
    }
}
