// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: canonical (fluid, amount, falling) instances.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) { this.type = type; this.amount = amount; this.falling = falling; }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type.isEmpty(); }
    public boolean isSource() { return !isEmpty() && type.isSource(this); }
    public boolean is(Fluid f) { return type == f; }
    public int getAmount() { return amount; }
    /**
     * Source states here are never falling; in the game a source state can carry falling=true.
     */
    public boolean isFalling() { return falling; }
    public float getOwnHeight() { return amount / 9.0f; }
    public float getHeight(BlockGetter level, BlockPos pos) {
        return !isEmpty() && level.getFluidState(pos.above()).getType().isSame(type) ? 1.0f : getOwnHeight();
    }
    public BlockState createLegacyBlock() { return type.legacyBlock(this); }
    @Override public String toString() { return type + (isEmpty() ? "" : "[amount=" + amount + (falling ? ",falling" : "") + "]"); }
}
