// Stand-in for Minecraft's net.minecraft.data.BlockFamily: a base block and its shaped variants.
package net.minecraft.data;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

public final class BlockFamily {
    private final Block baseBlock;
    private final Map<Variant, Block> variants = new EnumMap<>(Variant.class);

    private BlockFamily(Block base) { this.baseBlock = base; }

    public Block getBaseBlock() { return baseBlock; }
    public Map<Variant, Block> getVariants() { return Collections.unmodifiableMap(variants); }
    public Block get(Variant v) { return variants.get(v); }

    public enum Variant {
        BUTTON, CHISELED, CRACKED, CUT, DOOR, CUSTOM_FENCE, FENCE, CUSTOM_FENCE_GATE, FENCE_GATE, MOSAIC, SIGN, SLAB, STAIRS,
        PRESSURE_PLATE, POLISHED, TRAPDOOR, WALL, WALL_SIGN, CARPET
    }

    /**
     * Only stairs, slab, wall, fence, fence gate, door and trapdoor can be set in this stub;
     * Minecraft's builder also sets buttons, signs, pressure plates, chiseled and other variants.
     */
    public static final class Builder {
        private final BlockFamily family;

        public Builder(Block base) { family = new BlockFamily(base); }
        private Builder put(Variant v, Block b) { family.variants.put(v, b); return this; }
        public Builder stairs(Block b) { return put(Variant.STAIRS, b); }
        public Builder slab(Block b) { return put(Variant.SLAB, b); }
        public Builder wall(Block b) { return put(Variant.WALL, b); }
        public Builder fence(Block b) { return put(Variant.FENCE, b); }
        public Builder fenceGate(Block b) { return put(Variant.FENCE_GATE, b); }
        public Builder door(Block b) { return put(Variant.DOOR, b); }
        public Builder trapdoor(Block b) { return put(Variant.TRAPDOOR, b); }
        public BlockFamily getFamily() { return family; }
    }
}
