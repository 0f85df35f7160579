// Stand-in (no Minecraft counterpart): the world data one dimension holds. In single-player the ServerLevel and
// the ClientLevel share one LevelStore, so both sides see exactly the same blocks, biomes, entities, weather and
// time. Blocks live in a map keyed by BlockPos.asLong; positions absent from the map fall back to the flat floor
// (one state per y, air where none).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class LevelStore {
    public final int minY;
    public final int height;
    private final BlockState[] floor;
    private final Holder<Biome> defaultBiome;
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    /** Highest y + 1 of a stored non-air block per column (ChunkPos.pack(x, z)); a hint for height scans. */
    private final Long2IntOpenHashMap columnTop = new Long2IntOpenHashMap();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Int2ObjectOpenHashMap<Entity> entitiesById = new Int2ObjectOpenHashMap<>();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private int nextMapId;
    private final int floorTop;

    // Weather and time, written by the server tick, read by both sides.
    public volatile boolean raining;
    public volatile boolean thundering;
    public int clearWeatherTime;
    public int rainTime;
    public int thunderTime;
    public volatile long gameTime;
    public final ServerClockManager clocks = new ServerClockManager();

    /**
     * @param minY lowest block y (e.g. -64)
     * @param height number of block layers (e.g. 384, so the highest y is minY + height - 1)
     * @param floor states of the flat floor from minY upwards (may be empty for a void world)
     */
    public LevelStore(int minY, int height, List<BlockState> floor, Holder<Biome> defaultBiome) {
        this.minY = minY;
        this.height = height;
        this.floor = floor.toArray(new BlockState[0]);
        this.defaultBiome = defaultBiome;
        int top = minY;
        for (int i = 0; i < this.floor.length; i++) if (this.floor[i] != null && !this.floor[i].isAir()) top = minY + i + 1;
        this.floorTop = top;
    }

    /** A superflat overworld store: bedrock at -64, two dirt layers, grass at -61, plains everywhere. */
    public static LevelStore flat() {
        return new LevelStore(-64, 384, List.of(Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()), Biomes.holder(Biomes.PLAINS));
    }

    public int maxY() { return minY + height - 1; }
    public Holder<Biome> defaultBiome() { return defaultBiome; }

    public synchronized BlockState getBlockState(int x, int y, int z) {
        BlockState s = blocks.get(BlockPos.asLong(x, y, z));
        return s != null ? s : floorState(y);
    }

    private BlockState floorState(int y) {
        int i = y - minY;
        return i >= 0 && i < floor.length && floor[i] != null ? floor[i] : Blocks.AIR.defaultBlockState();
    }

    /** Stores a state and returns the previous one. */
    public synchronized BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        long key = BlockPos.asLong(x, y, z);
        // A state equal to the floor's (air above it) is not stored: the fallback answers it.
        if (state == floorState(y)) blocks.remove(key); else blocks.put(key, state);
        long col = ChunkPos.pack(x, z);
        if (!state.isAir() && y + 1 > columnTop.getOrDefault(col, Integer.MIN_VALUE)) columnTop.put(col, y + 1);
        return old;
    }

    /** Highest y + 1 worth scanning down from in a column (floor or highest stored block). */
    public synchronized int scanTop(int x, int z) {
        return Math.min(minY + height, Math.max(floorTop, columnTop.getOrDefault(ChunkPos.pack(x, z), Integer.MIN_VALUE)));
    }

    public synchronized BlockEntity getBlockEntity(long pos) { return blockEntities.get(pos); }
    public synchronized void setBlockEntity(long pos, BlockEntity be) {
        if (be == null) blockEntities.remove(pos); else blockEntities.put(pos, be);
    }

    public synchronized LevelChunk chunk(int cx, int cz, boolean create, java.util.function.Supplier<LevelChunk> factory) {
        long key = ChunkPos.pack(cx, cz);
        LevelChunk c = chunks.get(key);
        if (c == null && create) chunks.put(key, c = factory.get());
        return c;
    }

    public synchronized boolean addEntity(Entity e) {
        Entity present = entities.get(e.getUUID());
        if (present != null && !present.isRemoved()) return false;
        if (present != null) removeEntity(present);
        entities.put(e.getUUID(), e);
        entitiesById.put(e.getId(), e);
        return true;
    }

    public synchronized void removeEntity(Entity e) {
        if (entities.get(e.getUUID()) == e) entities.remove(e.getUUID());
        if (entitiesById.get(e.getId()) == e) entitiesById.remove(e.getId());
    }

    public synchronized Entity entity(UUID id) {
        Entity e = entities.get(id);
        if (e != null && e.isRemoved()) { removeEntity(e); return null; }
        return e;
    }

    public synchronized Entity entity(int id) {
        Entity e = entitiesById.get(id);
        if (e != null && e.isRemoved()) { removeEntity(e); return null; }
        return e;
    }

    /** A snapshot of the live entities (removed ones are dropped on the way). */
    public synchronized List<Entity> entities() {
        List<Entity> out = new ArrayList<>(entities.size());
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) {
            Entity e = it.next();
            if (e.isRemoved()) { it.remove(); entitiesById.remove(e.getId()); } else out.add(e);
        }
        return out;
    }

    public synchronized MapId freeMapId() { return new MapId(nextMapId++); }
    public synchronized MapItemSavedData map(MapId id) { return maps.get(id); }
    public synchronized void setMap(MapId id, MapItemSavedData data) {
        maps.put(id, data);
        nextMapId = Math.max(nextMapId, id.id() + 1);
    }
}
