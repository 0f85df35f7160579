// Stand-in for Minecraft's net.minecraft.world.item.Items: the items BlockEdit names, plus a block
// item for every registered block (wall variants share their standing block's item).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /** The empty hand: a plain item (not a BlockItem), though air's asItem() gives it. */
    public static final Item AIR = air();
    public static final Item GRASS_BLOCK = blockItem("grass_block");
    public static final Item SAND = blockItem("sand");
    public static final Item GLASS = blockItem("glass");
    public static final Item COBWEB = blockItem("cobweb");
    public static final Item LADDER = blockItem("ladder");
    public static final Item CHEST = blockItem("chest");
    public static final Item ANVIL = blockItem("anvil");
    public static final Item PISTON = blockItem("piston");
    public static final Item STICKY_PISTON = blockItem("sticky_piston");
    /**
     * Minecraft's sunflower item is a DoubleHighBlockItem that also places the upper half; here it
     * is a plain BlockItem.
     */
    public static final Item SUNFLOWER = blockItem("sunflower");
    public static final Item BARRIER = blockItem("barrier");
    public static final Item STRUCTURE_VOID = blockItem("structure_void");
    public static final Item AMETHYST_SHARD = item("amethyst_shard", 64);
    public static final Item BRUSH = item("brush", 1);
    public static final Item BUNDLE = item("bundle", 1);
    public static final Item CLOCK = item("clock", 64);
    public static final Item COMPASS = item("compass", 64);
    public static final Item DEBUG_STICK = item("debug_stick", 1);
    public static final Item WOODEN_AXE = item("wooden_axe", 1);
    public static final Item GOLDEN_AXE = item("golden_axe", 1);
    public static final Item DIAMOND_AXE = item("diamond_axe", 1);
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", 1);
    public static final Item IRON_SWORD = item("iron_sword", 1);
    public static final Item TRIDENT = item("trident", 1);
    public static final Item ELYTRA = item("elytra", 1);
    public static final Item ENDER_EYE = item("ender_eye", 64);
    public static final Item FEATHER = item("feather", 64);
    public static final Item MAP = item("map", 64);
    public static final Item ITEM_FRAME = item("item_frame", 64);
    public static final Item FILLED_MAP = item("filled_map", 64);
    public static final Item PHANTOM_MEMBRANE = item("phantom_membrane", 64);
    public static final Item PRISMARINE_SHARD = item("prismarine_shard", 64);
    public static final Item SLIME_BALL = item("slime_ball", 64);
    public static final Item SPYGLASS = item("spyglass", 1);
    public static final Item SUGAR = item("sugar", 64);
    public static final Item WATER_BUCKET = item("water_bucket", 1);
    public static final Item LAVA_BUCKET = item("lava_bucket", 1);
    public static final Item GOLDEN_CARROT = food(item("golden_carrot", 64), 6, 14.4f);
    /**
     * Minecraft drinks a honey bottle over 2 seconds; this stub gives it 1.6, as for golden
     * carrots.
     */
    public static final Item HONEY_BOTTLE = food(item("honey_bottle", 16), 6, 1.2f);

    static {
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (Item.BY_BLOCK.containsKey(block) || !hasItem(id.getPath())) continue;
            // wallPath only inserts wall before the last word, so a hanging sign
            // (oak_hanging_sign, wall id oak_wall_hanging_sign) gets a plain BlockItem and its
            // wall block falls back to air, unlike Minecraft.
            Block wall = BuiltInRegistries.BLOCK.getOptional(id.withPath(wallPath(id.getPath()))).orElse(null);
            Item item = wall != null && wall != block ? new StandingAndWallBlockItem(block, wall) : new BlockItem(block);
            // Each remaining block gets an item under its own id; Minecraft names some block items
            // differently, such as redstone for redstone_wire.
            Registry.register(BuiltInRegistries.ITEM, id, item);
            Item.BY_BLOCK.put(block, item);
        }
        // A wall variant gives the item of its standing block.
        for (Block block : BuiltInRegistries.BLOCK) {
            String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
            if (Item.BY_BLOCK.containsKey(block) || !path.contains("wall_")) continue;
            Block standing = BuiltInRegistries.BLOCK.getOptional(Identifier.withDefaultNamespace(
                    path.startsWith("wall_") ? path.substring(5) : path.replace("_wall_", "_"))).orElse(null);
            if (standing != null && Item.BY_BLOCK.get(standing) instanceof StandingAndWallBlockItem item)
                Item.BY_BLOCK.put(block, item);
        }
    }

    private Items() {
    }

    /** Blocks that have no item of their own: fluids, technical blocks and wall variants. */
    private static boolean hasItem(String path) {
        return !switch (path) {
            case "water", "lava", "fire", "soul_fire", "moving_piston", "piston_head", "bubble_column",
                 "cave_air", "void_air", "end_portal", "nether_portal", "end_gateway" -> true;
            default -> (path.startsWith("wall_") || path.contains("_wall_")) && !path.endsWith("_wall");
        };
    }

    /** "torch" -> "wall_torch", "oak_sign" -> "oak_wall_sign". */
    private static String wallPath(String path) {
        int last = path.lastIndexOf('_');
        return last < 0 ? "wall_" + path : path.substring(0, last) + "_wall" + path.substring(last);
    }

    private static Item blockItem(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null) return item(path, 64);
        Item item = Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block));
        Item.BY_BLOCK.put(block, item);
        return item;
    }

    private static Item air() {
        Item air = item("air", 64);
        Item.BY_BLOCK.put(Blocks.AIR, air);
        return air;
    }

    private static Item item(String path, int maxStackSize) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), new Item(maxStackSize));
    }

    private static Item food(Item item, int nutrition, float saturation) {
        return item.withComponent(DataComponents.FOOD, new FoodProperties(nutrition, saturation, false))
                .withComponent(DataComponents.CONSUMABLE, new Consumable(1.6f));
    }
}
