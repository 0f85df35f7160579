/*
 * Holds two global block states: the active block, which starts as stone, and the source block,
 * which starts as dirt. Both setters also show the block's name on the ToolSlot overlay. icon
 * turns a state into an item stack to draw, with explicit items for air, water and lava. Only the
 * active block is persisted, as a block-state string written by save and parsed back by load.
 */
package fr.jalronor.blockedit.client.editor;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jalronor.blockedit.client.tools.ToolSlot;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Blocs sélectionnés dans l'editor : {@code active} et {@code source}.
 */
public final class EditorBlocks {
    private EditorBlocks() {
    }

    private static BlockState active = Blocks.STONE.defaultBlockState();
    private static BlockState source = Blocks.DIRT.defaultBlockState();

    /** Bloc actif. */
    public static BlockState active() {
        return active;
    }

    public static void setActive(BlockState state) {
        active = state;
        ToolSlot.overlay("§bBloc actif : §f" + state.getBlock().getName().getString());
    }

    /** Bloc source. */
    public static BlockState source() {
        return source;
    }

    public static void setSource(BlockState state) {
        source = state;
        ToolSlot.overlay("§bSource : §f" + state.getBlock().getName().getString());
    }

    /** Icône d'item représentant l'état donné. */
    static ItemStack icon(BlockState state) {
        // Air is drawn as a structure void item.
        if (state.is(Blocks.AIR)) {
            return new ItemStack(Items.STRUCTURE_VOID);
        }
        // Water and lava are drawn as their buckets.
        if (state.is(Blocks.WATER)) {
            return new ItemStack(Items.WATER_BUCKET);
        }
        if (state.is(Blocks.LAVA)) {
            return new ItemStack(Items.LAVA_BUCKET);
        }
        // Every other state is drawn as its block's item form.
        return new ItemStack(state.getBlock().asItem());
    }

    // ==== Persistance ====

    public static String save() {
        // The source block is not part of the saved value.
        return BlockStateParser.serialize(active);
    }

    public static void load(@Nullable String value) {
        // A null value means nothing was saved, so the current active block is kept.
        if (value == null) {
            return;
        }
        try {
            active = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, value, false).blockState();
        } catch (CommandSyntaxException ignored) {
            // état sauvegardé invalide : on garde le bloc actuel
        }
    }
}
