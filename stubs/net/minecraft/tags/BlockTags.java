// Stand-in for Minecraft's net.minecraft.tags.BlockTags: block tag keys, with their members bound from the block ids.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Tag members in this stub come from matching the paths of registered block ids in the default
 * namespace against name patterns when bind is called, not from data-pack tag files as in the
 * game, so members can differ from the game's own lists.
 */
public final class BlockTags {
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> WOOL = create("wool");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> SLABS = create("slabs");
    public static final TagKey<Block> STAIRS = create("stairs");
    public static final TagKey<Block> WALLS = create("walls");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> TRAPDOORS = create("trapdoors");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> BEDS = create("beds");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");

    private BlockTags() {}

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }

    /** Fills the tags from the registered block ids (called once the blocks are registered). */
    public static void bind() {
        bind(LEAVES, p -> p.endsWith("_leaves"));
        bind(LOGS, p -> p.matches("(stripped_)?[a-z_]+_(log|wood|stem|hyphae)") || p.endsWith("bamboo_block"));
        bind(PLANKS, p -> p.endsWith("_planks"));
        bind(WOOL, p -> p.endsWith("_wool"));
        bind(SAND, p -> p.equals("sand") || p.equals("red_sand"));
        bind(DIRT, p -> p.matches("dirt|coarse_dirt|rooted_dirt|grass_block|podzol|mycelium|mud|moss_block|muddy_mangrove_roots"));
        bind(SLABS, p -> p.endsWith("_slab"));
        bind(STAIRS, p -> p.endsWith("_stairs"));
        bind(WALLS, p -> p.endsWith("_wall"));
        bind(FENCES, p -> p.endsWith("_fence"));
        bind(DOORS, p -> p.endsWith("_door"));
        bind(TRAPDOORS, p -> p.endsWith("_trapdoor"));
        bind(SAPLINGS, p -> p.endsWith("_sapling") || p.equals("mangrove_propagule"));
        bind(FLOWERS, p -> p.matches("dandelion|poppy|blue_orchid|allium|azure_bluet|[a-z]+_tulip|oxeye_daisy|cornflower|lily_of_the_valley|sunflower|lilac|rose_bush|peony"));
        bind(TERRACOTTA, p -> p.equals("terracotta") || p.endsWith("_terracotta") && !p.endsWith("glazed_terracotta"));
        bind(BEDS, p -> p.endsWith("_bed"));
        bind(ICE, p -> p.matches("ice|packed_ice|blue_ice"));
        bind(SNOW, p -> p.matches("snow|snow_block|powder_snow"));
        bind(BASE_STONE_OVERWORLD, p -> p.matches("stone|granite|diorite|andesite|tuff|deepslate"));
    }

    private static void bind(TagKey<Block> tag, Predicate<String> path) {
        List<Block> members = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.BLOCK.keySet())
            if (id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && path.test(id.getPath())) members.add(BuiltInRegistries.BLOCK.getValue(id));
        BuiltInRegistries.BLOCK.bindTag(tag, members);
    }
}
