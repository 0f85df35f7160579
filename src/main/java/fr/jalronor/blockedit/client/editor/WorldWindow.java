/*
 * Shows time of day, weather, and on/off world rules, reading state from the current level and the
 * backend from Backends.get(), and sending changes to that backend. Nothing is drawn outside a
 * world. The time and weather controls are disabled without canChangeWorld, and so is every rule
 * toggle except the player ones. Each rule toggle saves ClientConfig after changing its rule.
 */
package fr.jalronor.blockedit.client.editor;

import fr.jalronor.blockedit.client.ClientConfig;
import fr.jalronor.blockedit.client.backend.Backend;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.world.WorldRule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;

/** Monde : temps du jour, météo et règles du monde. */
final class WorldWindow extends EditorWindow {
    /**
     * PRESETS[i] sets the time to PRESET_TICKS[i]; the two arrays must stay the same length.
     */
    private static final String[] PRESETS = {"Matin", "Midi", "Soir", "Nuit"};
    private static final int[] PRESET_TICKS = {1000, 6000, 12000, 18000};

    WorldWindow() {
        super("world", "Propriétés du monde", 200, 300, false);
    }

    @Override
    protected void content(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, int mx, int my) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return; // hors d'un monde, rien à afficher
        }
        Backend backend = Backends.get();
        int by = y;
        // Read once per frame and captured by the hour callback.
        boolean world = backend.canChangeWorld();
        if (!world) {
            g.text(font, font.plainSubstrByWidth("Temps, météo, blocs : permission blockedit.world", w),
                x, by + 3, 0xFF8A8E98);
            by += 14;
        }

        // Temps
        by = header(g, font, "Temps", x, by, w);
        // floorMod keeps the value in 0..23999 even if the clock is negative.
        long day = Math.floorMod(level.getOverworldClockTime(), 24000L);
        // Day 18000 gives 18 + 6 = 24, which wraps to hour 0 (midnight); day 0 gives 6h.
        int hour = (int) (day / 1000 + 6) % 24; // minecraft 0 = 6h du matin
        // Ticks are converted into minutes within the hour: day 500 gives 30.
        int minute = (int) (day % 1000 * 60 / 1000);
        by = number(g, font, String.format("Heure (%02d:%02d)", hour, minute), hour, "h",
            0, 23, 1, true, x, by, w, mx, my, v -> {
                if (world) {
                    // The inverse of the hour formula above. Hour 6 gives (24 % 24)·1000 = tick 0
                    // and hour 0 gives 18000; minutes are dropped.
                    backend.setTime(((v + 18) % 24) * 1000);  // 0 = minuit → tick minecraft + 18000
                }
            });
        // Four buttons with three 3-pixel gaps: w 200 gives 191 / 4 = 47 pixels each.
        int pw = (w - 3 * 3) / 4;
        for (int i = 0; i < PRESETS.length; i++) {
            int ticks = PRESET_TICKS[i];
            button(g, font, PRESETS[i], x + i * (pw + 3), by, pw, world, mx, my,
                () -> backend.setTime(ticks));
        }
        by += 17;
        by = toggle(g, font, WorldRule.FREEZE_TIME, x, by, w, mx, my);

        // Météo
        by = header(g, font, "Météo", x, by + 4, w);
        // Thunder is tested first so a storm is not shown as plain rain.
        WorldRule.Weather current = level.isThundering() ? WorldRule.Weather.THUNDER
            : level.isRaining() ? WorldRule.Weather.RAIN : WorldRule.Weather.CLEAR;
        // The width is sized for three buttons with two gaps.
        int ww = (w - 2 * 3) / 3;
        WorldRule.Weather[] weathers = WorldRule.Weather.values();
        for (int i = 0; i < weathers.length; i++) {
            WorldRule.Weather weather = weathers[i];
            button(g, font, (weather == current ? "● " : "") + weather.label, x + i * (ww + 3), by,
                ww, world, mx, my, () -> backend.setWeather(weather));
        }
        by += 17;
        by = toggle(g, font, WorldRule.FREEZE_WEATHER, x, by, w, mx, my);

        // Joueur : réglable sans permission.
        by = header(g, font, "Joueur", x, by + 4, w);
        by = toggle(g, font, WorldRule.INVULNERABLE, x, by, w, mx, my);
        by = toggle(g, font, WorldRule.NO_HUNGER, x, by, w, mx, my);

        // Blocs
        by = header(g, font, "Blocs", x, by + 4, w);
        by = toggle(g, font, WorldRule.NO_BLOCK_DROPS, x, by, w, mx, my);
        by = toggle(g, font, WorldRule.NO_FIRE_SPREAD, x, by, w, mx, my);
        by = toggle(g, font, WorldRule.NO_RANDOM_TICKS, x, by, w, mx, my);
        // Its returned y is not needed, since nothing follows.
        toggle(g, font, WorldRule.NO_TRAMPLE, x, by, w, mx, my);
    }

    /** Titre de section souligné d'un trait. */
    private static int header(GuiGraphicsExtractor g, Font font, String title, int x, int y, int w) {
        g.text(font, title, x, y + 2, 0xFF7FB8FF);
        g.fill(x, y + 11, x + w, y + 12, 0xFF4A4E5A);
        // Each section header takes 15 pixels.
        return y + 15;
    }

    /** Un réglage à bascule, affiché avec l'état actuel de sa règle. */
    private int toggle(GuiGraphicsExtractor g, Font font, WorldRule rule, int x, int y, int w, int mx, int my) {
        boolean on = Backends.get().worldRule(rule);
        // These three rules stay clickable without the world permission.
        boolean player = rule == WorldRule.INVULNERABLE || rule == WorldRule.NO_HUNGER
            || rule == WorldRule.NO_TRAMPLE; // règles du joueur : pas besoin de la permission world
        button(g, font, rule.label + " : " + (on ? "oui" : "non"), x, y, w,
            player || Backends.get().canChangeWorld(), mx, my, () -> {
            // Writes the opposite of the state read when this frame was drawn.
            Backends.get().setWorldRule(rule, !on);
            ClientConfig.save(); // enregistre la configuration
        });
        return y + 17;
    }
}
