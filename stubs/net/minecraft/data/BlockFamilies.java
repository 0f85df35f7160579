// Stand-in for Minecraft's net.minecraft.data.BlockFamilies: the block families (base block and its shaped variants).
package net.minecraft.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Holds only these stone and wood families, fewer than Minecraft, which also defines families such
 * as the copper ones.
 */
public final class BlockFamilies {
    /**
     * Iteration in getAllFamilies follows declaration order in this stub, whereas Minecraft keeps
     * the families in a HashMap with no set order.
     */
    private static final Map<Block, BlockFamily> MAP = new LinkedHashMap<>();
    /**
     * Each wood family here has only stairs, slab, fence, fence gate, door and trapdoor; in
     * Minecraft it also lists a button, pressure plate, sign and wall sign.
     */
    public static final BlockFamily OAK_PLANKS = register(new BlockFamily.Builder(Blocks.OAK_PLANKS).stairs(Blocks.OAK_STAIRS).slab(Blocks.OAK_SLAB).fence(Blocks.OAK_FENCE).fenceGate(Blocks.OAK_FENCE_GATE).door(Blocks.OAK_DOOR).trapdoor(Blocks.OAK_TRAPDOOR));
    public static final BlockFamily SPRUCE_PLANKS = register(new BlockFamily.Builder(Blocks.SPRUCE_PLANKS).stairs(Blocks.SPRUCE_STAIRS).slab(Blocks.SPRUCE_SLAB).fence(Blocks.SPRUCE_FENCE).fenceGate(Blocks.SPRUCE_FENCE_GATE).door(Blocks.SPRUCE_DOOR).trapdoor(Blocks.SPRUCE_TRAPDOOR));
    public static final BlockFamily BIRCH_PLANKS = register(new BlockFamily.Builder(Blocks.BIRCH_PLANKS).stairs(Blocks.BIRCH_STAIRS).slab(Blocks.BIRCH_SLAB).fence(Blocks.BIRCH_FENCE).fenceGate(Blocks.BIRCH_FENCE_GATE).door(Blocks.BIRCH_DOOR).trapdoor(Blocks.BIRCH_TRAPDOOR));
    public static final BlockFamily JUNGLE_PLANKS = register(new BlockFamily.Builder(Blocks.JUNGLE_PLANKS).stairs(Blocks.JUNGLE_STAIRS).slab(Blocks.JUNGLE_SLAB).fence(Blocks.JUNGLE_FENCE).fenceGate(Blocks.JUNGLE_FENCE_GATE).door(Blocks.JUNGLE_DOOR).trapdoor(Blocks.JUNGLE_TRAPDOOR));
    public static final BlockFamily ACACIA_PLANKS = register(new BlockFamily.Builder(Blocks.ACACIA_PLANKS).stairs(Blocks.ACACIA_STAIRS).slab(Blocks.ACACIA_SLAB).fence(Blocks.ACACIA_FENCE).fenceGate(Blocks.ACACIA_FENCE_GATE).door(Blocks.ACACIA_DOOR).trapdoor(Blocks.ACACIA_TRAPDOOR));
    public static final BlockFamily DARK_OAK_PLANKS = register(new BlockFamily.Builder(Blocks.DARK_OAK_PLANKS).stairs(Blocks.DARK_OAK_STAIRS).slab(Blocks.DARK_OAK_SLAB).fence(Blocks.DARK_OAK_FENCE).fenceGate(Blocks.DARK_OAK_FENCE_GATE).door(Blocks.DARK_OAK_DOOR).trapdoor(Blocks.DARK_OAK_TRAPDOOR));
    public static final BlockFamily MANGROVE_PLANKS = register(new BlockFamily.Builder(Blocks.MANGROVE_PLANKS).stairs(Blocks.MANGROVE_STAIRS).slab(Blocks.MANGROVE_SLAB).fence(Blocks.MANGROVE_FENCE).fenceGate(Blocks.MANGROVE_FENCE_GATE).door(Blocks.MANGROVE_DOOR).trapdoor(Blocks.MANGROVE_TRAPDOOR));
    public static final BlockFamily CHERRY_PLANKS = register(new BlockFamily.Builder(Blocks.CHERRY_PLANKS).stairs(Blocks.CHERRY_STAIRS).slab(Blocks.CHERRY_SLAB).fence(Blocks.CHERRY_FENCE).fenceGate(Blocks.CHERRY_FENCE_GATE).door(Blocks.CHERRY_DOOR).trapdoor(Blocks.CHERRY_TRAPDOOR));
    public static final BlockFamily PALE_OAK_PLANKS = register(new BlockFamily.Builder(Blocks.PALE_OAK_PLANKS).stairs(Blocks.PALE_OAK_STAIRS).slab(Blocks.PALE_OAK_SLAB).fence(Blocks.PALE_OAK_FENCE).fenceGate(Blocks.PALE_OAK_FENCE_GATE).door(Blocks.PALE_OAK_DOOR).trapdoor(Blocks.PALE_OAK_TRAPDOOR));
    public static final BlockFamily CRIMSON_PLANKS = register(new BlockFamily.Builder(Blocks.CRIMSON_PLANKS).stairs(Blocks.CRIMSON_STAIRS).slab(Blocks.CRIMSON_SLAB).fence(Blocks.CRIMSON_FENCE).fenceGate(Blocks.CRIMSON_FENCE_GATE).door(Blocks.CRIMSON_DOOR).trapdoor(Blocks.CRIMSON_TRAPDOOR));
    public static final BlockFamily WARPED_PLANKS = register(new BlockFamily.Builder(Blocks.WARPED_PLANKS).stairs(Blocks.WARPED_STAIRS).slab(Blocks.WARPED_SLAB).fence(Blocks.WARPED_FENCE).fenceGate(Blocks.WARPED_FENCE_GATE).door(Blocks.WARPED_DOOR).trapdoor(Blocks.WARPED_TRAPDOOR));
    public static final BlockFamily BAMBOO_PLANKS = register(new BlockFamily.Builder(Blocks.BAMBOO_PLANKS).stairs(Blocks.BAMBOO_STAIRS).slab(Blocks.BAMBOO_SLAB).fence(Blocks.BAMBOO_FENCE).fenceGate(Blocks.BAMBOO_FENCE_GATE).door(Blocks.BAMBOO_DOOR).trapdoor(Blocks.BAMBOO_TRAPDOOR));
    /**
     * Minecraft's stone family also has a button and a pressure plate, which this stub leaves out.
     */
    public static final BlockFamily STONE = register(new BlockFamily.Builder(Blocks.STONE).stairs(Blocks.STONE_STAIRS).slab(Blocks.STONE_SLAB));
    public static final BlockFamily SMOOTH_STONE = register(new BlockFamily.Builder(Blocks.SMOOTH_STONE).slab(Blocks.SMOOTH_STONE_SLAB));
    public static final BlockFamily COBBLESTONE = register(new BlockFamily.Builder(Blocks.COBBLESTONE).stairs(Blocks.COBBLESTONE_STAIRS).slab(Blocks.COBBLESTONE_SLAB).wall(Blocks.COBBLESTONE_WALL));
    public static final BlockFamily MOSSY_COBBLESTONE = register(new BlockFamily.Builder(Blocks.MOSSY_COBBLESTONE).stairs(Blocks.MOSSY_COBBLESTONE_STAIRS).slab(Blocks.MOSSY_COBBLESTONE_SLAB).wall(Blocks.MOSSY_COBBLESTONE_WALL));
    /**
     * Minecraft's stone brick family also lists chiseled and cracked stone bricks, absent in this
     * stub.
     */
    public static final BlockFamily STONE_BRICKS = register(new BlockFamily.Builder(Blocks.STONE_BRICKS).stairs(Blocks.STONE_BRICK_STAIRS).slab(Blocks.STONE_BRICK_SLAB).wall(Blocks.STONE_BRICK_WALL));
    public static final BlockFamily MOSSY_STONE_BRICKS = register(new BlockFamily.Builder(Blocks.MOSSY_STONE_BRICKS).stairs(Blocks.MOSSY_STONE_BRICK_STAIRS).slab(Blocks.MOSSY_STONE_BRICK_SLAB).wall(Blocks.MOSSY_STONE_BRICK_WALL));
    public static final BlockFamily GRANITE = register(new BlockFamily.Builder(Blocks.GRANITE).stairs(Blocks.GRANITE_STAIRS).slab(Blocks.GRANITE_SLAB).wall(Blocks.GRANITE_WALL));
    public static final BlockFamily POLISHED_GRANITE = register(new BlockFamily.Builder(Blocks.POLISHED_GRANITE).stairs(Blocks.POLISHED_GRANITE_STAIRS).slab(Blocks.POLISHED_GRANITE_SLAB));
    public static final BlockFamily DIORITE = register(new BlockFamily.Builder(Blocks.DIORITE).stairs(Blocks.DIORITE_STAIRS).slab(Blocks.DIORITE_SLAB).wall(Blocks.DIORITE_WALL));
    public static final BlockFamily POLISHED_DIORITE = register(new BlockFamily.Builder(Blocks.POLISHED_DIORITE).stairs(Blocks.POLISHED_DIORITE_STAIRS).slab(Blocks.POLISHED_DIORITE_SLAB));
    public static final BlockFamily ANDESITE = register(new BlockFamily.Builder(Blocks.ANDESITE).stairs(Blocks.ANDESITE_STAIRS).slab(Blocks.ANDESITE_SLAB).wall(Blocks.ANDESITE_WALL));
    public static final BlockFamily POLISHED_ANDESITE = register(new BlockFamily.Builder(Blocks.POLISHED_ANDESITE).stairs(Blocks.POLISHED_ANDESITE_STAIRS).slab(Blocks.POLISHED_ANDESITE_SLAB));
    public static final BlockFamily COBBLED_DEEPSLATE = register(new BlockFamily.Builder(Blocks.COBBLED_DEEPSLATE).stairs(Blocks.COBBLED_DEEPSLATE_STAIRS).slab(Blocks.COBBLED_DEEPSLATE_SLAB).wall(Blocks.COBBLED_DEEPSLATE_WALL));
    public static final BlockFamily POLISHED_DEEPSLATE = register(new BlockFamily.Builder(Blocks.POLISHED_DEEPSLATE).stairs(Blocks.POLISHED_DEEPSLATE_STAIRS).slab(Blocks.POLISHED_DEEPSLATE_SLAB).wall(Blocks.POLISHED_DEEPSLATE_WALL));
    public static final BlockFamily DEEPSLATE_BRICKS = register(new BlockFamily.Builder(Blocks.DEEPSLATE_BRICKS).stairs(Blocks.DEEPSLATE_BRICK_STAIRS).slab(Blocks.DEEPSLATE_BRICK_SLAB).wall(Blocks.DEEPSLATE_BRICK_WALL));
    public static final BlockFamily DEEPSLATE_TILES = register(new BlockFamily.Builder(Blocks.DEEPSLATE_TILES).stairs(Blocks.DEEPSLATE_TILE_STAIRS).slab(Blocks.DEEPSLATE_TILE_SLAB).wall(Blocks.DEEPSLATE_TILE_WALL));
    public static final BlockFamily TUFF = register(new BlockFamily.Builder(Blocks.TUFF).stairs(Blocks.TUFF_STAIRS).slab(Blocks.TUFF_SLAB).wall(Blocks.TUFF_WALL));
    public static final BlockFamily POLISHED_TUFF = register(new BlockFamily.Builder(Blocks.POLISHED_TUFF).stairs(Blocks.POLISHED_TUFF_STAIRS).slab(Blocks.POLISHED_TUFF_SLAB).wall(Blocks.POLISHED_TUFF_WALL));
    public static final BlockFamily TUFF_BRICKS = register(new BlockFamily.Builder(Blocks.TUFF_BRICKS).stairs(Blocks.TUFF_BRICK_STAIRS).slab(Blocks.TUFF_BRICK_SLAB).wall(Blocks.TUFF_BRICK_WALL));
    public static final BlockFamily BRICKS = register(new BlockFamily.Builder(Blocks.BRICKS).stairs(Blocks.BRICK_STAIRS).slab(Blocks.BRICK_SLAB).wall(Blocks.BRICK_WALL));
    public static final BlockFamily MUD_BRICKS = register(new BlockFamily.Builder(Blocks.MUD_BRICKS).stairs(Blocks.MUD_BRICK_STAIRS).slab(Blocks.MUD_BRICK_SLAB).wall(Blocks.MUD_BRICK_WALL));
    /**
     * Minecraft's sandstone family also lists chiseled and cut sandstone, absent in this stub.
     */
    public static final BlockFamily SANDSTONE = register(new BlockFamily.Builder(Blocks.SANDSTONE).stairs(Blocks.SANDSTONE_STAIRS).slab(Blocks.SANDSTONE_SLAB).wall(Blocks.SANDSTONE_WALL));
    public static final BlockFamily SMOOTH_SANDSTONE = register(new BlockFamily.Builder(Blocks.SMOOTH_SANDSTONE).stairs(Blocks.SMOOTH_SANDSTONE_STAIRS).slab(Blocks.SMOOTH_SANDSTONE_SLAB));
    public static final BlockFamily CUT_SANDSTONE = register(new BlockFamily.Builder(Blocks.CUT_SANDSTONE).slab(Blocks.CUT_SANDSTONE_SLAB));
    public static final BlockFamily RED_SANDSTONE = register(new BlockFamily.Builder(Blocks.RED_SANDSTONE).stairs(Blocks.RED_SANDSTONE_STAIRS).slab(Blocks.RED_SANDSTONE_SLAB).wall(Blocks.RED_SANDSTONE_WALL));
    public static final BlockFamily SMOOTH_RED_SANDSTONE = register(new BlockFamily.Builder(Blocks.SMOOTH_RED_SANDSTONE).stairs(Blocks.SMOOTH_RED_SANDSTONE_STAIRS).slab(Blocks.SMOOTH_RED_SANDSTONE_SLAB));
    public static final BlockFamily CUT_RED_SANDSTONE = register(new BlockFamily.Builder(Blocks.CUT_RED_SANDSTONE).slab(Blocks.CUT_RED_SANDSTONE_SLAB));
    /**
     * Minecraft's quartz family also lists chiseled quartz, absent in this stub.
     */
    public static final BlockFamily QUARTZ_BLOCK = register(new BlockFamily.Builder(Blocks.QUARTZ_BLOCK).stairs(Blocks.QUARTZ_STAIRS).slab(Blocks.QUARTZ_SLAB));
    public static final BlockFamily SMOOTH_QUARTZ = register(new BlockFamily.Builder(Blocks.SMOOTH_QUARTZ).stairs(Blocks.SMOOTH_QUARTZ_STAIRS).slab(Blocks.SMOOTH_QUARTZ_SLAB));
    public static final BlockFamily PRISMARINE = register(new BlockFamily.Builder(Blocks.PRISMARINE).stairs(Blocks.PRISMARINE_STAIRS).slab(Blocks.PRISMARINE_SLAB).wall(Blocks.PRISMARINE_WALL));
    public static final BlockFamily PRISMARINE_BRICKS = register(new BlockFamily.Builder(Blocks.PRISMARINE_BRICKS).stairs(Blocks.PRISMARINE_BRICK_STAIRS).slab(Blocks.PRISMARINE_BRICK_SLAB));
    public static final BlockFamily DARK_PRISMARINE = register(new BlockFamily.Builder(Blocks.DARK_PRISMARINE).stairs(Blocks.DARK_PRISMARINE_STAIRS).slab(Blocks.DARK_PRISMARINE_SLAB));
    public static final BlockFamily PURPUR_BLOCK = register(new BlockFamily.Builder(Blocks.PURPUR_BLOCK).stairs(Blocks.PURPUR_STAIRS).slab(Blocks.PURPUR_SLAB));
    public static final BlockFamily END_STONE_BRICKS = register(new BlockFamily.Builder(Blocks.END_STONE_BRICKS).stairs(Blocks.END_STONE_BRICK_STAIRS).slab(Blocks.END_STONE_BRICK_SLAB).wall(Blocks.END_STONE_BRICK_WALL));
    public static final BlockFamily BLACKSTONE = register(new BlockFamily.Builder(Blocks.BLACKSTONE).stairs(Blocks.BLACKSTONE_STAIRS).slab(Blocks.BLACKSTONE_SLAB).wall(Blocks.BLACKSTONE_WALL));
    /**
     * Minecraft's polished blackstone family also has a button, a pressure plate, chiseled and
     * polished variants, absent in this stub.
     */
    public static final BlockFamily POLISHED_BLACKSTONE = register(new BlockFamily.Builder(Blocks.POLISHED_BLACKSTONE).stairs(Blocks.POLISHED_BLACKSTONE_STAIRS).slab(Blocks.POLISHED_BLACKSTONE_SLAB).wall(Blocks.POLISHED_BLACKSTONE_WALL));
    public static final BlockFamily POLISHED_BLACKSTONE_BRICKS = register(new BlockFamily.Builder(Blocks.POLISHED_BLACKSTONE_BRICKS).stairs(Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS).slab(Blocks.POLISHED_BLACKSTONE_BRICK_SLAB).wall(Blocks.POLISHED_BLACKSTONE_BRICK_WALL));
    /**
     * Minecraft's nether brick family also lists cracked and chiseled nether bricks, absent in
     * this stub.
     */
    public static final BlockFamily NETHER_BRICKS = register(new BlockFamily.Builder(Blocks.NETHER_BRICKS).stairs(Blocks.NETHER_BRICK_STAIRS).slab(Blocks.NETHER_BRICK_SLAB).wall(Blocks.NETHER_BRICK_WALL).fence(Blocks.NETHER_BRICK_FENCE));
    public static final BlockFamily RED_NETHER_BRICKS = register(new BlockFamily.Builder(Blocks.RED_NETHER_BRICKS).stairs(Blocks.RED_NETHER_BRICK_STAIRS).slab(Blocks.RED_NETHER_BRICK_SLAB).wall(Blocks.RED_NETHER_BRICK_WALL));

    private BlockFamilies() {}

    private static BlockFamily register(BlockFamily.Builder b) {
        BlockFamily f = b.getFamily();
        if (MAP.put(f.getBaseBlock(), f) != null) throw new IllegalStateException("Duplicate family " + f.getBaseBlock());
        return f;
    }

    public static BlockFamily getFamily(Block base) { return MAP.get(base); }
    public static Stream<BlockFamily> getAllFamilies() { return MAP.values().stream(); }
}
