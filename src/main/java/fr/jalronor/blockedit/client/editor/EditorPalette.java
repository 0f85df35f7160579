/*
 * Keeps named groups of block states plus a current-group index, and persists them into
 * Properties. current() creates a first group when the list is empty and clamps the index, so
 * callers always get a valid group. add and removeCurrent both go through current(). load rebuilds
 * the list from indexed palette.N keys, falls back to a stone group when none load, and restores
 * the index. save writes the same keys.
 */
package fr.jalronor.blockedit.client.editor;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Palette de l'éditeur : {@link Group groupes} nommés de {@link BlockState},
 * sauvegardés dans des {@link Properties}.
 */
public final class EditorPalette {
    private EditorPalette() {
    }

    /** Nombre maximal de blocs par groupe. */
    public static final int MAX_BLOCKS = 64;

    public static final class Group {
        public String name;
        public final List<BlockState> blocks = new ArrayList<>();

        Group(String name) {
            this.name = name;
        }
    }

    /**
     * This list is mutable and shared; outside code sees it read-only through groups(). The index
     * in current can be out of range until current() clamps it.
     */
    static final List<Group> GROUPS = new ArrayList<>();
    static int current;

    public static List<Group> groups() {
        return Collections.unmodifiableList(GROUPS);
    }

    /** Garantit un groupe courant, clampe l'index. */
    public static Group current() {
        if (GROUPS.isEmpty()) {
            GROUPS.add(new Group("Groupe 1"));
        }
        // For example, with 3 groups and current = 5, the index becomes 2.
        current = Math.clamp(current, 0, GROUPS.size() - 1);
        return GROUPS.get(current);
    }

    static void addGroup() {
        // The name comes from the group count: with 2 groups the new one is "Groupe 3", and it
        // becomes current. Names can repeat after a removal.
        GROUPS.add(new Group("Groupe " + (GROUPS.size() + 1)));
        current = GROUPS.size() - 1;
    }

    static void removeCurrent() {
        if (GROUPS.isEmpty()) {
            return;
        }
        // current() is called first so that the index is valid before the group is removed by
        // reference. The index then moves back one: removing index 2 leaves 1, and removing index
        // 0 stays at 0. If the list becomes empty, the next current() recreates "Groupe 1".
        GROUPS.remove(current());
        current = Math.max(0, current - 1);
    }

    /** Ajoute un état au groupe courant ; ignoré si plein (64 cases) ou déjà présent. */
    static void add(BlockState state) {
        Group g = current();
        // Duplicates are found by BlockState equality, and a group holds at most 64 states.
        if (g.blocks.size() < MAX_BLOCKS && !g.blocks.contains(state)) {
            g.blocks.add(state);
        }
    }

    public static void load(Properties p) {
        GROUPS.clear();
        // Loading stops at the first index with no name. For example, keys 0, 1 and 3 load only
        // groups 0 and 1.
        for (int i = 0; p.getProperty("palette." + i + ".name") != null; i++) {
            Group g = new Group(p.getProperty("palette." + i + ".name"));
            // States are joined by ';'. An empty string splits into one empty entry, which is
            // skipped. Unlike add, no size or duplicate check is made here.
            for (String s : p.getProperty("palette." + i + ".blocks", "").split(";")) {
                if (!s.isEmpty()) {
                    try {
                        g.blocks.add(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, s, false).blockState());
                    } catch (CommandSyntaxException ignored) {
                        // état sérialisé invalide : case ignorée
                    }
                }
            }
            GROUPS.add(g);
        }
        if (GROUPS.isEmpty()) {
            Group g = new Group("Pierres");
            g.blocks.addAll(List.of(Blocks.SMOOTH_STONE.defaultBlockState(),
                    Blocks.STONE.defaultBlockState(), Blocks.ANDESITE.defaultBlockState(),
                    Blocks.COBBLESTONE.defaultBlockState(), Blocks.TUFF.defaultBlockState(),
                    Blocks.DEEPSLATE.defaultBlockState()));
            GROUPS.add(g);
        }
        // A non-numeric value makes parseInt throw. A number out of range is clamped: a saved 4
        // with 2 groups becomes 1.
        current = Math.clamp(Integer.parseInt(p.getProperty("palette-current", "0")), 0, GROUPS.size() - 1);
    }

    public static void save(Properties p) {
        for (int i = 0; i < GROUPS.size(); i++) {
            Group g = GROUPS.get(i);
            p.setProperty("palette." + i + ".name", g.name);
            p.setProperty("palette." + i + ".blocks",
                    String.join(";", g.blocks.stream().map(BlockStateParser::serialize).toList()));
        }
        p.setProperty("palette-current", current + "");
    }
}
