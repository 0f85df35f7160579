// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block kind with its canonical states.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Block extends BlockBehaviour {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8,
            UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32, UPDATE_MOVE_BY_PISTON = 64,
            UPDATE_SKIP_SHAPE_UPDATE_ON_WIRE = 128, UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS = 256, UPDATE_SKIP_ON_PLACE = 512,
            UPDATE_NONE = UPDATE_INVISIBLE | UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS, UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS,
            UPDATE_ALL_IMMEDIATE = UPDATE_ALL | UPDATE_IMMEDIATE;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    private Holder.Reference<Block> holder;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState s) { defaultState = s; }

    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public Holder.Reference<Block> builtInRegistryHolder() {
        if (holder == null) {
            Holder<Block> h = BuiltInRegistries.BLOCK.wrapAsHolder(this);
            if (!(h instanceof Holder.Reference<Block> r)) throw new IllegalStateException("Unregistered block " + getClass());
            holder = r;
        }
        return holder;
    }
    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }
    public Item asItem() { return Item.byBlock(this); }

    /** The state placed for the context: the default state, waterlogged in water when the block can be. */
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Minecraft's Block returns the default state unchanged here, while this stub sets
        // WATERLOGGED from the fluid at the clicked position for every block that has it.
        BlockState s = defaultBlockState();
        if (s.hasProperty(BlockStateProperties.WATERLOGGED))
            s = s.setValue(BlockStateProperties.WATERLOGGED, ctx.getLevel().getFluidState(ctx.getClickedPos()).getType() == Fluids.WATER);
        return s;
    }

    /** Called when an entity lands on this block (farmland is also trampled): the fall hurts it. */
    public void fallOn(net.minecraft.world.level.Level level, BlockState state, BlockPos pos,
                       net.minecraft.world.entity.Entity entity, double fallDistance) {
        // Minecraft takes the fall source from the entity's registered damage sources, while this
        // stub builds a new DamageSource and DamageType on every call.
        entity.causeFallDamage(fallDistance, 1.0f,
                new DamageSource(new DamageType("fall", 0.0f), java.util.Set.of(), null));
    }


    /** The state after re-evaluating its shape against the six neighbours (stairs, fences, panes, walls, snowy...). */
    public static BlockState updateFromNeighbourShapes(BlockState state, BlockGetter level, BlockPos pos) {
        BlockState s = state;
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        // This stub visits neighbours in Direction.values() order, unlike Minecraft, which uses
        // its own fixed shape-update order, so chained shape updates may settle differently.
        for (Direction d : Direction.values()) {
            n.setWithOffset(pos, d);
            s = s.updateShape(level, pos, d, n.immutable(), level.getBlockState(n));
        }
        return s;
    }


    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
