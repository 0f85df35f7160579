// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: block settings, the per-block
// behaviour hooks (overridden by block kinds) and BlockStateBase, the state API that delegates to them.
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    // ---- behaviour hooks, overridden by block kinds ----
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected boolean canBeReplaced(BlockState state) { return properties.replaceable; }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) {
        return state.canBeReplaced() && (ctx.getItemInHand().isEmpty() || !ctx.getItemInHand().is(((Block) this).asItem()));
    }
    /**
     * Minecraft's default gives an empty fluid, and each waterloggable block overrides it; this
     * stub gives still water to any state whose WATERLOGGED value is true.
     */
    protected FluidState getFluidState(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.getSource(false) : Fluids.EMPTY.defaultFluidState();
    }
    /** Whether the state fills its whole cube (collision and rendering). */
    protected boolean isFullCube(BlockState state) { return !properties.noCollision; }
    protected boolean isSolidRender(BlockState state) { return properties.canOcclude && isFullCube(state); }
    protected BlockState updateShape(BlockState state, BlockGetter level, BlockPos pos, Direction dir, BlockPos nPos, BlockState nState) {
        return state;
    }
    protected MapColor getMapColor(BlockState state) { return properties.mapColorFn != null ? properties.mapColorFn.apply(state) : properties.mapColor; }

    /** Remaps every direction-like property: facings, axes, the side booleans/enums and the 16-step rotation. */
    protected BlockState rotate(BlockState state, Rotation rot) {
        // Minecraft's default rotate returns the state unchanged and leaves each block kind to
        // rotate its own properties; this stub remaps them generically for every block.
        if (rot == Rotation.NONE) return state;
        BlockState out = state;
        for (Property<?> p : state.getProperties()) {
            Object v = state.getValue(p);
            if (v instanceof Direction d) out = setRaw(out, p, rot.rotate(d));
            else if (v instanceof Direction.Axis a && a != Direction.Axis.Y
                    && (rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90))
                out = setRaw(out, p, a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            else if (p.getName().equals("rotation") && v instanceof Integer r)
                out = setRaw(out, p, rot.rotate(r, 16));
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Property<?> from = state.getBlock().getStateDefinition().getProperty(d.getName());
            Property<?> to = state.getBlock().getStateDefinition().getProperty(rot.rotate(d).getName());
            if (from != null && to != null) out = setRaw(out, to, state.getValue(from));
        }
        return out;
    }

    /** Mirrors direction-like properties and swaps left/right handed values (stair shapes, hinges, chest halves). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // As with rotate, Minecraft's default returns the state unchanged; the generic remapping
        // here is the stub's own.
        if (mirror == Mirror.NONE) return state;
        BlockState out = state;
        for (Property<?> p : state.getProperties()) {
            Object v = state.getValue(p);
            if (v instanceof Direction d) out = setRaw(out, p, mirror.mirror(d));
            else if (p.getName().equals("rotation") && v instanceof Integer r) out = setRaw(out, p, mirror.mirror(r, 16));
            else if (v instanceof Enum<?> e && (p == BlockStateProperties.STAIRS_SHAPE || p == BlockStateProperties.DOOR_HINGE
                    || p == BlockStateProperties.CHEST_TYPE)) {
                String n = ((Property) p).getName((Comparable) v);
                String swapped = n.contains("left") ? n.replace("left", "right") : n.replace("right", "left");
                Object nv = p.getValue(swapped).orElse(null);
                if (nv != null) out = setRaw(out, p, nv);
            }
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Property<?> from = state.getBlock().getStateDefinition().getProperty(d.getName());
            Property<?> to = state.getBlock().getStateDefinition().getProperty(mirror.mirror(d).getName());
            if (from != null && to != null) out = setRaw(out, to, state.getValue(from));
        }
        return out;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected static BlockState setRaw(BlockState s, Property p, Object v) { return s.setValue(p, (Comparable) v); }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        java.util.function.Function<BlockState, MapColor> mapColorFn;
        boolean replaceable, noCollision, canOcclude = true, isAir, randomTicks;
        float destroyTime, explosionResistance;
        int lightEmission;

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour b) {
            Properties p = new Properties(), o = b.properties;
            p.mapColor = o.mapColor; p.mapColorFn = o.mapColorFn; p.replaceable = o.replaceable; p.noCollision = o.noCollision; p.canOcclude = o.canOcclude;
            p.isAir = o.isAir; p.randomTicks = o.randomTicks; p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance; p.lightEmission = o.lightEmission;
            return p;
        }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties mapColor(java.util.function.Function<BlockState, MapColor> f) { mapColorFn = f; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties noCollision() { noCollision = true; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties randomTicks() { randomTicks = true; return this; }
        public Properties strength(float t) { return strength(t, t); }
        public Properties strength(float t, float r) { destroyTime = t; explosionResistance = r; return this; }
        public Properties instabreak() { return strength(0); }
        /**
         * Minecraft takes a function of the state here; this stub gives every state of the block
         * the same light level.
         */
        public Properties lightLevel(int l) { lightEmission = l; return this; }
        public MapColor mapColor() { return mapColor; }
    }

    public abstract static class BlockStateBase {
        private final Block owner;
        private final StateDefinition<?, ?> definition;
        private final int index;
        private final Comparable<?>[] values;

        protected BlockStateBase(Block owner, StateDefinition<?, ?> definition, int index, Comparable<?>[] values) {
            this.owner = owner; this.definition = definition; this.index = index; this.values = values;
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public boolean is(Block b) { return owner == b; }
        public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
        public boolean is(Holder<Block> h) { return h.value() == owner; }

        // ---- properties ----
        public List<Property<?>> getProperties() { return definition.getProperties(); }
        public boolean hasProperty(Property<?> p) { return definition.slot(p) >= 0; }
        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T getValue(Property<T> p) {
            int s = definition.slot(p);
            if (s < 0) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
            return (T) values[s];
        }
        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V v) {
            int s = definition.slot(p);
            if (s < 0) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
            int vi = p.getPossibleValues().indexOf(v);
            if (vi < 0) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + owner + ", it is not an allowed value");
            return definition.with(index, s, vi);
        }
        public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> p, V v) {
            return hasProperty(p) ? setValue(p, v) : asState();
        }
        public <T extends Comparable<T>> BlockState cycle(Property<T> p) {
            List<T> vs = p.getPossibleValues();
            return setValue(p, vs.get((vs.indexOf(getValue(p)) + 1) % vs.size()));
        }

        // ---- behaviour ----
        public boolean isAir() { return owner.properties().isAir; }
        public boolean canBeReplaced() { return owner.canBeReplaced(asState()); }
        public boolean canBeReplaced(BlockPlaceContext ctx) { return owner.canBeReplaced(asState(), ctx); }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public boolean liquid() { return owner instanceof net.minecraft.world.level.block.LiquidBlock; }
        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
        public boolean isSolidRender() { return owner.isSolidRender(asState()); }
        public boolean isSolid() { return owner.isFullCube(asState()) && !liquid(); }
        public boolean canOcclude() { return owner.properties().canOcclude; }
        /**
         * The answer comes only from the noCollision flag, so any block with collision counts as
         * full unless its kind overrides isFullCube; Minecraft compares the actual collision shape
         * with a full cube.
         */
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return owner.isFullCube(asState()); }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.getMapColor(asState()); }
        public int getLightEmission() { return owner.properties().lightEmission; }
        public BlockState rotate(Rotation r) { return owner.rotate(asState(), r); }
        public BlockState mirror(Mirror m) { return owner.mirror(asState(), m); }
        public BlockState updateShape(BlockGetter level, BlockPos pos, Direction dir, BlockPos nPos, BlockState nState) {
            return owner.updateShape(asState(), level, pos, dir, nPos, nState);
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder("Block{").append(owner.builtInRegistryHolder().getRegisteredName()).append('}');
            if (values.length > 0) {
                sb.append('[');
                for (int i = 0; i < values.length; i++) {
                    if (i > 0) sb.append(',');
                    sb.append(definition.getProperties().get(i).getName()).append('=').append(nameOf(definition.getProperties().get(i), values[i]));
                }
                sb.append(']');
            }
            return sb.toString();
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        private static String nameOf(Property p, Comparable v) { return p.getName(v); }
    }
}
