// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid kind (empty, water, lava; source/flowing).
package net.minecraft.world.level.material;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final String name;
    private final boolean source;
    private final Fluid[] family; // {source, flowing}; null for empty
    private final List<FluidState> states = new ArrayList<>();

    Fluid(String name, boolean source, Fluid[] family) {
        this.name = name; this.source = source; this.family = family;
        if (family == null) states.add(new FluidState(this, 0, false));
        else if (source) states.add(new FluidState(this, 8, false));
        else for (int f = 0; f < 2; f++) for (int a = 1; a <= 8; a++) states.add(new FluidState(this, a, f == 1));
    }

    public boolean isSource(FluidState s) { return source; }
    public boolean isSame(Fluid other) { return other == this || family != null && (other == family[0] || other == family[1]); }
    public Fluid getSource() { return family == null ? this : family[0]; }
    public Fluid getFlowing() { return family == null ? this : family[1]; }
    public FluidState defaultFluidState() { return states.get(source || family == null ? 0 : states.size() / 2 - 1); }
    /**
     * Ignores falling, unlike the game, which sets the FALLING property on the returned source
     * state.
     */
    public FluidState getSource(boolean falling) { return getSource().defaultFluidState(); }
    public FluidState getFlowing(int amount, boolean falling) {
        if (family == null) return defaultFluidState();
        if (amount >= 8 && !falling) return getSource().defaultFluidState();
        return getFlowing().states.get((falling ? 8 : 0) + Math.clamp(amount, 1, 8) - 1);
    }
    public boolean isEmpty() { return family == null; }

    /** The liquid block state holding this fluid state (air for the empty fluid). */
    BlockState legacyBlock(FluidState s) {
        if (family == null) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        Block b = this.isSame(Fluids.WATER) ? net.minecraft.world.level.block.Blocks.WATER : net.minecraft.world.level.block.Blocks.LAVA;
        // Falling states always give level 8 here; the game adds 8 to 8 minus the amount, so a
        // falling amount of 5 gives 11.
        int level = s.isSource() ? 0 : s.isFalling() ? 8 : 8 - s.getAmount();
        return b.defaultBlockState().setValue(net.minecraft.world.level.block.LiquidBlock.LEVEL, level);
    }

    @Override public String toString() { return name; }
}
