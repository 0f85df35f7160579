/*
 * Builds a two-tab settings screen that rebuilds all its widgets whenever the tab changes: the
 * keys tab lists the bindings from ToolSlot.keys(), filtered by an accent- and case-insensitive
 * search and paged with the mouse wheel, and the limits tab pairs sliders with text boxes for
 * server and client caps. Tab, search text and scroll offset are static, so they survive closing
 * and reopening the screen. Clicking a key button arms selected, after which keyPressed or
 * mouseClicked captures the next input, stores it and saves it through keysChanged. Typed limit
 * values are only written when applyLimits runs; closing saves the game options and returns to the
 * parent screen.
 */
package fr.jalronor.blockedit.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.capability.CapabilityState;
import fr.jalronor.blockedit.client.ClientConfig;
import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.ghost.GhostSet;
import fr.jalronor.blockedit.client.tools.ToolSlot;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Écran de configuration de BlockEdit : onglet « Touches » (toutes les
 * touches BlockEdit modifiables et réinitialisables, recherche par nom) et
 * onglet « Limites » (plafonds serveur éditables avec la permission, portée et
 * surcouche client).
 */
public final class ConfigScreen extends Screen {
    /**
     * Vertical step between key rows, also used by extractRenderState to place each row's action
     * name at the same height as its buttons.
     */
    private static final int ROW = 22;
    private static final int KEY_W = 110;
    private static final int RESET_W = 50;

    private enum Tab {
        KEYS,
        LIMITS
    }

    /**
     * Static so the chosen tab is restored the next time a ConfigScreen is opened.
     */
    private static Tab tab = Tab.KEYS;
    /**
     * Index of the first displayed key in filteredKeys(); reset to 0 on each search change and
     * clamped in keyRows and mouseScrolled.
     */
    private static int scroll;
    private static String search = "";

    private final @Nullable Screen parent;
    /**
     * keyButtons and visibleKeys are filled in step by keyRows, so index i of one matches index i
     * of the other in updateLabels.
     */
    private final List<Button> keyButtons = new ArrayList<>();
    /**
     * Every per-row widget (key and reset buttons), kept so keyRows can remove them without
     * touching the search box or the bottom buttons.
     */
    private final List<Button> rowButtons = new ArrayList<>();
    private final List<KeyMapping> visibleKeys = new ArrayList<>();
    /**
     * Binding waiting for a new key; while set, keyPressed and mouseClicked take the next input
     * for it instead of passing it on.
     */
    private @Nullable KeyMapping selected;
    private @Nullable EditBox maxBlocksBox;
    private @Nullable EditBox historyBox;
    private @Nullable EditBox reachBox;
    private @Nullable EditBox ghostBox;
    private boolean serverEditable;
    /**
     * Kept across rebuilds of the same tab and cleared only by switchTab, so a window resize does
     * not wipe the last result.
     */
    private Component limitsMessage = Component.empty();

    public ConfigScreen(@Nullable Screen parent) {
        super(Lang.lit("BlockEdit – Configuration"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init also runs on every rebuild (tab switch, resize), so the lists and box references
        // from the previous layout are dropped first.
        keyButtons.clear();
        rowButtons.clear();
        visibleKeys.clear();
        maxBlocksBox = historyBox = reachBox = ghostBox = null;

        Button keysTab = addRenderableWidget(Button.builder(
                        Lang.lit("Touches"), b -> switchTab(Tab.KEYS))
                .bounds(this.width / 2 - 102, 28, 100, 20)
                .build());
        Button limitsTab = addRenderableWidget(Button.builder(
                        Lang.lit("Limites"), b -> switchTab(Tab.LIMITS))
                .bounds(this.width / 2 + 2, 28, 100, 20)
                .build());
        // The tab already shown is greyed out, so only the other tab can be clicked.
        keysTab.active = tab != Tab.KEYS;
        limitsTab.active = tab != Tab.LIMITS;

        if (tab == Tab.KEYS) {
            initKeys();
        } else {
            initLimits();
        }

        // Added last on both tabs; the bottom-left slot at width/2 - 155 is taken by the tab's own
        // button (reset all or apply).
        addRenderableWidget(Button.builder(Lang.lit("Terminé"), b -> onClose())
                .bounds(this.width / 2 + 5, this.height - 28, 150, 20)
                .build());
    }

    private void switchTab(Tab newTab) {
        tab = newTab;
        selected = null;
        limitsMessage = Component.empty();
        rebuildWidgets();
    }

    // --- onglet Touches ---

    private void initKeys() {
        // Added before the rows so it stays when keyRows replaces only the row widgets.
        EditBox searchBox = addRenderableWidget(new EditBox(
                this.font,
                this.width / 2 - 150,
                contentTop(),
                300,
                18,
                Lang.lit("Rechercher")));
        searchBox.setHint(Lang.lit("Rechercher une touche…"));
        searchBox.setValue(search);
        // Each keystroke stores the text in the static field, returns to the first page and
        // rebuilds the rows from the new filter.
        searchBox.setResponder(value -> {
            search = value;
            scroll = 0;
            keyRows();
        });
        // Focus is restored only when a previous search is carried over, so typing can continue
        // right away.
        if (!search.isEmpty()) {
            setFocused(searchBox);
        }

        keyRows();

        // Restores the defaults of every key from ToolSlot.keys(), not only the rows visible under
        // the current search.
        addRenderableWidget(Button.builder(Lang.lit("Tout réinitialiser"), b -> {
                    for (KeyMapping key : ToolSlot.keys()) {
                        key.setKey(key.getDefaultKey());
                    }
                    keysChanged();
                })
                .bounds(this.width / 2 - 155, this.height - 28, 150, 20)
                .build());
    }

    /** Construit les lignes de touches pour la recherche courante, depuis {@link #scroll}. */
    private void keyRows() {
        // Removes the previous rows from the screen before clearing the lists; without this, old
        // buttons would stay drawn and clickable.
        rowButtons.forEach(this::removeWidget);
        rowButtons.clear();
        keyButtons.clear();
        visibleKeys.clear();
        List<KeyMapping> keys = filteredKeys();
        int right = this.width / 2 + 150;
        int y = keysTop();
        // Clamps the offset to the last full page: with 10 matches and 4 visible rows, scroll
        // stays in 0..6, and with 0 matches it becomes 0.
        scroll = Math.clamp(scroll, 0, Math.max(0, keys.size() - visibleRows()));
        // Shows at most visibleRows() keys starting at scroll; for 10 matches, scroll 6 and 4 rows
        // this is sublist(6, 10).
        for (KeyMapping key : keys.subList(scroll, Math.min(keys.size(), scroll + visibleRows()))) {
            visibleKeys.add(key);
            // Key button sits left of the reset button with a 4-pixel gap, both right-aligned to
            // width/2 + 150.
            Button keyButton = addRenderableWidget(Button.builder(
                            Component.empty(), b -> {
                                selected = key;
                                updateLabels();
                            })
                    .bounds(right - RESET_W - 4 - KEY_W, y, KEY_W, 20)
                    .build());
            keyButtons.add(keyButton);
            rowButtons.add(keyButton);
            // Resets only this row's key, then goes through keysChanged like any other binding
            // change.
            rowButtons.add(addRenderableWidget(Button.builder(Lang.lit("Défaut"), b -> {
                        key.setKey(key.getDefaultKey());
                        keysChanged();
                    })
                    .bounds(right - RESET_W, y, RESET_W, 20)
                    .build()));
            y += ROW;
        }
        updateLabels();
    }

    private int contentTop() {
        return 58;
    }

    private int keysTop() {
        return contentTop() + 24;
    }

    private int visibleRows() {
        // Rows fit between keysTop() (82) and 50 pixels above the bottom: with height 240, (240 -
        // 50 - 82) / 22 = 4 rows; always at least 1.
        return Math.max(1, (this.height - 50 - keysTop()) / ROW);
    }

    /** Toutes les touches, filtrées par la recherche (accents et casse ignorés). */
    private static List<KeyMapping> filteredKeys() {
        // An empty or blank search returns the full list without filtering.
        String query = normalize(search.trim());
        if (query.isEmpty()) {
            return ToolSlot.keys();
        }
        // A key matches if the query appears in its translated action name or in the label of the
        // key it is bound to, both normalized the same way as the query.
        return ToolSlot.keys().stream()
                .filter(k -> normalize(Component.translatable(k.getName()).getString())
                                .contains(query)
                        || normalize(k.getTranslatedKeyMessage().getString()).contains(query))
                .toList();
    }

    private static String normalize(String s) {
        // NFD splits accented letters into base letter plus combining mark, the marks are then
        // removed and the result lower-cased, so "É" and "e" compare equal.
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the keys tab handles the wheel here; one notch moves one row, scrolling up
        // (positive scrollY) lowers the offset.
        if (tab == Tab.KEYS && scrollY != 0) {
            int max = Math.max(0, filteredKeys().size() - visibleRows());
            // The event is consumed even when the offset is already at a limit, but rows are only
            // rebuilt when it actually changes.
            int next = Math.clamp(scroll - (int) Math.signum(scrollY), 0, max);
            if (next != scroll) {
                scroll = next;
                keyRows();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Après toute modification d'une touche : recalcul des conflits et sauvegarde. */
    private void keysChanged() {
        // Rebuilds the game's key-to-binding lookup so the new binding is used immediately.
        KeyMapping.resetMapping();
        this.minecraft.options.save();
        updateLabels();
    }

    /** Redessine le libellé des touches (nom traduit, ">…<" sur la touche en attente). */
    private void updateLabels() {
        // Loops over keyButtons, relying on visibleKeys having the same size and order.
        for (int i = 0; i < keyButtons.size(); i++) {
            KeyMapping key = visibleKeys.get(i);
            Component label = key.getTranslatedKeyMessage();
            // The armed key is shown in yellow between markers; a conflict colour is only applied
            // to keys that are not armed.
            if (key == selected) {
                label = Lang.lit("> ")
                        .append(label)
                        .append(" <")
                        .withStyle(s -> s.withColor(0xFFFF55));
            } else if (conflicts(key)) {
                label = label.copy().withStyle(s -> s.withColor(0xFF5555));
            }
            keyButtons.get(i).setMessage(label);
        }
    }

    /** Vrai si une autre action partage exactement la même touche. */
    private boolean conflicts(KeyMapping key) {
        if (key.isUnbound()) {
            return false;
        }
        // Compares against every binding in the game options, not only BlockEdit's, so a clash
        // with any other action turns the row red.
        for (KeyMapping other : this.minecraft.options.keyMappings) {
            if (other != key && other.same(key)) {
                return true;
            }
        }
        return false;
    }

    // --- onglet Limites ---

    private void initLimits() {
        int sx = this.width / 2 - 10; // slider 110 + écart 5 + zone de saisie 55
        int bx = this.width / 2 + 105;
        int y = contentTop();

        // Server block cap: 9 characters fit 100000000, and the slider uses the log scale across
        // 1..100000000.
        maxBlocksBox = limitRow(sx, bx, y, 9, Backends.get().maxBlocks(), 1, 100_000_000, true);
        // History size on a linear scale 1..1000; rows are 30 pixels apart, with y + 60 left for
        // the explanatory text drawn in extractRenderState.
        historyBox = limitRow(sx, bx, y + 30, 4, Backends.get().historySize(), 1, 1000, false);

        addRenderableWidget(
                Button.builder(Lang.lit("Appliquer"), b -> applyLimits()).bounds(this.width / 2 - 155, this.height - 28, 150, 20)
                        .build());

        reachBox = limitRow(sx, bx, y + 90, 4, CapabilityState.reach(), 8, 1024, false);
        ghostBox = limitRow(sx, bx, y + 120, 6, GhostSet.maxBlocks(), 1, 250_000, true);
        // The ghost toggle takes effect and is saved at once, unlike the boxes, which wait for
        // Apply.
        addRenderableWidget(Button.builder(ghostLabel(), b -> {
                    GhostSet.setEnabled(!GhostSet.enabled());
                    ClientConfig.save();
                    b.setMessage(ghostLabel());
                })
                .bounds(bx + 60, y + 120, 40, 20)
                .build());

        // Server caps can be changed only when the backend is enabled and grants configuration;
        // the flag is kept for applyLimits.
        boolean editable = Backends.get().isEnabled() && Backends.get().canConfigure();
        this.serverEditable = editable;
        // Disables only the two server sliders, found through their linked boxes; the reach and
        // ghost sliders stay usable.
        for (GuiEventListener w : children()) {
            if (w instanceof LimitSlider slider && (slider.box == maxBlocksBox || slider.box == historyBox)) {
                slider.active = editable;
            }
        }
        maxBlocksBox.active = editable;
        historyBox.active = editable;
        // A message is set only when editing is refused; otherwise the previous message is kept.
        if (!Backends.get().isEnabled()) {
            limitsMessage = Lang.lit("§cBlockEdit inactif sur ce serveur.");
        } else if (!Backends.get().canConfigure()) {
            limitsMessage = Lang.lit("§cPermission blockedit.admin requise.");
        }
    }

    /** Slider synchronisé avec sa zone de saisie (échelle logarithmique si {@code log}). */
    private EditBox limitRow(int sx, int bx, int y, int maxLength, int value, int min, int max, boolean log) {
        // The box is created first so the slider can hold it, but added to the screen after the
        // slider.
        EditBox box = new EditBox(this.font, bx, y, 55, 20, Lang.lit(""));
        box.setMaxLength(maxLength);
        box.setValue(String.valueOf(value));
        // The slider writes its rounded value into the box when dragged (applyValue), and the box
        // moves the slider through show when typed into.
        LimitSlider slider =
                addRenderableWidget(new LimitSlider(sx, y, 110, box, value, min, max, log));
        // Text that does not parse leaves the slider where it is; parsing is retried on the next
        // keystroke.
        box.setResponder(text -> {
            try {
                slider.show(Integer.parseInt(text.trim()));
            } catch (NumberFormatException ignored) {
                // champ en cours de saisie
            }
        });
        return addRenderableWidget(box);
    }

    /** Slider de plafond : écrit sa valeur dans la zone de saisie liée. */
    private static final class LimitSlider extends AbstractSliderButton {
        /**
         * Linked text box; also read by initLimits to tell the server sliders apart from the
         * client ones.
         */
        final EditBox box;
        private final int min;
        private final int max;
        private final boolean log;
        /**
         * True only inside show, so updateMessage labels with the typed number instead of the
         * slider's rounded one.
         */
        private boolean syncing;

        LimitSlider(int x, int y, int width, EditBox box, int value, int min, int max, boolean log) {
            super(x, y, width, 20, Component.empty(), 0);
            this.box = box;
            this.min = min;
            this.max = max;
            this.log = log;
            // Sets the knob without calling applyValue, so constructing the slider never rewrites
            // the box.
            this.value = position(value);
            updateMessage();
        }

        /**
         * Maps a value to the 0..1 knob position after clamping to min..max; on the log scale with
         * 1..100000000, 10000 gives log(10000) / log(100000000) = 0.5.
         */
        private double position(int v) {
            v = Math.clamp(v, min, max);
            return log
                    ? Math.log((double) v / min) / Math.log((double) max / min)
                    : (double) (v - min) / (max - min);
        }

        int current() {
            // Inverse of position: on the log scale 0.5 gives 1 × 100000000^0.5 = 10000; on the
            // linear scale 1..1000, 0.5 gives 1 + 0.5 × 999 = 500.5, rounded to 501.
            double v = log ? min * Math.pow((double) max / min, this.value) : min + this.value * (max - min);
            int n = (int) Math.round(v);
            // Échelonnage « joli » : deux chiffres significatifs au-delà de 100.
            if (log && n >= 100) {
                // Unit is one tenth of the leading power of ten: for 12345, log10 is 4.09, so unit
                // is 1000 and n becomes round(12.345) × 1000 = 12000.
                int unit = (int) Math.pow(10, (int) Math.log10(n) - 1);
                n = Math.round((float) n / unit) * unit;
            }
            return Math.clamp(n, min, max);
        }

        /** Met le slider à une valeur tapée à la main, sans réécrire la saisie. */
        void show(int v) {
            syncing = true;
            this.value = position(v);
            updateMessage();
            syncing = false;
        }

        @Override
        protected void updateMessage() {
            // Formats with French digit grouping; while syncing the typed number is shown as is,
            // even outside min..max where the knob itself is clamped.
            setMessage(Lang.lit(String.format(
                    Locale.FRANCE, "%,d", syncing ? Integer.parseInt(box.getValue().trim()) : current())));
        }

        @Override
        protected void applyValue() {
            // Skipped while syncing, so a value typed in the box is never replaced by the slider's
            // rounded value.
            if (!syncing) {
                box.setValue(String.valueOf(current()));
            }
        }
    }

    private static Component ghostLabel() {
        return Lang.lit(GhostSet.enabled() ? "§aON" : "§cOFF");
    }

    /** Applique les réglages de l'onglet Limites : portée, surcouche client, puis serveur. */
    private void applyLimits() {
        try {
            // Client settings are checked first; an out-of-range reach or ghost count stops before
            // anything is saved.
            int reach = Integer.parseInt(reachBox.getValue().trim());
            if (reach < 8 || reach > 1024) {
                limitsMessage = Lang.lit("§cPortée hors limites (8–1024).");
                return;
            }
            int ghosts = Integer.parseInt(ghostBox.getValue().trim());
            if (ghosts < 1 || ghosts > 250_000) {
                limitsMessage = Lang.lit("§cBlocs fantômes hors limites (1–250000).");
                return;
            }
            // Client values are stored and saved before the server values are read, so they stay
            // applied even if the server fields are then rejected.
            CapabilityState.setReach(reach);
            Capabilities.sync();
            GhostSet.setMaxBlocks(ghosts);
            ClientConfig.save();
            // Server fields are read only when the backend allowed editing in initLimits;
            // otherwise their text is ignored.
            if (serverEditable) {
                // A non-numeric server field throws here and lands in the catch, after the client
                // settings have already been saved.
                int max = Integer.parseInt(maxBlocksBox.getValue().trim());
                int history = Integer.parseInt(historyBox.getValue().trim());
                if (max < 1 || max > 100_000_000 || history < 1 || history > 1000) {
                    limitsMessage = Lang.lit("§cHors limites (blocs 1–100000000, historique 1–1000).");
                    return;
                }
                Backends.get().setConfig(max, history);
            }
            limitsMessage = Lang.lit("§aAppliqué.");
        } catch (NumberFormatException e) {
            limitsMessage = Lang.lit("§cNombre invalide.");
        }
    }

    // --- interactions communes ---

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (selected != null) {
            // Escape clears the binding instead of being passed on to close the screen.
            selected.setKey(event.isEscape() ? InputConstants.UNKNOWN : InputConstants.getKey(event));
            selected = null;
            keysChanged();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (selected != null) {
            // Any mouse button, including the click that lands on another widget, becomes the new
            // binding while a key is armed.
            selected.setKey(InputConstants.Type.MOUSE.getOrCreate(event.button()));
            selected = null;
            keysChanged();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractRenderState(graphics, mouseX, mouseY, a);
        graphics.centeredText(this.font, this.title.getString(), this.width / 2, 10, 0xFFFFFFFF);

        int y = contentTop();
        if (tab == Tab.KEYS) {
            y = keysTop();
            if (visibleKeys.isEmpty()) {
                graphics.centeredText(this.font, "Aucune touche trouvée.", this.width / 2, y + 6, 0xFFAAAAAA);
            }
            for (KeyMapping key : visibleKeys) {
                graphics.text(this.font, Component.translatable(key.getName()), this.width / 2 - 150, y + 6, 0xFFFFFFFF);
                y += ROW;
            }
            // The wheel hint appears only when there are more matches than rows on screen.
            String more = filteredKeys().size() > visibleRows() ? " Molette = défiler." : "";
            graphics.centeredText(
                    this.font,
                    "Clique une touche puis appuie sur la nouvelle (Échap = aucune). Rouge = conflit." + more,
                    this.width / 2,
                    this.height - 44,
                    0xFFAAAAAA);
        } else {
            graphics.text(this.font, "Max blocs par opération", this.width / 2 - 150, y + 6, 0xFFFFFFFF);
            graphics.text(this.font, "Taille de l'historique", this.width / 2 - 150, y + 36, 0xFFFFFFFF);
            // The server caps come from the integrated server's properties file in single player
            // and from the server otherwise.
            graphics.text(this.font, Minecraft.getInstance().hasSingleplayerServer()
                    ? "Réglages du mode solo (config/blockedit-solo.properties)."
                    : "Réglages du serveur (partagés par tous les joueurs).", this.width / 2 - 150, y + 66, 0xFFAAAAAA);
            graphics.text(this.font, "Portée infinie (blocs)", this.width / 2 - 150, y + 96, 0xFFFFFFFF);
            graphics.text(this.font, "Blocs fantômes max", this.width / 2 - 150, y + 126, 0xFFFFFFFF);
            graphics.text(this.font, "Réglages client (config/blockedit-client.properties).", this.width / 2 - 150, y + 146, 0xFFAAAAAA);
            graphics.centeredText(this.font, limitsMessage.getString(), this.width / 2, this.height - 44, 0xFFFFFFFF);
        }
    }

    @Override
    public void onClose() {
        // Saves options once more on close, so key changes are written even when the screen is
        // left by Escape.
        this.minecraft.options.save();
        this.minecraft.gui.setScreen(parent);
    }
}
