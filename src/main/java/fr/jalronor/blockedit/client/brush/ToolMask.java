/*
 * Decides which positions a tool may touch, using one global list of rules. test combines each
 * rule's result, flipped by its invert flag, so that either every rule must pass or any one
 * suffices, depending on `any`. Rules live in the static RULES list and are read from and written
 * to Properties as "mask.N" entries of the form TYPE;invert;params. hash folds in the selection
 * and script versions so callers can tell when a cached result is stale.
 */
package fr.jalronor.blockedit.client.brush;

import fr.jalronor.blockedit.client.selection.Selection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Le masque : ce que l'outil a le droit de toucher.
 *
 * <p>Il est global, pas par outil.
 */
public final class ToolMask {
    public static final int MAX_BLOCKS = 32;

    public enum Type {
        BLOCKS("Blocs"),
        TAG("Tag"),
        NON_AIR("Non-air"),
        SURFACE("Surface"),
        HEIGHT("Hauteur"),
        SLOPE("Pente"),
        BIOME("Biome"),
        SELECTION("Sélection"),
        SCRIPT("Script");

        public final String label;

        Type(String label) {
            this.label = label;
        }
    }

    /**
     * Une condition. Les champs servent selon {@link #type}.
     */
    public static final class Rule {
        public final Type type;
        public boolean invert;

        public final List<Block> blocks = new ArrayList<>();
        public String tag = "minecraft:logs";
        public String biome = "minecraft:plains";
        public String script = "";
        /**
         * Only HEIGHT (block Y) and SLOPE (degrees) read these, and both bounds are inclusive;
         * other types ignore them.
         */
        public int min, max;

        private TagKey<Block> tagKey;

        /**
         * HEIGHT starts at -64..320, and SLOPE starts at 0..45 degrees because min keeps its
         * default of 0.
         */
        public Rule(Type type) {
            this.type = type;
            if (type == Type.HEIGHT) {
                min = -64;
                max = 320;
            } else if (type == Type.SLOPE) {
                max = 45;
            }
        }

        /**
         * The key is cached but rebuilt whenever the public tag string no longer matches it, so
         * editing tag takes effect on the next match.
         */
        TagKey<Block> tagKey() {
            if (tagKey == null || !tagKey.location().toString().equals(tag)) {
                tagKey = TagKey.create(Registries.BLOCK, Identifier.parse(tag));
            }
            return tagKey;
        }

        boolean matches(ClientLevel level, BlockPos pos, BlockState state) {
            return switch (type) {
                case BLOCKS -> blocks.contains(state.getBlock());
                case TAG -> state.is(tagKey());
                case NON_AIR -> !state.isAir();
                case SURFACE -> exposed(level, pos);
                case HEIGHT -> pos.getY() >= min && pos.getY() <= max;
                // slope can reach 180 degrees for an overhang, so a range above 90 selects
                // ceilings.
                case SLOPE -> {
                    double slope = slope(level, pos);
                    yield slope >= min && slope <= max;
                }
                case BIOME -> level.getBiome(pos).unwrapKey()
                        .map(k -> k.identifier().toString().equals(biome)).orElse(false);
                // Until the selection is complete, this rule fails for every position.
                case SELECTION -> Selection.isComplete() && Selection.contains(pos);
                // Scripts.test yields false when the script is missing, has an error, or returns a
                // falsy value.
                case SCRIPT -> Scripts.test(script, level, pos, state);
            };
        }
    }

    public static final List<Rule> RULES = new ArrayList<>();
    public static boolean any;
    public static boolean enabled = true;

    private ToolMask() {
    }

    /** S'il n'y a rien à tester, le masque est éteint : tout passe. */
    public static boolean test(ClientLevel level, BlockPos pos, BlockState state) {
        if (!enabled || RULES.isEmpty()) {
            return true;
        }
        // Each rule's result is XORed with invert. In any-mode the first passing rule returns
        // true; otherwise the first failing rule returns false. Later rules, including script
        // rules, are then not evaluated. With A passing and B failing, all-mode stops at B with
        // false, and any-mode stops at A with true.
        for (Rule r : RULES) {
            boolean ok = r.matches(level, pos, state) != r.invert;
            if (any && ok) {
                return true;
            }
            if (!any && !ok) {
                return false;
            }
        }
        // Reached only when no rule short-circuited: in any-mode nothing passed, so the result is
        // false; in all-mode everything passed, so it is true.
        return !any;
    }

    /**
     * Empreinte du masque : change quand une condition, la sélection ou un
     * script change.
     */
    public static int hash() {
        // The 31*h chaining makes the hash depend on rule order, matching the order in which test
        // evaluates rules.
        int h = Objects.hash(enabled, any, Selection.version(), Scripts.version());
        for (Rule r : RULES) {
            h = 31 * h + Objects.hash(r.type, r.invert, r.blocks, r.tag, r.biome, r.script, r.min, r.max);
        }
        return h;
    }

    public static boolean active() {
        return enabled && !RULES.isEmpty();
    }

    /**
     * Le bloc touche-t-il l'air par l'une de ses six faces ?
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Only the six face neighbours are checked, not edges or corners.
     */
    private static boolean exposed(ClientLevel level, BlockPos pos) {
        for (Direction d : DIRECTIONS) {
            if (level.getBlockState(pos.relative(d)).isAir()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rayon du noyau autour du bloc dont la pente est mesurée.
     */
    private static final int SLOPE_RADIUS = 2;

    /**
     * Angle en degrés entre la verticale et la direction du vide :
     * 0° le sol plat, 90° une paroi verticale.
     */
    static double slope(ClientLevel level, BlockPos pos) {
        // Sums the offsets of every non-air cell in the 5x5x5 cube around pos, excluding the
        // centre, giving a vector that points toward solid mass. For flat ground solid up to pos's
        // level, dy=-2 contributes 25×-2 and dy=-1 contributes 25×-1. That gives gy=-75 while gx
        // and gz cancel, so -gy/len=1 and the angle is 0°.
        int gx = 0, gy = 0, gz = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int r = SLOPE_RADIUS, dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if ((dx | dy | dz) == 0) {
                        continue;
                    }
                    if (!level.getBlockState(cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz)).isAir()) {
                        gx += dx;
                        gy += dy;
                        gz += dz;
                    }
                }
            }
        }
        double len = Math.sqrt((double) gx * gx + (double) gy * gy + (double) gz * gz);
        // The clamp keeps rounding from pushing acos out of its domain. An all-air or perfectly
        // balanced neighbourhood gives len 0 and reads as flat.
        return len == 0 ? 0 : Math.toDegrees(Math.acos(Math.clamp(-gy / len, -1, 1)));
    }

    /**
     * Reading stops at the first missing index, so entries after a gap are ignored. split with -1
     * keeps empty trailing fields, so "BLOCKS;false;" gives an empty block list rather than an
     * exception. Unknown block ids are silently skipped.
     */
    public static void load(java.util.Properties p) {
        RULES.clear();
        enabled = Boolean.parseBoolean(p.getProperty("mask-enabled", "true"));
        any = Boolean.parseBoolean(p.getProperty("mask-any", "false"));
        for (int i = 0; p.getProperty("mask." + i) != null; i++) {
            String[] f = p.getProperty("mask." + i).split(";", -1);
            try {
                Rule r = new Rule(Type.valueOf(f[0]));
                r.invert = Boolean.parseBoolean(f[1]);
                switch (r.type) {
                    case BLOCKS -> {
                        for (String id : f[2].split(",")) {
                            if (!id.isEmpty()) {
                                BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).ifPresent(r.blocks::add);
                            }
                        }
                    }
                    case TAG -> r.tag = f[2];
                    case HEIGHT, SLOPE -> {
                        r.min = Integer.parseInt(f[2]);
                        r.max = Integer.parseInt(f[3]);
                    }
                    case BIOME -> r.biome = f[2];
                    case SCRIPT -> r.script = f[2];
                    default -> {
                    }
                }
                RULES.add(r);
            } catch (RuntimeException ignored) {
                // Entrée abîmée : on perd la condition plutôt que le masque.
            }
        }
    }

    /**
     * Writes the format load reads. A default HEIGHT rule, for example, is stored as
     * "HEIGHT;false;-64;320", and rules with no parameters end with an empty field.
     */
    public static void save(java.util.Properties p) {
        p.setProperty("mask-enabled", "" + enabled);
        p.setProperty("mask-any", "" + any);
        for (int i = 0; i < RULES.size(); i++) {
            Rule r = RULES.get(i);
            String params = switch (r.type) {
                case BLOCKS -> String.join(",", r.blocks.stream().map(b ->
                        BuiltInRegistries.BLOCK.getKey(b).toString()).toList());
                case TAG -> r.tag;
                case HEIGHT, SLOPE -> r.min + ";" + r.max;
                case BIOME -> r.biome;
                case SCRIPT -> r.script;
                default -> "";
            };
            p.setProperty("mask." + i, r.type + ";" + r.invert + ";" + params);
        }
    }
}
