package fr.jalronor.blockedit.client.capabilities;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.BlockFamilies;
import net.minecraft.data.BlockFamily;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * Exchanges a block's material while keeping its shape: stairs, slabs, walls
 * and the other shapes are looked up in the vanilla block families first, then
 * by id naming conventions (material name followed by the shape suffix).
 */
public final class ShapeVariants {

    /** Shape suffixes, matched against the end of a block id; "_fence_gate" comes before "_fence". */
    private static final String[] SHAPES = {"_stairs", "_slab", "_wall", "_fence_gate",
            "_fence", "_pressure_plate", "_button", "_trapdoor", "_door", "_shelf"};

    /** Suffixes a material's block id may carry that its shapes drop: "oak_planks" gives "oak_stairs". */
    private static final String[] MATERIAL_SUFFIXES = {"_planks", "_block"};

    /** The family variants treated as shapes of the family's base block. */
    private static final Set<BlockFamily.Variant> FORMS = EnumSet.of(
            BlockFamily.Variant.STAIRS, BlockFamily.Variant.SLAB, BlockFamily.Variant.WALL,
            BlockFamily.Variant.FENCE, BlockFamily.Variant.CUSTOM_FENCE,
            BlockFamily.Variant.FENCE_GATE, BlockFamily.Variant.CUSTOM_FENCE_GATE,
            BlockFamily.Variant.DOOR, BlockFamily.Variant.TRAPDOOR,
            BlockFamily.Variant.BUTTON, BlockFamily.Variant.PRESSURE_PLATE,
            BlockFamily.Variant.CARPET);

    /** Which material a block is, and the shape it has; null form = the material's base block. */
    private record Member(BlockFamily family, BlockFamily.@Nullable Variant form) {}

    /**
     * Every family member, from the block to its family. Built lazily on first
     * use; a failed scan leaves it empty so only the naming conventions apply.
     */
    private static @Nullable Map<Block, Member> members;

    private ShapeVariants() {
    }

    /**
     * Built once and kept, even when empty. Base blocks are entered before any shape, so a block
     * that is one family's base and another family's shape stays a base.
     */
    private static Map<Block, Member> members() {
        if (members == null) {
            Map<Block, Member> map = new HashMap<>();
            try {
                List<BlockFamily> families = BlockFamilies.getAllFamilies().toList();
                for (BlockFamily f : families) {
                    // The first loop claims every base block, so the putIfAbsent below can never
                    // turn a base block into a shape.
                    map.put(f.getBaseBlock(), new Member(f, null));
                }
                for (BlockFamily f : families) {
                    f.getVariants().forEach((v, b) -> {
                        if (FORMS.contains(v)) {
                            // When several families list the same block, the first family scanned
                            // keeps it.
                            map.putIfAbsent(b, new Member(f, v));
                        }
                    });
                }
            } catch (RuntimeException | LinkageError e) {
                // A partial map is dropped. It is still stored below, so the scan is not retried
                // on later calls.
                map.clear();
            }
            members = map;
        }
        return members;
    }

    /**
     * Rebuilds a block made of {@code source} in the {@code target} material,
     * keeping its shape and its own properties. Null when the block is not made
     * of {@code source}, so the caller takes its fallback.
     */
    public static @Nullable BlockState changeMaterial(BlockState state, Block source, Block target) {
        Map<Block, Member> all = members();
        Member from = all.get(source);
        Member here = all.get(state.getBlock());
        Member to = all.get(target);

        // The block is made of the source material: the same family, or failing
        // that the same plain block.
        boolean same = from != null ? here != null && here.family == from.family
                                    : state.is(source);
        if (!same) {
            return null;
        }
        // A block that belongs to no family has no form and is treated as a base block.
        BlockFamily.@Nullable Variant form = here != null ? here.form : null;
        // A target outside every family is its own base block.
        Block base = to != null ? to.family.getBaseBlock() : target;
        Block result = form == null ? base
                     : to != null ? to.family.get(form) : null;
        // The result is null only for a shaped block whose target has no family, or whose family
        // lacks that form.
        if (result == null && form != null) {
            // The target family has no such shape: try the naming conventions,
            // and keep the block unchanged when they find nothing either.
            BlockState byName = convert(state, base);
            return byName != null ? byName : state;
        }
        // The result is non-null here: a null form gives the base block, and a missing shape
        // returned above.
        return copyProperties(state, result.defaultBlockState());
    }

    /**
     * Rebuilds a block in another material by naming conventions: null when the
     * block has no known shape or the material has no block of that shape.
     */
    public static @Nullable BlockState convert(BlockState target, Block material) {
        // For example "oak_stairs" gives "_stairs". A block with no known suffix cannot be
        // converted.
        String shape = shapeOf(BuiltInRegistries.BLOCK.getKey(target.getBlock()).getPath());
        if (shape == null) {
            return null;
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(material);
        // Candidates are tried in order. "oak_planks" tries "oak_planks_stairs", then
        // "oak_stairs".
        for (String base : bases(id.getPath())) {
            // The shape is looked up in the material's namespace, not the target block's.
            Identifier candidate = Identifier.fromNamespaceAndPath(
                    id.getNamespace(), base + shape);
            if (BuiltInRegistries.BLOCK.containsKey(candidate)) {
                return copyProperties(target, BuiltInRegistries.BLOCK
                        .getValue(candidate).defaultBlockState());
            }
        }
        return null;
    }

    private static @Nullable String shapeOf(String path) {
        // The first matching suffix wins, so SHAPES order decides overlaps such as "_fence_gate"
        // and "_fence".
        for (String shape : SHAPES) {
            if (path.endsWith(shape)) {
                return shape;
            }
        }
        return null;
    }

    /**
     * Candidate names a material's shapes are built from, most likely first:
     * the path without its shape suffix, then without a material suffix, then
     * without a trailing s. First match in the registry wins.
     */
    private static List<String> bases(String path) {
        List<String> out = new ArrayList<>();
        String shape = shapeOf(path);
        if (shape != null) {
            // A shaped material such as "oak_slab" becomes "oak".
            path = path.substring(0, path.length() - shape.length());
        }
        out.add(path);
        for (String suffix : MATERIAL_SUFFIXES) {
            if (path.endsWith(suffix)) {
                out.add(path.substring(0, path.length() - suffix.length()));
            }
        }
        // For example "stone_bricks" also tries "stone_brick".
        if (path.endsWith("s")) {
            out.add(path.substring(0, path.length() - 1));
        }
        return out;
    }

    /** Copies onto {@code to} the property values of {@code from} that both blocks share: facing, waterlogged, half... */
    static BlockState copyProperties(BlockState from, BlockState to) {
        // Properties the new block lacks are dropped. Those it alone has keep their default
        // values.
        for (Property<?> p : from.getProperties()) {
            if (to.hasProperty(p)) {
                to = copy(from, to, p);
            }
        }
        return to;
    }

    /**
     * Binding T lets setValue accept the value read back from the same property.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> p) {
        return to.setValue(p, from.getValue(p));
    }
}
