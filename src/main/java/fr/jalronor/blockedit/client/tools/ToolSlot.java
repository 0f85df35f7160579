/*
 * Registers the mod's key mappings, tracks whether the builder tool is armed and which tool is
 * current, and drives both from client tick and hotbar-scroll events. init must run before
 * anything else, because it fills the static key fields and then hooks deselectTick and
 * migrateUndoKey at tick start, tick at tick end, and a scroll filter. The armed flag is tied to
 * the vanilla hotbar slot stored in lastVanillaSlot: changing slot disarms, and a scroll that
 * wraps between slots 0 and 8 arms. Key presses are sent to the selection, the clipboard, the
 * placement, backend undo/redo or the current tool. Screens requested through openScreen open on
 * the next end tick.
 */
package fr.jalronor.blockedit.client.tools;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.client.ClientConfig;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.clipboard.Clipboard;
import fr.jalronor.blockedit.client.clipboard.Placement;
import fr.jalronor.blockedit.client.draw.MapArtPlacement;
import fr.jalronor.blockedit.client.draw.ObjImport;
import fr.jalronor.blockedit.client.gui.ToolMenuScreen;
import fr.jalronor.blockedit.client.ops.Operations;
import fr.jalronor.blockedit.client.selection.Selection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.event.client.player.ClientHotbarScrollEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/** Gestion de l'outil actif : touches du mod, choix de l'outil et interception de la molette. */
public final class ToolSlot {

    /** Outils disponibles. */
    public static final List<BuilderTool> TOOLS = List.of(
            new SelectionTool(), CornerSelectionTool.polygon(), CornerSelectionTool.convex(),
            new MoveTool(), new CloneTool(), new StackTool(), new SmearTool(), new ExtrudeTool(),
            new SymmetryTool());

    /**
     * Distance in blocks passed to player.pick in targetHit.
     */
    private static final double REACH = 256.0;
    /**
     * Groups every key registered here under the blockedit:main category.
     */
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("blockedit", "main"));
    /**
     * These fields are only assigned in init, so editorShortcut, transformKeyBusy, menuKey and the
     * tick handlers need init to have run first.
     */
    private static KeyMapping selectionKey;
    private static KeyMapping menuKey;
    private static KeyMapping deleteKey;
    private static KeyMapping undoKey;
    private static KeyMapping redoKey;
    private static KeyMapping rotateKey;
    private static KeyMapping flipKey;
    private static KeyMapping copyKey;
    private static KeyMapping cutKey;
    private static KeyMapping pasteKey;
    private static KeyMapping pasteAirKey;
    private static KeyMapping pasteConfirmKey;
    private static KeyMapping deselectKey;
    /**
     * Set when a deselect press has acted, and cleared only once the key is released. While it is
     * set, further deselect clicks are ignored and drop-key clicks are swallowed, so holding the
     * key acts once.
     */
    private static boolean deselectHeld;
    /**
     * Insertion order follows TOOLS, so tick checks tool keys in that order, and when two are
     * pressed in one tick the later one's select wins.
     */
    private static final Map<KeyMapping, BuilderTool> TOOL_KEYS = new LinkedHashMap<>();
    private static final Map<KeyMapping, Capability> CAPABILITY_KEYS = new LinkedHashMap<>();

    /**
     * Raw armed flag; isSelected additionally requires the backend to be enabled.
     */
    private static boolean selected;
    /**
     * Starts on the first tool and is never null; it keeps its value while the tool is disarmed,
     * so re-arming returns to it.
     */
    private static BuilderTool current = TOOLS.getFirst();
    /**
     * Slot seen at the last tick or at the last setSelected; -1 until a player exists.
     */
    private static int lastVanillaSlot = -1;
    /**
     * Every mapping made by register, including those from registerKey, in registration order;
     * keys() returns this list itself.
     */
    private static final List<KeyMapping> KEYS = new ArrayList<>();

    private ToolSlot() {}

    public static void init() {
        selectionKey = register("toggle_selection", 5);
        menuKey = register("tool_menu", 226);
        deleteKey = register("delete", 76);
        undoKey = register("undo", 26);
        redoKey = register("redo", 28);
        rotateKey = register("rotate", 21);
        flipKey = register("flip", 10);
        copyKey = register("copy", 6);
        cutKey = register("cut", 27);
        pasteKey = register("paste", 25);
        pasteAirKey = register("paste_air", 11);
        pasteConfirmKey = register("paste_confirm", 40);
        deselectKey = register("deselect", 20);
        for (BuilderTool t : TOOLS) {
            // Sans raccourci par défaut.
            TOOL_KEYS.put(register("tool." + t.id(), InputConstants.UNKNOWN.getValue()), t);
        }
        // Only capabilities whose ready() is true get a mapping.
        for (Capability c : Capability.values()) {
            // REPLACE defaults to code 21, the same code as rotateKey, which is why tick passes
            // capability keys through transformKeyBusy.
            if (c.ready()) {
                // Seul le remplacement a une touche par défaut.
                CAPABILITY_KEYS.put(
                        register("capability." + c.name().toLowerCase(Locale.ROOT),
                                c == Capability.REPLACE ? 21 : InputConstants.UNKNOWN.getValue()), c);
            }
        }
        // Both start-tick handlers are registered on START_CLIENT_TICK, while tick is on
        // END_CLIENT_TICK, so deselect handling runs earlier in each client tick than the other
        // key handling.
        ClientTickEvents.START_CLIENT_TICK.register(ToolSlot::deselectTick);
        ClientTickEvents.START_CLIENT_TICK.register(ToolSlot::migrateUndoKey);
        ClientTickEvents.END_CLIENT_TICK.register(ToolSlot::tick);
        // Molette : défilement vertical, sinon horizontal.
        ClientHotbarScrollEvents.ALLOW.register((inventory, oldSlot, newSlot, x, y) ->
                allowScroll(inventory, oldSlot, newSlot, y != 0 ? y : x));
    }

    /** Vrai une fois la vérification de la touche Annuler faite. */
    public static boolean undoKeyMigrated;

    /**
     * Runs its body once per session because the flag is set first. If the undo mapping still
     * matches keyboard code 29, it is set back to its default, the key lookup is rebuilt and the
     * game options are saved. ClientConfig.save runs whether or not a reset happened.
     */
    private static void migrateUndoKey(Minecraft mc) {
        if (undoKeyMigrated) return;
        undoKeyMigrated = true;
        // Remet la touche Annuler à son défaut si elle est encore liée à l'ancienne valeur.
        if (ToolSlot.undoKey.matches(InputConstants.Type.KEYBOARD.getOrCreate(29))) {
            ToolSlot.undoKey.setKey(ToolSlot.undoKey.getDefaultKey());
            // Rebuilds the vanilla key-to-mapping lookup so the new binding takes effect at once.
            KeyMapping.resetMapping();
            mc.options.save();
        }
        ClientConfig.save();
    }

    /** Enregistre une touche du mod, listée dans keys(). */
    public static KeyMapping registerKey(String name, int key) {
        return register(name, key);
    }

    public static KeyMapping registerKey(String name, InputConstants.Type type, int key) {
        return register(name, type, key);
    }

    private static KeyMapping register(String name, int key) {
        return register(name, InputConstants.Type.KEYBOARD, key);
    }

    /**
     * Prefixes the name with key.blockedit. to form the mapping's name, registers it through
     * Fabric and records it in KEYS.
     */
    private static KeyMapping register(String name, InputConstants.Type type, int key) {
        KeyMapping mapping = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.blockedit." + name, type, key, CATEGORY));
        KEYS.add(mapping);
        return mapping;
    }

    public static boolean isSelected() {
        return selected && Backends.get().isEnabled();
    }

    /** Vrai si l'outil doit intercepter les entrées (outil armé et aucun écran ouvert). */
    public static boolean isActive() {
        Minecraft mc = Minecraft.getInstance();
        return isSelected() && mc.gui.screen() == null && mc.player != null;
    }

    public static BuilderTool current() {
        return current;
    }

    /**
     * onDeselect and onSelect fire only when the tool actually changes; picking the current tool
     * again just re-arms it and repeats the overlay.
     */
    public static void select(BuilderTool tool) {
        if (tool != current) {
            current.onDeselect();
            current = tool;
            tool.onSelect();
        }
        setSelected(true);
        overlay("§aOutil : §f" + tool.name().getString());
    }

    /**
     * Recording the current slot keeps tick from seeing a slot change and clearing the flag
     * straight away.
     */
    public static void setSelected(boolean value) {
        selected = value;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            lastVanillaSlot = mc.player.getInventory().getSelectedSlot();
        }
    }

    /**
     * Raccourcis de l'éditeur sur un écran ; renvoie vrai si la touche a été traitée.
     */
    public static boolean editorShortcut(KeyEvent event, Runnable paste, Runnable delete,
                                         Runnable noSelection) {
        if (deselectKey.matches(event) && !event.hasControlDown()) {
            if (Selection.pos1() == null && Selection.pos2() == null) noSelection.run();
            else Selection.clear();
            return true;
        }
        if (deleteKey.matches(event)) {
            delete.run();
            return true;
        }
        if (!event.hasControlDown()) return false;
        if (undoKey.matches(event)) Backends.get().undo();
        else if (redoKey.matches(event)) Backends.get().redo();
        else if (copyKey.matches(event)) Clipboard.copy();
        else if (cutKey.matches(event)) Clipboard.cut();
        else if (pasteKey.matches(event)) paste.run();
        else return false;
        return true;
    }

    /** Toutes les touches du mod. */
    public static List<KeyMapping> keys() {
        return KEYS;
    }

    /** Ouvre l'écran au prochain tick. */
    public static void openScreen(Screen screen) {
        // Only one screen is pending at a time; a second call before the next tick replaces the
        // first.
        pendingScreen = screen;
    }

    public static KeyMapping menuKey() {
        return menuKey;
    }

    /** Vrai si la touche est celle de rotation ou de miroir et qu'elle sert déjà au placement ou à l'outil actif. */
    public static boolean transformKeyBusy(KeyMapping key) {
        // Any key not bound like rotate or flip is never busy. Because && binds tighter than ||,
        // the key is busy during any placement, or when the tool is active and the current tool is
        // a TransformTool or SymmetryTool.
        if (!key.same(rotateKey) && !key.same(flipKey)) return false;
        return Placement.isActive() || isActive()
                && (current instanceof TransformTool || current instanceof SymmetryTool);
    }

    private static @Nullable Screen pendingScreen;

    /**
     * A first press clears the corners if either one is set; otherwise it disarms an armed tool;
     * otherwise it does nothing and leaves deselectHeld unset.
     */
    private static void deselectTick(Minecraft mc) {
        while (deselectKey.consumeClick()) {
            if (deselectHeld || mc.player == null || mc.gui.screen() != null || !Backends.get().isEnabled()) continue;
            if (Selection.pos1() != null || Selection.pos2() != null) {
                Selection.clear();
                overlay("§7Sélection vidée");
                deselectHeld = true;
            } else if (isSelected()) {
                setSelected(false);
                overlay("§7Outil : OFF");
                deselectHeld = true;
            }
        }
        // Tant que la touche reste enfoncée, la touche de jet d'objet est absorbée.
        if (!deselectHeld) return;
        // Drop clicks keep being drained on every tick until the deselect key is up.
        while (mc.options.keyDrop.consumeClick()) {}
        if (!deselectKey.isDown()) deselectHeld = false;
    }

    private static void tick(Minecraft mc) {
        // The pending screen is opened even when there is no player.
        if (pendingScreen != null) {
            mc.gui.setScreen(pendingScreen);
            pendingScreen = null;
        }
        if (mc.player == null) return;

        // Un changement de slot vanilla sort de l'outil.
        int slot = mc.player.getInventory().getSelectedSlot();
        // Example: the tool is armed while on slot 2, and the player presses a number key for slot
        // 5. Here slot is 5 and lastVanillaSlot is 2, so the tool is disarmed.
        if (selected && slot != lastVanillaSlot) {
            selected = false;
        }
        lastVanillaSlot = slot;

        // Acts as a toggle: it disarms only when the Selection tool is armed, and otherwise
        // selects and arms the first tool.
        while (selectionKey.consumeClick()) {
            if (isSelected() && current instanceof SelectionTool) {
                setSelected(false);
                overlay("§7Outil Sélection : OFF");
            } else if (Backends.get().isEnabled()) {
                select(TOOLS.getFirst());
            }
        }

        while (menuKey.consumeClick()) {
            if (Backends.get().isEnabled() && mc.gui.screen() == null && mc.player != null) {
                mc.gui.setScreen(new ToolMenuScreen());
            }
        }

        // Ctrl is sampled once and applies to every click drained in this tick.
        boolean ctrl = mc.hasControlDown();
        while (undoKey.consumeClick()) {
            if (ctrl) Backends.get().undo();
        }
        while (redoKey.consumeClick()) {
            if (ctrl) Backends.get().redo();
        }

        // Fills the complete selection with air; it needs neither Ctrl nor an in-game check.
        while (deleteKey.consumeClick()) {
            if (Selection.isComplete()) Operations.fill(Blocks.AIR.defaultBlockState());
        }

        boolean inGame = Backends.get().isEnabled() && mc.gui.screen() == null;
        while (copyKey.consumeClick()) {
            if (ctrl && inGame) Clipboard.copy();
        }
        while (cutKey.consumeClick()) {
            if (ctrl && inGame) Clipboard.cut();
        }
        // Paste begins an interactive placement rather than writing blocks directly.
        while (pasteKey.consumeClick()) {
            if (ctrl && inGame) Placement.start();
        }

        // Les clics sont toujours consommés, même sans placement en cours.
        boolean placing = Placement.isActive();
        // Draining even when idle stops old clicks from firing once a placement starts later.
        while (pasteAirKey.consumeClick()) {
            if (placing) Placement.toggleAir();
        }
        // A map-art placement in game takes precedence over a clipboard placement.
        while (pasteConfirmKey.consumeClick()) {
            if (MapArtPlacement.active() && inGame) MapArtPlacement.confirm();
            else if (placing) Placement.confirm();
        }

        // R/F : touches du placement, sinon de l'outil actif.
        while (rotateKey.consumeClick()) {
            if (placing) Placement.rotate();
            else if (isActive()) current.onRotate();
        }
        while (flipKey.consumeClick()) {
            if (placing) Placement.flip();
            else if (isActive()) current.onFlip();
        }

        boolean enabled = Backends.get().isEnabled() && mc.gui.screen() == null;
        TOOL_KEYS.forEach((key, tool) -> {
            while (key.consumeClick()) if (enabled) select(tool);
        });
        // A capability key bound like rotate or flip is drained but ignored while that key is
        // busy.
        CAPABILITY_KEYS.forEach((key, c) -> {
            while (key.consumeClick()) if (enabled && !transformKeyBusy(key)) Capabilities.toggle(c);
        });

        // The current tool's tick is skipped while a placement runs.
        if (isActive() && !placing) current.tick();
    }

    /**
     * Returning true lets vanilla change the slot, and false cancels the change. Unarmed, a scroll
     * that would wrap from 8 to 0 or from 0 to 8 is cancelled and arms the tool, so the tool sits
     * like an extra position between the hotbar's ends. Armed, a scroll the tool does not use
     * moves to slot 0 for a negative amount or slot 8 for a positive one, then disarms.
     */
    private static boolean allowScroll(Inventory inventory,
            int oldSlot, int newSlot, double amount) {
        // A disabled backend or a zero amount leaves scrolling entirely to vanilla.
        if (!Backends.get().isEnabled() || amount == 0) return true;

        if (Placement.isActive()) {
            // Pendant un placement, la molette va d'abord à l'import OBJ, sinon au placement.
            if (!ObjImport.scroll(amount)) Placement.scroll(amount);
            return false;
        }

        if (selected) {
            if (isActive() && current.onScroll(amount)) {
                // L'outil a consommé le défilement.
                return false;
            }
            // Sinon la molette désarme l'outil et sélectionne une extrémité de la hotbar.
            inventory.setSelectedSlot(amount < 0 ? 0 : 8);
            // Called after the slot change so lastVanillaSlot already holds the new slot and tick
            // sees no change.
            setSelected(false);
            return false;
        }
        if ((oldSlot == 8 && newSlot == 0)
                || (oldSlot == 0 && newSlot == 8)) {
            setSelected(true);
            return false;
        }
        return true;
    }

    public static @Nullable BlockPos target() {
        BlockHitResult hit = targetHit();
        return hit == null ? null : hit.getBlockPos();
    }

    /**
     * Picks with partial tick 1.0 and without fluids, and returns only block hits, giving null on
     * a miss or without a player.
     */
    public static @Nullable BlockHitResult targetHit() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        HitResult hit = mc.player.pick(REACH, 1.0f, false);
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            return blockHit;
        }
        return null;
    }

    public static Direction lookDirection() {
        // Reads the player without a null check, so it requires an existing player; it returns the
        // axis direction closest to the view vector.
        return Direction.getApproximateNearest(Minecraft.getInstance().player.getViewVector(1.0f));
    }

    public static void overlay(String message) {
        Minecraft mc = Minecraft.getInstance();
        // Messages are dropped when there is no player.
        if (mc.player != null) {
            mc.player.sendOverlayMessage(Lang.lit(message));
        }
    }
}
