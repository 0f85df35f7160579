package fr.jalronor.blockedit.client.context;

import fr.jalronor.blockedit.BlockEdit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Persistent player storage: the 9×9 creative hotbar library and the 54-slot toolbox, stored in
 * a compressed NBT file (`config/blockedit-storage.dat`) so it survives disconnects and restarts.
 * Every mutation saves immediately — containers fire {@code setChanged} on any edit. */
public final class BuildStorage {
    public static final int HOTBARS = 9;
    public static final int HOTBAR_SIZE = 9;
    public static final int TOOLBOX_SIZE = 54;

    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("blockedit-storage.dat");
    private static final ItemStack[][] hotbars = new ItemStack[HOTBARS][HOTBAR_SIZE];
    private static Toolbox toolbox;
    private static HolderLookup.Provider registries;

    private BuildStorage() {}

    /** Loads (or resets) the stored contents. Called once registries are available after login. */
    public static synchronized void load(HolderLookup.Provider lookup) {
        registries = lookup;
        // Each load creates a new container, so a SimpleContainer obtained from toolbox() before
        // this call is no longer the one that gets saved.
        toolbox = new Toolbox();
        // Clear every hotbar slot first, so a missing file, a read error or a shorter stored list
        // leaves empty slots instead of the previous world's items.
        for (ItemStack[] row : hotbars) Arrays.fill(row, ItemStack.EMPTY);
        if (!Files.exists(FILE)) return;
        try {
            CompoundTag root = NbtIo.readCompressed(FILE, NbtAccounter.unlimitedHeap());
            RegistryOps<Tag> ops = lookup.createSerializationContext(NbtOps.INSTANCE);
            var rows = root.getListOrEmpty("hotbars");
            // Stored rows or slots beyond the fixed sizes are ignored, and any that are missing
            // stay empty.
            for (int r = 0; r < Math.min(HOTBARS, rows.size()); r++) {
                var row = rows.getListOrEmpty(r);
                for (int i = 0; i < Math.min(HOTBAR_SIZE, row.size()); i++) {
                    hotbars[r][i] = decode(ops, row.get(i));
                }
            }
            var box = root.getListOrEmpty("toolbox");
            for (int i = 0; i < Math.min(TOOLBOX_SIZE, box.size()); i++) {
                // A quiet write avoids one save per slot while the file is still being read.
                toolbox.setItemQuiet(i, decode(ops, box.get(i)));
            }
        } catch (IOException e) {
            BlockEdit.LOGGER.warn("Stockage BlockEdit illisible : {}", e.getMessage());
        }
    }

    /** Writes the current contents to disk. No-op until {@link #load} has run (no world joined). */
    public static synchronized void save() {
        // Before the first load, both registries and toolbox are null, so this return also keeps
        // the toolbox loop from failing.
        if (registries == null) return;
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        CompoundTag root = new CompoundTag();
        ListTag rows = new ListTag();
        for (ItemStack[] row : hotbars) {
            ListTag list = new ListTag();
            for (ItemStack stack : row) list.add(encode(ops, stack));
            rows.add(list);
        }
        root.put("hotbars", rows);
        ListTag box = new ListTag();
        for (int i = 0; i < TOOLBOX_SIZE; i++) box.add(encode(ops, toolbox.getItem(i)));
        root.put("toolbox", box);
        try {
            NbtIo.writeCompressed(root, FILE);
        } catch (IOException e) {
            BlockEdit.LOGGER.warn("Stockage BlockEdit non enregistré : {}", e.getMessage());
        }
    }

    public static synchronized ItemStack hotbarItem(int row, int slot) {
        return hotbars[row][slot];
    }

    /** Swaps row {@code row} with the player hotbar. With {@code preview} the stored row is only
     * copied into the hotbar and stays unchanged; the storage is saved either way. */
    public static synchronized void swap(int row, Inventory inventory, boolean preview) {
        for (int i = 0; i < HOTBAR_SIZE; i++) {
            ItemStack current = inventory.getItem(i);
            // Without preview, the same stack objects trade places between the hotbar and the row.
            // With preview, the hotbar gets a copy, so editing it leaves the stored row unchanged.
            inventory.setItem(i, preview ? hotbars[row][i].copy() : hotbars[row][i]);
            if (!preview) hotbars[row][i] = current;
        }
        save();
    }

    /** Overwrites toolbox slots with {@code items} starting at {@code start}, stopping at the last slot. */
    public static synchronized void replaceToolbox(int start, List<ItemStack> items) {
        if (toolbox == null) return;
        // Items that would land past the last slot are dropped. Quiet writes are followed by a
        // single save.
        for (int i = 0; i < items.size() && start + i < TOOLBOX_SIZE; i++) {
            toolbox.setItemQuiet(start + i, items.get(i));
        }
        save();
    }

    public static synchronized SimpleContainer toolbox() {
        return toolbox;
    }

    /** Toolbox container that persists itself whenever it changes, except for quiet writes. */
    private static final class Toolbox extends SimpleContainer {
        private boolean quiet;
        Toolbox() { super(TOOLBOX_SIZE); }
        /**
         * The flag only covers this one setItem call, which suppresses the save that setChanged
         * would otherwise trigger.
         */
        void setItemQuiet(int slot, ItemStack stack) {
            quiet = true;
            setItem(slot, stack);
            quiet = false;
        }
        @Override
        public void setChanged() {
            super.setChanged();
            if (!quiet) BuildStorage.save();
        }
    }

    private static Tag encode(RegistryOps<Tag> ops, ItemStack stack) {
        // A stack that fails to encode is still written as an empty compound, which keeps every
        // later slot at its own index.
        return ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElseGet(CompoundTag::new);
    }

    private static ItemStack decode(RegistryOps<Tag> ops, Tag tag) {
        return ItemStack.OPTIONAL_CODEC.parse(ops, tag).result().orElse(ItemStack.EMPTY);
    }
}
