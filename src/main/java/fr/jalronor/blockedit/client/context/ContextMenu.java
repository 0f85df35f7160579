/*
 * Builds the context menu's entries and wires each one to client settings, the active backend or a
 * GUI screen. `init` fills three public lists that the menu reads: world controls, game modes and
 * general entries. It gives every entry flagged with a key a rebindable key mapping, and registers
 * a per-tick handler and a join hook. The tick handler turns key presses into the same
 * `onClick(1)` call a menu click makes, and applies the fly-speed multiplier. World changes pass
 * through a permission check before they reach the backend.
 */
package fr.jalronor.blockedit.client.context;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jalronor.blockedit.client.ClientConfig;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.gui.ColourPickerScreen;
import fr.jalronor.blockedit.client.gui.GradientScreen;
import fr.jalronor.blockedit.client.gui.HotbarSwapScreen;
import fr.jalronor.blockedit.client.tools.ToolSlot;
import fr.jalronor.blockedit.client.world.WorldRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/** Context menu entries: toggles, or values adjusted with the mouse wheel. Every entry shows its
 * current value right in the menu. */
public final class ContextMenu {

    /**
     * Filled only by `init`: weather and clock here, the four game modes below, everything else in
     * `ENTRIES`; a second `init` call would append duplicates and register the keys again.
     */
    public static final List<ContextEntry> WORLD = new ArrayList<>();
    public static final List<ContextEntry> GAME_MODES = new ArrayList<>();
    public static final List<ContextEntry> ENTRIES = new ArrayList<>();

    /** Registered key mappings and the entry each one triggers. */
    private static final Map<KeyMapping, ContextEntry> KEYS = new LinkedHashMap<>();

    /**
     * The hour last commanded by scrolling, and the time until which `hour` reports it;
     * `pendingUntil` starts at 0, so the server's time is used until the first scroll.
     */
    private static int pendingHour = -1;
    private static long pendingUntil;

    private ContextMenu() {}

    public static void init() {
        ENTRIES.add(toggle("night_vision", "Night Vision", Items.GOLDEN_CARROT,
                () -> ContextSettings.nightVision,
                () -> ContextSettings.nightVision = !ContextSettings.nightVision));
        ENTRIES.add(toggle("ghost_blocks", "Blocs fantômes", Items.PHANTOM_MEMBRANE,
                GhostSet::enabled, () -> GhostSet.setEnabled(!GhostSet.enabled())));

        // Weather — state read live from the client level.
        WORLD.add(new ContextEntry("weather", "Météo",
                () -> switch (weather()) {
                    case CLEAR -> Items.SUNFLOWER;
                    case RAIN -> Items.WATER_BUCKET;
                    case THUNDER -> Items.TRIDENT;
                },
                () -> false,
                b -> cycleWeather(b == 3 ? -1 : 1),
                d -> cycleWeather(d > 0 ? 1 : -1),
                () -> " §f" + weather().label + " §7(clic G/D ou molette)",
                false));

        // Time: after scrolling, the target hour is shown for a second while the server's time
        // catches up.
        WORLD.add(new ContextEntry("clock", "Horloge", () -> Items.CLOCK,
                () -> Backends.get().worldRule(WorldRule.FREEZE_TIME),
                b -> {
                    // Both clock actions return before any backend call when permission is
                    // missing, leaving only the red overlay.
                    if (!canChangeWorld()) return;
                    boolean frozen = !Backends.get().worldRule(WorldRule.FREEZE_TIME);
                    Backends.get().setWorldRule(WorldRule.FREEZE_TIME, frozen);
                    ToolSlot.overlay(frozen ? "§aTemps figé" : "§7Temps qui passe");
                },
                d -> {
                    if (!canChangeWorld()) return;
                    // Stepping from `hour()`, which still returns the pending hour during the
                    // one-second window, lets quick repeated scrolls add up; `floorMod` wraps 23 +
                    // 1 to 0 and 0 - 1 to 23.
                    int next = Math.floorMod(hour() + (d > 0 ? 1 : -1), 24);
                    // Set before the command so the menu shows the target hour right away; for
                    // example, next = 12 sends ((12 + 18) % 24) * 1000 = 6000.
                    pendingHour = next;
                    pendingUntil = System.currentTimeMillis() + 1000L;
                    // 00:00 = daytime 18000; each hour is 1000 ticks.
                    Backends.get().setTime(((next + 18) % 24) * 1000);
                    ToolSlot.overlay(String.format("§fHeure : %02d:00", next));
                },
                () -> {
                    long day = dayTime();
                    // Vanilla's own clock face: 06:00 at daytime 0, so a normal noon shows 12:00.
                    int h = (int) (day / 1000 + 6) % 24;
                    int m = (int) ((day % 1000) * 60 / 1000);
                    return String.format(" §f%02d:%02d", h, m)
                            + (Backends.get().worldRule(WorldRule.FREEZE_TIME) ? " §a(figé)" : "")
                            + " §7(molette ±1 h, clic = figer)";
                },
                false));

        // Game modes — the current one is shown as active.
        GAME_MODES.add(gameMode(GameType.CREATIVE, "Créatif", Items.GRASS_BLOCK));
        GAME_MODES.add(gameMode(GameType.SURVIVAL, "Survie", Items.IRON_SWORD));
        GAME_MODES.add(gameMode(GameType.ADVENTURE, "Aventure", Items.MAP));
        GAME_MODES.add(gameMode(GameType.SPECTATOR, "Spectateur", Items.GLASS));

        // Active whenever the multiplier is above ×1; a click resets it to 1, and the wheel steps
        // it by one inside the clamp of `setFlySpeed`.
        ENTRIES.add(new ContextEntry("fly_speed", "Vitesse de vol", () -> Items.ELYTRA,
                () -> ContextSettings.flySpeed > 1,
                b -> setFlySpeed(1),
                d -> setFlySpeed(ContextSettings.flySpeed + (d > 0 ? 1 : -1)),
                () -> " §f×" + ContextSettings.flySpeed + " §7(molette, clic = ×1)", false));
        ENTRIES.add(toggle("no_inertia", "Vol sans inertie", Items.COBWEB,
                () -> ContextSettings.noInertia, () -> ContextSettings.noInertia = !ContextSettings.noInertia));
        ENTRIES.add(toggle("camera_fly", "Vol direction caméra", Items.COMPASS,
                () -> ContextSettings.cameraFly, () -> ContextSettings.cameraFly = !ContextSettings.cameraFly));

        // The buttons that open screens never show as active and take no wheel input; they exist
        // mainly to be bound to keys.
        ENTRIES.add(new ContextEntry("hotbar_swap", "Échange de hotbar", () -> Items.BUNDLE,
                () -> false, b -> Minecraft.getInstance().gui.setScreen(new HotbarSwapScreen()),
                null, () -> " §7(créatif)", true));
        ENTRIES.add(new ContextEntry("toolbox", "Boîte à outils", () -> Items.CHEST,
                () -> false, b -> Backends.get().openToolbox(),
                null, () -> " §7(créatif, 54 cases)", true));
        ENTRIES.add(new ContextEntry("colour_picker", "Pipette de couleur", () -> Items.BRUSH,
                () -> false, b -> Minecraft.getInstance().gui.setScreen(new ColourPickerScreen()),
                null, () -> "", true));
        ENTRIES.add(new ContextEntry("gradient", "Aide aux dégradés", () -> Items.PRISMARINE_SHARD,
                () -> false, b -> Minecraft.getInstance().gui.setScreen(new GradientScreen()),
                null, () -> "", true));

        // Keybinds start unbound, except night vision.
        for (ContextEntry e : allEntries()) {
            // Only entries with `hasKey` get a mapping; weather and clock are not in `allEntries`
            // at all. Night vision gets a default key code, and every other entry gets the unknown
            // key, which leaves it unbound.
            if (!e.hasKey()) continue;
            KEYS.put(ToolSlot.registerKey("context." + e.id(),
                    e.id().equals("night_vision") ? 10 : InputConstants.UNKNOWN.getValue()), e);
        }
        // Key presses are handled once per client tick, after the tick ends, by `tick` below.
        ClientTickEvents.END_CLIENT_TICK.register(ContextMenu::tick);
        // Level data is only available once registries are: load persistent storage per world.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                BuildStorage.load(handler.registryAccess()));
    }

    /** Game-mode entries followed by the other entries, in key-assignment order. */
    public static List<ContextEntry> allEntries() {
        // A fresh list on each call, so callers may change it without touching the registered
        // lists.
        List<ContextEntry> all = new ArrayList<>(GAME_MODES);
        all.addAll(ENTRIES);
        return all;
    }

    /**
     * The flip runs first, then the config is saved, then `active` is read again, so the overlay
     * shows the new state. The button value is ignored, so left click, right click and key presses
     * all toggle.
     */
    private static ContextEntry toggle(String id, String name, Item icon, BooleanSupplier active, Runnable flip) {
        return new ContextEntry(id, name, () -> icon, active,
                b -> {
                    flip.run();
                    ClientConfig.save();
                    ToolSlot.overlay((active.getAsBoolean() ? "§a" : "§7") + name + " : "
                            + (active.getAsBoolean() ? "ON" : "OFF"));
                },
                null, () -> active.getAsBoolean() ? " §a(activé)" : " §7(désactivé)", true);
    }

    /**
     * Active only while the local game-mode controller exists and reports this type; clicking asks
     * the backend to switch and changes nothing locally.
     */
    private static ContextEntry gameMode(GameType type, String name, Item icon) {
        return new ContextEntry("gamemode_" + type.getName(), "Mode " + name, () -> icon,
                () -> {
                    Minecraft mc = Minecraft.getInstance();
                    return mc.gameMode != null && mc.gameMode.getPlayerMode() == type;
                },
                b -> Backends.get().setGameMode(type),
                null, () -> "", true);
    }

    /** World changes need the `blockedit.world` permission. */
    private static boolean canChangeWorld() {
        if (Backends.get().canChangeWorld()) return true;
        ToolSlot.overlay("§cPermission blockedit.world requise.");
        return false;
    }

    private static WorldRule.Weather weather() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return WorldRule.Weather.CLEAR;
        // Thunder is tested before rain, so THUNDER wins when both are true. With no level loaded
        // the weather reads as CLEAR.
        return level.isThundering() ? WorldRule.Weather.THUNDER
                : level.isRaining() ? WorldRule.Weather.RAIN : WorldRule.Weather.CLEAR;
    }

    private static void cycleWeather(int dir) {
        if (!canChangeWorld()) return;
        WorldRule.Weather[] all = WorldRule.Weather.values();
        // `floorMod` wraps past either end of the enum, so stepping back from ordinal 0 lands on
        // the last value. A button value of 3 or a wheel-down steps backward; other buttons and
        // wheel-up step forward.
        WorldRule.Weather next = all[Math.floorMod(weather().ordinal() + dir, all.length)];
        Backends.get().setWeather(next);
        ToolSlot.overlay("§fMétéo : " + next.label);
    }

    private static long dayTime() {
        ClientLevel level = Minecraft.getInstance().level;
        // `floorMod` keeps the result in 0..23999 even if the clock value is negative; with no
        // level it reads 0, which shows as 06:00.
        return level == null ? 0 : Math.floorMod(level.getOverworldClockTime(), 24000L);
    }

    /** Hour of day, 0..23, where midnight is 00:00. Shortly after scrolling, shows the commanded
     * hour instead of the server's (lagging) reply. */
    private static int hour() {
        if (System.currentTimeMillis() < pendingUntil) return pendingHour;
        return (int) (dayTime() / 1000 + 6) % 24;
    }

    private static void setFlySpeed(int value) {
        // Clamped to 1..FLY_SPEED_MAX, so scrolling past either end stays at the limit; every
        // change is saved at once.
        ContextSettings.flySpeed = Math.clamp(value, 1, ContextSettings.FLY_SPEED_MAX);
        ClientConfig.save();
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) return;
        // Keys are only honoured in BlockEdit mode with no screen open; other presses are discarded.
        boolean active = Backends.get().isEnabled() && mc.gui.screen() == null;
        // The loop always drains every queued click, so presses made while a screen is open or the
        // mode is off are thrown away and never fire later. Presses are also skipped while
        // `ToolSlot.transformKeyBusy` reports the key busy.
        KEYS.forEach((key, entry) -> {
            while (key.consumeClick()) {
                if (active && !ToolSlot.transformKeyBusy(key)) entry.onClick().accept(1);
            }
        });
        if (Backends.get().isEnabled()) {
            // Written on every tick while enabled, so any other change to flying speed is
            // overwritten; for example, ×3 gives 0.05 × 3 = 0.15.
            p.getAbilities().setFlyingSpeed(ContextSettings.BASE_FLY_SPEED * ContextSettings.flySpeed);
        }
    }
}
