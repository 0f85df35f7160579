// Stand-in for the 16-colour block sets of Minecraft's Blocks (e.g. Blocks.STAINED_GLASS.red()): one block per dye colour.
package net.minecraft.world.level.block;

import java.util.List;

public final class ColorSet {
    private final List<Block> blocks;

    ColorSet(Block... blocks) {
        if (blocks.length != 16) throw new IllegalArgumentException("16 colours expected");
        this.blocks = List.of(blocks);
    }

    public Block white() { return blocks.get(0); }
    public Block orange() { return blocks.get(1); }
    public Block yellow() { return blocks.get(4); }
    public Block pink() { return blocks.get(6); }
    public Block gray() { return blocks.get(7); }
    public Block cyan() { return blocks.get(9); }
    public Block blue() { return blocks.get(11); }
    public Block green() { return blocks.get(13); }
    public Block red() { return blocks.get(14); }
    public Block black() { return blocks.get(15); }
    /** The blocks in dye order (white, orange, ... black). */
    public List<Block> all() { return blocks; }
}
