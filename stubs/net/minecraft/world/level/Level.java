// Stand-in for Minecraft's net.minecraft.world.level.Level: one dimension seen by one side. The data lives in a
// LevelStore, which a ServerLevel and a ClientLevel share in single-player.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    /** Horizontal limit of the world, in blocks. */
    private static final int WORLD_LIMIT = 30_000_000;
    private static final RegistryAccess REGISTRIES = RegistryAccess.of(Biomes.registry());

    protected final LevelStore store;
    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionType;
    private final boolean clientSide;
    protected final RandomSource random = RandomSource.create();

    protected Level(LevelStore store, ResourceKey<Level> dimension, DimensionType type, boolean clientSide) {
        this.store = store;
        this.dimension = dimension;
        this.dimensionType = Holder.direct(type);
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(id));
    }

    /** Stand-in: the data this level reads and writes (shared between server and client in single-player). */
    public LevelStore store() { return store; }

    public ResourceKey<Level> dimension() { return dimension; }
    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionType; }
    public DimensionType dimensionType() { return dimensionType.value(); }
    public boolean isClientSide() { return clientSide; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return REGISTRIES; }
    /**
     * Always every feature flag, where the game gives the flags the world was created with.
     */
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.ALL; }
    public MinecraftServer getServer() { return null; }

    // ---- height ----
    public int getMinY() { return store.minY; }
    public int getMaxY() { return store.maxY(); }
    public int getHeight() { return store.height; }
    public boolean isOutsideBuildHeight(int y) { return y < store.minY || y > store.maxY(); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    /** Y just above the top block of the column that counts for the given height map kind. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = store.scanTop(x, z) - 1; y >= store.minY; y--) {
            if (type.isOpaque().test(store.getBlockState(x, y, z))) return y + 1;
        }
        return store.minY;
    }

    // ---- chunks (every chunk inside the world limits is loaded) ----
    public boolean hasChunk(int cx, int cz) { return Math.abs(cx) <= WORLD_LIMIT >> 4 && Math.abs(cz) <= WORLD_LIMIT >> 4; }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunkAt(pos); }

    public LevelChunk getChunk(int cx, int cz) {
        return store.chunk(cx, cz, true, () -> new LevelChunk(new ChunkPos(cx, cz), store));
    }
    /**
     * Status and require are ignored: a chunk inside the world limits always comes back, created
     * on first use, and only one beyond them gives null, whereas the game honours both arguments.
     */
    public ChunkAccess getChunk(int cx, int cz, ChunkStatus status, boolean require) {
        return hasChunk(cx, cz) ? getChunk(cx, cz) : null;
    }

    // ---- blocks ----
    public BlockState getBlockState(BlockPos pos) { return store.getBlockState(pos.getX(), pos.getY(), pos.getZ()); }
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Writes a state. Flags as in the game: without UPDATE_KNOWN_SHAPE (16) the six neighbours get their shape
     * recomputed against the new block. Block entities are created/removed with the block.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos) || !hasChunkAt(pos)) return false;
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        long key = BlockPos.asLong(x, y, z);
        BlockState old = store.setBlockState(x, y, z, state);
        if (old == state) return false;
        BlockEntity be = store.getBlockEntity(key);
        if (be != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            store.setBlockEntity(key, null);
            be = null;
        }
        if (state.hasBlockEntity()) {
            if (be == null && state.getBlock() instanceof EntityBlock eb) {
                BlockEntity created = eb.newBlockEntity(pos.immutable(), state);
                if (created != null) {
                    created.setLevel(this);
                    store.setBlockEntity(key, created);
                }
            } else if (be != null) {
                be.setBlockState(state);
            }
        }
        // Only UPDATE_KNOWN_SHAPE is read here; unlike the game, no neighbour-changed calls or
        // light updates follow, and each neighbour is reshaped with UPDATE_KNOWN_SHAPE set, so the
        // reshaping stops one block out instead of spreading further.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
            for (Direction d : Direction.values()) {
                n.setWithOffset(pos, d);
                if (isOutsideBuildHeight(n)) continue;
                BlockState ns = getBlockState(n);
                if (ns.isAir()) continue;
                BlockState updated = Block.updateFromNeighbourShapes(ns, this, n);
                if (updated != ns) setBlock(n.immutable(), updated, (flags & ~1) | Block.UPDATE_KNOWN_SHAPE);
            }
        }
        return true;
    }

    /** In this single-JVM stand-in both sides read the same storage, so there is nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = store.getBlockEntity(pos.asLong());
        return be != null && getBlockState(pos).hasBlockEntity() ? be : null;
    }


    // ---- biomes ----
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        // Chunk coordinates are the quart coordinates shifted by two; a chunk never created
        // through getChunk gives the store's default biome, where the game would ask the generator
        // for one.
        LevelChunk c = store.chunk(qx >> 2, qz >> 2, false, null);
        return c == null ? store.defaultBiome() : c.getNoiseBiome(qx, qy, qz);
    }
    public Holder<Biome> getBiome(BlockPos pos) { return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }

    // ---- light (no propagation: sky from the column top, block light from emitters within 15 blocks) ----
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            if (!dimensionType().hasSkyLight()) return 0;
            // Sky light is all or nothing, 15 or 0, with none of the game's sideways spread under
            // overhangs.
            return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) ? 15 : 0;
        }
        // Block light is the highest emission minus Manhattan distance, with nothing blocking it:
        // a torch (14) one block east and two up gives 14 - 3 = 11 even through stone, which the
        // game's light engine would stop.
        int best = 0;
        for (int dx = -14; dx <= 14; dx++) {
            for (int dy = -14 + Math.abs(dx); dy <= 14 - Math.abs(dx); dy++) {
                int rest = 14 - Math.abs(dx) - Math.abs(dy);
                for (int dz = -rest; dz <= rest; dz++) {
                    int y = pos.getY() + dy;
                    if (isOutsideBuildHeight(y)) continue;
                    int e = store.getBlockState(pos.getX() + dx, y, pos.getZ() + dz).getLightEmission()
                            - Math.abs(dx) - Math.abs(dy) - Math.abs(dz);
                    if (e > best) best = e;
                }
            }
        }
        return best;
    }

    // ---- raycast ----
    /** Voxel walk from the context's start to its end; blocks count as full cubes. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * tdz;
        double t = 0;
        Direction face = null;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        while (t <= 1) {
            p.set(x, y, z);
            if (!isOutsideBuildHeight(y)) {
                BlockState s = getBlockState(p);
                if (ctx.block().hits(s) || ctx.fluid().hits(s.getFluidState())) {
                    if (face == null) {
                        Direction back = Direction.getApproximateNearest(-dx, -dy, -dz);
                        return new BlockHitResult(from, back, p.immutable(), true);
                    }
                    return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face, p.immutable(), false);
                }
            }
            if (tx <= ty && tx <= tz) {
                t = tx; tx += tdx; x += sx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty; ty += tdy; y += sy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz; tz += tdz; z += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, Direction.getApproximateNearest(dx, dy, dz), BlockPos.containing(to.x, to.y, to.z));
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) { return store.addEntity(entity); }
    public Entity getEntity(UUID id) { return store.entity(id); }
    public Entity getEntity(int id) { return store.entity(id); }
    /**
     * Same as getEntity(int): there is no lookup of multipart pieces such as the ender dragon's,
     * unlike the game.
     */
    public Entity getEntityOrPart(int id) { return store.entity(id); }

    /** Stand-in: forgets an entity (Entity.discard/remove land here). */
    public void removeEntity(Entity entity) { store.removeEntity(entity); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : store.entities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : store.entities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    // ---- time, weather ----
    public long getGameTime() { return store.gameTime; }
    public boolean isRaining() { return store.raining; }
    public boolean isThundering() { return store.raining && store.thundering; }
}
