// Stand-in for Minecraft's net.minecraft.world.level.ClipContext: the parameters of a block raycast.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Block block() { return block; }
    public Fluid fluid() { return fluid; }
    public Entity entity() { return entity; }

    /** Which block states stop the ray (each as a full cube here). */
    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING;

        public boolean hits(BlockState state) {
            if (state.isAir()) return false;
            FluidState f = state.getFluidState();
            // A pure fluid block (water, lava) has no block shape; a waterlogged block keeps its shape.
            return f.isEmpty() || f.createLegacyBlock() != state;
        }
    }

    /** Which fluids stop the ray. */
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean hits(FluidState f) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> !f.isEmpty() && f.isSource();
                case ANY -> !f.isEmpty();
                case WATER -> !f.isEmpty() && f.createLegacyBlock().is(net.minecraft.world.level.block.Blocks.WATER);
            };
        }
    }
}
