// Stand-in (no counterpart in this repository) for the BlockEdit plugin on a multiplayer server, with the server it runs
// in: a flat overworld and the joined player (the stand-in server classes), plus the plugin's side of the blockedit:*
// channels. It receives the client's payloads through the networking stand-in, decodes them with the mod's protocol
// classes and answers as the plugin does: ENABLE, one HISTORY per operation over a plain undo/redo history, world state,
// markers, toolbox, WorldEdit selection, and the shared views/annotations/blueprints kept in memory. What it changes in
// its level is sent to the client's level (as block, entity, time and weather packets would). No Fabric server events
// fire here (a plugin server runs no Fabric). Settings (system properties, set by the launcher's options):
// blockedit.server.refuse=<reason> (answer ENABLE(false, reason)), blockedit.server.guest=true (no canConfigure/canWorld).
package net.minecraft.client.main;

import com.mojang.math.Transformation;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.entity.Player;
import com.sk89q.worldedit.extension.platform.permission.ActorSelectorLimits;
import com.sk89q.worldedit.fabric.FabricAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.RegionSelector;

import fr.jalronor.blockedit.protocol.Messages;
import fr.jalronor.blockedit.protocol.Protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Brightness;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelStore;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The stand-in server class (an IntegratedServer only for its flat overworld; it is not the client's single-player server). */
public final class PluginServer extends IntegratedServer {
    private final String refusal = System.getProperty("blockedit.server.refuse");
    private final boolean admin = !Boolean.getBoolean("blockedit.server.guest");
    private final boolean worldedit;
    /** The client's level, where what changes here is sent. */
    private Level client;
    private int maxBlocks = 1_000_000, historySize = 100;
    private final Deque<Op> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    private final Map<Integer, List<Messages.SetBuffer>> buffers = new HashMap<>();
    private final Map<Integer, List<Messages.SetBiome>> biomeOps = new HashMap<>();
    private final Map<Integer, List<Messages.MapArt>> mapArts = new HashMap<>();
    private final Set<String> worldState = new TreeSet<>();
    private Set<String> capabilities = Set.of();
    private int reach;
    private final SimpleContainer toolbox = new SimpleContainer(54);
    /** Shared items by kind, then id; uploads being received by transfer id. */
    private final Map<String, Map<String, Shared>> shared = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> uploads = new HashMap<>();
    private int nextShared;
    private Messages.SelectionCorners selection = new Messages.SelectionCorners(null, null);
    /** The WorldEdit edits already in the history. */
    private final Set<EditSession> worldEdits = new java.util.HashSet<>();

    private record Shared(String name, String author, String info, byte[] data, long date) {
    }

    /** One operation of the history: before/after of each block, biome cell and entity (null = absent). */
    private static final class Op {
        final int group, flags;
        final Map<Long, BlockState[]> blocks = new LinkedHashMap<>();
        final Map<Long, Object[]> biomes = new LinkedHashMap<>();
        final Map<UUID, CompoundTag[]> entities = new LinkedHashMap<>();
        /** A WorldEdit edit made on this server, undone and redone by WorldEdit's own EditSession. */
        EditSession worldedit;

        Op(int group, int flags) {
            this.group = group;
            this.flags = flags;
        }

        int size() {
            return blocks.size() + biomes.size() + entities.size() + (worldedit == null ? 0 : worldedit.size());
        }
    }

    public PluginServer(Path worldDirectory, boolean worldedit) {
        super(worldDirectory, LevelStore.flat());
        this.worldedit = worldedit;
    }

    /** Its overworld sends each block it changes to the client level. */
    @Override
    protected void addLevel(ServerLevel level) {
        super.addLevel(new ServerLevel(this, level.store(), level.dimension(), level.dimensionType()) {
            @Override
            public boolean setBlock(BlockPos pos, BlockState state, int flags) {
                if (!super.setBlock(pos, state, flags)) return false;
                BlockState now = getBlockState(pos);
                toClient(c -> c.setBlock(pos.immutable(), now, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE));
                return true;
            }
        });
    }

    /** The client's level, and the channels this server receives (blockedit:*). */
    public Set<Identifier> connect(Level clientLevel) {
        client = clientLevel;
        return Arrays.stream(Protocol.SERVERBOUND).map(PluginServer::id).collect(Collectors.toSet());
    }

    private static Identifier id(String name) { return Identifier.fromNamespaceAndPath(Protocol.NAMESPACE, name); }

    private void toClient(java.util.function.Consumer<Level> change) {
        Level c = client;
        if (c != null) Minecraft.getInstance().execute(() -> change.accept(c));
    }

    /** A payload from the client (any thread), handled on the server thread. */
    public void receive(Identifier channel, byte[] body) {
        execute(() -> {
            ServerPlayer player = overworld().players().stream().findFirst().orElse(null);
            if (player == null || !channel.getNamespace().equals(Protocol.NAMESPACE)) return;
            try {
                handle(player, channel.getPath(), body);
            } catch (Exception e) {
                log(channel + " refused: " + e);
            }
        });
    }

    private void send(String name, byte[] body) { ClientPlayNetworking.receive(id(name), body); }

    private void enable() {
        send(Protocol.ENABLE, new Messages.Enable(true, "", maxBlocks, historySize, admin, admin).encode());
    }

    /**
     * One game tick: tasks, the level, the players; then time and weather to the client, the WorldEdit selection and
     * WorldEdit's new edit.
     */
    @Override
    public void tickServer() {
        // Only the overworld ticks here, unlike Minecraft's own server, which ticks every level it
        // holds and autosaves at intervals; no autosave runs in this tick.
        runAllTasks();
        ServerLevel level = overworld();
        level.tick();
        getPlayerList().tick();
        LevelStore from = level.store();
        long time = level.dimensionType().defaultClock().map(c -> from.clocks.getInstance(c).totalTicks()).orElse(0L);
        boolean raining = from.raining, thundering = from.thundering;
        toClient(c -> {
            c.dimensionType().defaultClock().ifPresent(clock -> c.store().clocks.setTotalTicks(clock, time));
            c.store().raining = raining;
            c.store().thundering = thundering;
        });
        ServerPlayer player = level.players().stream().findFirst().orElse(null);
        if (worldedit && player != null) {
            Messages.SelectionCorners now = weSelection(player);
            if (!Arrays.equals(now.pos1(), selection.pos1()) || !Arrays.equals(now.pos2(), selection.pos2())) {
                selection = now;
                send(Protocol.SELECTION_SYNC, now.encode());
            }
            // A WorldEdit edit made here joins the history: HISTORY("worldedit"), redo cleared.
            EditSession edit = lastWorldEdit(player);
            if (edit != null && worldEdits.add(edit)) {
                Op op = new Op(0, 0);
                op.worldedit = edit;
                finish(op, 0, "worldedit");
            }
        }
    }

    @Override
    public void stopServer() {
        // Unlike Minecraft's own server, which saves players and levels and closes its levels when
        // it stops, this override only runs the queued tasks and removes the players; it saves
        // nothing itself.
        runAllTasks();
        getPlayerList().removeAll();
    }

    private void handle(ServerPlayer player, String name, byte[] d) throws Exception {
        ServerLevel level = player.level();
        switch (name) {
            case Protocol.HELLO -> {
                Messages.Hello hello = Messages.Hello.decode(d);
                log("hello from BlockEdit " + hello.modVersion() + " (protocol " + hello.protocolVersion() + ")");
                String reason = refusal != null ? refusal
                        : hello.protocolVersion() != Protocol.VERSION ? "protocole " + Protocol.VERSION + " attendu" : null;
                if (reason != null) send(Protocol.ENABLE, new Messages.Enable(false, reason, 0, 0, false, false).encode());
                else enable();
            }
            case Protocol.SET_BUFFER -> {
                Messages.SetBuffer m = Messages.SetBuffer.decode(d);
                List<Messages.SetBuffer> parts = buffers.computeIfAbsent(m.operationId(), k -> new ArrayList<>());
                parts.add(m);
                if (!m.last()) return;
                buffers.remove(m.operationId());
                int total = 0;
                for (Messages.SetBuffer p : parts) for (Messages.Section s : p.sections()) total += s.local().length;
                Op op = begin(m.group(), m.updates() ? Block.UPDATE_ALL : Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                int before = op.size();
                if (total > maxBlocks) player.sendSystemMessage(Component.literal("Trop de blocs (" + total + " > " + maxBlocks + ")"));
                else for (Messages.SetBuffer p : parts) {
                    BlockState[] states = new BlockState[p.palette().size()];
                    for (int i = 0; i < states.length; i++) states[i] = state(p.palette().get(i));
                    for (Messages.Section s : p.sections()) {
                        for (int i = 0; i < s.local().length; i++) {
                            int l = s.local()[i];
                            BlockPos pos = new BlockPos(s.sx() * 16 + (l & 15), s.sy() * 16 + (l >> 8), s.sz() * 16 + (l >> 4 & 15));
                            BlockState state = states[s.paletteIndex()[i]], old = level.getBlockState(pos);
                            if (state == null || old == state || !level.setBlock(pos, state, op.flags)) continue;
                            op.blocks.computeIfAbsent(pos.asLong(), k -> new BlockState[] {old, null})[1] = state;
                        }
                    }
                }
                finish(op, before, "set");
            }
            case Protocol.UNDO, Protocol.REDO -> {
                boolean back = name.equals(Protocol.UNDO);
                Deque<Op> from = back ? undo : redo, to = back ? redo : undo;
                int count = Messages.Count.decode(d).count(), moved = 0, changed = 0;
                for (; moved < count && !from.isEmpty(); moved++) {
                    Op op = from.pollLast();
                    revert(level, op, back);
                    changed += op.size();
                    to.addLast(op);
                }
                history(changed, name, moved);
            }
            case Protocol.SET_BIOME -> {
                Messages.SetBiome m = Messages.SetBiome.decode(d);
                List<Messages.SetBiome> parts = biomeOps.computeIfAbsent(m.operationId(), k -> new ArrayList<>());
                parts.add(m);
                if (!m.last()) return;
                biomeOps.remove(m.operationId());
                Holder<Biome> biome = level.registryAccess().lookupOrThrow(Registries.BIOME)
                        .get(ResourceKey.create(Registries.BIOME, Identifier.parse(m.biome()))).orElse(null);
                Op op = new Op(0, 0);
                Map<Long, Holder<Biome>> target = new HashMap<>();
                for (Messages.SetBiome p : parts) {
                    for (int i = 0; biome != null && i < p.cells().length; i += 3)
                        target.put(BlockPos.asLong(p.cells()[i], p.cells()[i + 1], p.cells()[i + 2]), biome);
                }
                biomes(level, target).forEach((cell, old) -> op.biomes.put(cell, new Object[] {old, biome}));
                finish(op, 0, "biome");
            }
            case Protocol.BLOCK_ENTITY -> {
                Messages.BlockEntity m = Messages.BlockEntity.decode(d);
                BlockEntity be = level.getBlockEntity(new BlockPos(m.x(), m.y(), m.z()));
                if (be == null || (be.getType().onlyOpCanSetNbt() && !admin)) return;
                CompoundTag tag = TagParser.parseCompoundFully(m.snbt());
                TypedEntityData.of(be.getType(), tag).loadInto(be, level.registryAccess());
                log("block entity " + be.getBlockPos().toShortString() + " " + m.snbt());
                toClient(c -> {
                    BlockEntity mirror = c.getBlockEntity(be.getBlockPos());
                    if (mirror != null) TypedEntityData.of(be.getType(), tag).loadInto(mirror, c.registryAccess());
                });
            }
            case Protocol.SPAWN_DISPLAY -> {
                Messages.SpawnDisplay m = Messages.SpawnDisplay.decode(d);
                EntityType<?> type = switch (m.data().kind()) {
                    case 0 -> EntityTypes.BLOCK_DISPLAY;
                    case 1 -> EntityTypes.ITEM_DISPLAY;
                    case 2 -> EntityTypes.TEXT_DISPLAY;
                    default -> EntityTypes.MARKER;
                };
                Entity entity = type.create(level, EntitySpawnReason.COMMAND);
                apply(entity, m.data());
                boolean created = level.addFreshEntity(entity);
                log("spawned " + EntityType.getKey(type) + " at " + entity.blockPosition().toShortString());
                Op op = new Op(0, 0);
                if (created) entityChange(op, entity.getUUID(), null);
                send(Protocol.ENTITY_CREATED, new Messages.EntityCreated(m.requestId(), created, entity.getUUID()).encode());
                finish(op, 0, "entity");
            }
            case Protocol.UPDATE_DISPLAY -> {
                Messages.UpdateDisplay m = Messages.UpdateDisplay.decode(d);
                Entity entity = level.getEntity(m.id());
                Op last = undo.peekLast();
                boolean merge = m.group() != 0 && last != null && last.group == m.group() && redo.isEmpty()
                        && last.entities.containsKey(m.id());
                Op op = merge ? last : new Op(m.group(), 0);
                if (entity instanceof Display || entity instanceof Marker) {
                    CompoundTag before = entity.saveToTag();
                    apply(entity, m.data());
                    entityChange(op, m.id(), before);
                }
                finish(op, merge ? op.size() : 0, "entity");
            }
            case Protocol.REMOVE_ENTITY -> {
                UUID id = Messages.RemoveEntity.decode(d).id();
                Entity entity = level.getEntity(id);
                Op op = new Op(0, 0);
                if (entity != null && !(entity instanceof net.minecraft.world.entity.player.Player)) {
                    CompoundTag before = entity.saveToTag();
                    entity.discard();
                    log("removed " + EntityType.getKey(entity.getType()));
                    entityChange(op, id, before);
                }
                finish(op, 0, "entity");
            }
            case Protocol.SCAN_MARKERS -> {
                Messages.ScanMarkers m = Messages.ScanMarkers.decode(d);
                Vec3 center = new Vec3(m.x(), m.y(), m.z());
                List<Messages.MarkerEntry> found = new ArrayList<>();
                for (Marker e : level.getEntitiesOfClass(Marker.class, new AABB(center, center).inflate(m.radius()))) {
                    found.add(new Messages.MarkerEntry(e.getUUID(), e.getX(), e.getY(), e.getZ(),
                            e.getCustomName() == null ? "" : e.getCustomName().getString(), e.saveToTag().toString()));
                }
                send(Protocol.MARKERS, new Messages.Markers(m.requestId(), found).encode());
                log("markers " + found.size());
            }
            case Protocol.MAP_ART -> {
                Messages.MapArt m = Messages.MapArt.decode(d);
                List<Messages.MapArt> tiles = mapArts.computeIfAbsent(m.group(), k -> new ArrayList<>());
                tiles.add(m);
                if (tiles.size() < m.total()) return;
                mapArts.remove(m.group());
                Op op = new Op(0, 0);
                for (Messages.MapArt t : tiles) {
                    MapId id = level.getFreeMapId();
                    MapItemSavedData data = MapItemSavedData.createFresh(t.x(), t.z(), (byte) 0, false, false, level.dimension()).locked();
                    System.arraycopy(t.colors(), 0, data.colors, 0, data.colors.length);
                    level.setMapData(id, data);
                    ItemStack map = new ItemStack(Items.FILLED_MAP);
                    map.set(DataComponents.MAP_ID, id);
                    ItemFrame frame = new ItemFrame(level, new BlockPos(t.x(), t.y(), t.z()), Direction.from3DDataValue(t.facing()));
                    frame.setInvisible(true);
                    frame.setItem(map, false);
                    frame.setRotation(t.rotation());
                    CompoundTag tag = frame.saveToTag();
                    tag.putBoolean("Fixed", true);
                    frame.loadFromTag(tag);
                    if (level.addFreshEntity(frame)) entityChange(op, frame.getUUID(), null);
                }
                log("map art: " + op.entities.size() + " framed map(s)");
                finish(op, 0, "entity");
            }
            case Protocol.SET_CONFIG -> {
                Messages.SetConfig m = Messages.SetConfig.decode(d);
                if (!admin) return;
                maxBlocks = Math.clamp(m.maxBlocksPerOperation(), 1, Protocol.MAX_BLOCKS_LIMIT);
                historySize = Math.clamp(m.historySize(), 1, Protocol.HISTORY_LIMIT);
                while (undo.size() > historySize) undo.pollFirst();
                log("config max " + maxBlocks + ", history " + historySize);
                enable();
            }
            case Protocol.CAPABILITIES -> {
                Messages.Capabilities m = Messages.Capabilities.decode(d);
                capabilities = Set.copyOf(m.active());
                reach = m.reach();
                log("capabilities " + new TreeSet<>(capabilities) + ", reach " + reach);
            }
            case Protocol.WORLD_RULE -> {
                Messages.WorldRule m = Messages.WorldRule.decode(d);
                boolean own = Set.of("INVULNERABLE", "NO_HUNGER", "NO_TRAMPLE").contains(m.rule());
                if (!admin && !own) return;
                GameRules rules = getGameRules();
                switch (m.rule()) {
                    case "FREEZE_TIME" -> rules.set(GameRules.ADVANCE_TIME, !m.active(), this);
                    case "FREEZE_WEATHER" -> rules.set(GameRules.ADVANCE_WEATHER, !m.active(), this);
                    case "NO_BLOCK_DROPS" -> rules.set(GameRules.BLOCK_DROPS, !m.active(), this);
                    case "NO_FIRE_SPREAD" -> rules.set(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, m.active() ? 0 : 128, this);
                    case "NO_RANDOM_TICKS" -> rules.set(GameRules.RANDOM_TICK_SPEED, m.active() ? 0 : 3, this);
                    default -> {
                    }
                }
                if (m.active()) worldState.add(m.rule());
                else worldState.remove(m.rule());
                send(Protocol.WORLD_STATE, new Messages.WorldState(List.copyOf(worldState)).encode());
                log("world state " + worldState);
            }
            case Protocol.SET_TIME -> {
                int dayTicks = Integer.parseInt(Messages.Value.decode(d).value());
                if (admin) log("time " + dayTicks);
                if (admin) level.dimensionType().defaultClock().ifPresent(clock -> {
                    long total = clockManager().getInstance(clock).totalTicks();
                    clockManager().setTotalTicks(clock, Math.floorDiv(total, 24_000L) * 24_000L + Math.floorMod(dayTicks, 24_000));
                });
            }
            case Protocol.SET_WEATHER -> {
                String weather = Messages.Value.decode(d).value();
                if (!admin) return;
                var random = level.getRandom();
                log("weather " + weather);
                switch (weather) {
                    case "CLEAR" -> setWeatherParameters(ServerLevel.RAIN_DELAY.sample(random), 0, false, false);
                    case "RAIN" -> setWeatherParameters(0, ServerLevel.RAIN_DURATION.sample(random), true, false);
                    case "THUNDER" -> setWeatherParameters(0, ServerLevel.THUNDER_DURATION.sample(random), true, true);
                    default -> {
                    }
                }
            }
            case Protocol.GAMEMODE -> {
                player.setGameMode(GameType.byName(Messages.Value.decode(d).value()));
                log("game mode " + player.gameMode().getName());
            }
            case Protocol.TELEPORT -> {
                Messages.Teleport m = Messages.Teleport.decode(d);
                ServerLevel to = getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(m.dimension())));
                if (to == null) player.sendSystemMessage(Component.literal("Dimension inconnue : " + m.dimension()));
                else player.teleportTo(to, m.x(), m.y(), m.z(), Set.of(), m.yaw(), m.pitch(), true);
                log("teleport " + m.dimension() + " " + player.blockPosition().toShortString());
            }
            case Protocol.TOOLBOX -> {
                Messages.Toolbox m = Messages.Toolbox.decode(d);
                for (int i = 0; i < m.items().size() && m.start() + i < 54; i++) {
                    toolbox.setItem(m.start() + i, item(level, m.items().get(i)));
                }
                if (m.open() && player.isCreative()) {
                    log("toolbox opened");
                    player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new ChestMenu(id, inventory, toolbox, 6) {
                        @Override
                        public void removed(net.minecraft.world.entity.player.Player who) {
                            super.removed(who);
                            if (!(who instanceof ServerPlayer)) return;
                            List<byte[]> items = new ArrayList<>();
                            for (int i = 0; i < 54; i++) items.add(bytes(level, toolbox.getItem(i)));
                            send(Protocol.TOOLBOX_CONTENT, new Messages.Toolbox(0, true, items).encode());
                            log("toolbox closed");
                        }
                    }, Component.literal("Boîte à outils")));
                }
            }
            case Protocol.SELECTION -> {
                Messages.SelectionCorners m = Messages.SelectionCorners.decode(d);
                if (!worldedit) return;
                Player actor = FabricAdapter.get().fromNativePlayer(player);
                RegionSelector selector = WorldEdit.getInstance().getSessionManager().get(actor).getRegionSelector(actor.getWorld());
                selector.clear();
                ActorSelectorLimits limits = ActorSelectorLimits.forActor(actor);
                if (m.pos1() != null) selector.selectPrimary(BlockVector3.at(m.pos1()[0], m.pos1()[1], m.pos1()[2]), limits);
                if (m.pos2() != null) selector.selectSecondary(BlockVector3.at(m.pos2()[0], m.pos2()[1], m.pos2()[2]), limits);
                selection = weSelection(player);
                log("WorldEdit selection " + Arrays.toString(selection.pos1()) + " " + Arrays.toString(selection.pos2()));
            }
            case Protocol.SHARE_UPLOAD -> {
                Messages.ShareUpload m = Messages.ShareUpload.decode(d);
                ByteArrayOutputStream data = uploads.computeIfAbsent(m.transferId(), k -> new ByteArrayOutputStream());
                data.writeBytes(m.chunk());
                if (data.size() > Protocol.SHARE_MAX_BYTES) uploads.remove(m.transferId());
                if (!m.last() || uploads.remove(m.transferId()) == null) return;
                shared.computeIfAbsent(m.kind(), k -> new LinkedHashMap<>()).put(String.valueOf(++nextShared),
                        new Shared(m.name(), player.getScoreboardName(), m.info(), data.toByteArray(), System.currentTimeMillis()));
                log("shared " + m.kind() + " #" + nextShared + " \"" + m.name() + "\" (" + data.size() + " bytes)");
                sharedList(m.kind());
            }
            case Protocol.SHARE_LIST -> sharedList(Messages.ShareRef.decode(d).kind());
            case Protocol.SHARE_DOWNLOAD -> {
                Messages.ShareRef m = Messages.ShareRef.decode(d);
                Shared s = shared.getOrDefault(m.kind(), Map.of()).get(m.id());
                if (s == null) return;
                log("sending " + m.kind() + " #" + m.id());
                int step = Protocol.MAX_CLIENTBOUND_CHUNK;
                for (int off = 0; off == 0 || off < s.data().length; off += step) {
                    byte[] part = Arrays.copyOfRange(s.data(), off, Math.min(s.data().length, off + step));
                    send(Protocol.SHARED_DATA, new Messages.SharedData(m.kind(), m.id(), off + step >= s.data().length, part).encode());
                }
            }
            case Protocol.SHARE_DELETE -> {
                Messages.ShareRef m = Messages.ShareRef.decode(d);
                if (shared.getOrDefault(m.kind(), new HashMap<>()).remove(m.id()) == null) return;
                log("deleted " + m.kind() + " #" + m.id());
                sharedList(m.kind());
            }
            default -> {
            }
        }
    }

    private static void log(String line) { System.out.println("[plugin] " + line); }

    private void sharedList(String kind) {
        List<Messages.SharedEntry> entries = new ArrayList<>();
        shared.getOrDefault(kind, Map.of()).forEach((id, s) ->
                entries.add(new Messages.SharedEntry(id, s.name(), s.author(), s.info(), s.data().length, s.date())));
        send(Protocol.SHARED_LIST, new Messages.SharedList(kind, true, entries).encode());
    }

    /** The last operation when this one continues it (same non-zero group, nothing undone since), else a new one. */
    private Op begin(int group, int flags) {
        Op last = undo.peekLast();
        return group != 0 && last != null && last.group == group && redo.isEmpty() ? last : new Op(group, flags);
    }

    /** Records the operation (unless merged or empty) and answers its HISTORY; sizeBefore > 0 or a merged op = "merge". */
    private void finish(Op op, int sizeBefore, String action) {
        boolean merged = op == undo.peekLast();
        if (!merged && op.size() > 0) {
            undo.addLast(op);
            while (undo.size() > historySize) undo.pollFirst();
            redo.clear();
        }
        history(op.size() - sizeBefore, merged ? "merge" : action, 1);
    }

    private void history(int changed, String action, int operations) {
        send(Protocol.HISTORY, new Messages.History(undo.size(), redo.size(), changed, action, operations).encode());
    }

    private void revert(ServerLevel level, Op op, boolean back) {
        int i = back ? 0 : 1;
        List<Map.Entry<Long, BlockState[]>> blocks = new ArrayList<>(op.blocks.entrySet());
        if (back) java.util.Collections.reverse(blocks);
        for (Map.Entry<Long, BlockState[]> e : blocks) level.setBlock(BlockPos.of(e.getKey()), e.getValue()[i], op.flags);
        Map<Long, Holder<Biome>> cells = new HashMap<>();
        op.biomes.forEach((cell, s) -> cells.put(cell, (Holder<Biome>) s[i]));
        biomes(level, cells);
        op.entities.forEach((id, s) -> restore(level, id, s[i]));
        if (op.worldedit != null && back) op.worldedit.undo();
        else if (op.worldedit != null) op.worldedit.redo();
    }

    /** Notes an entity's change in the operation (its first "before" kept) and sends the entity to the client. */
    private void entityChange(Op op, UUID id, CompoundTag before) {
        Entity now = overworld().getEntity(id);
        CompoundTag after = now == null ? null : now.saveToTag();
        CompoundTag[] change = op.entities.computeIfAbsent(id, k -> new CompoundTag[] {before, null});
        change[1] = after;
        mirror(id, after);
    }

    private void restore(ServerLevel level, UUID id, CompoundTag data) {
        Entity current = level.getEntity(id);
        if (current != null) current.discard();
        if (data != null) {
            Entity e = load(data, level);
            if (e != null) level.addFreshEntity(e);
        }
        mirror(id, data);
    }

    /** The entity as the client gets it: its copy replaced, or removed. */
    private void mirror(UUID id, CompoundTag data) {
        toClient(c -> {
            Entity old = c.getEntity(id);
            if (old != null) old.discard();
            Entity e = data == null ? null : load(data, c);
            if (e != null) c.addFreshEntity(e);
        });
    }

    private static Entity load(CompoundTag data, Level level) {
        return EntityType.loadEntityRecursive(data, level, new EntitySpawnRequest(EntitySpawnReason.LOAD, false),
                EntityProcessor.NOP);
    }

    /** Writes the biome cells (quart coordinates) here and on the client; returns the previous biome of each changed cell. */
    private Map<Long, Holder<Biome>> biomes(ServerLevel level, Map<Long, Holder<Biome>> cells) {
        Map<Long, Holder<Biome>> before = new HashMap<>();
        Set<Long> chunks = new TreeSet<>();
        for (long cell : cells.keySet()) chunks.add(ChunkPos.pack(BlockPos.getX(cell) >> 2, BlockPos.getZ(cell) >> 2));
        for (Level l : new Level[] {level, client}) {
            for (long key : chunks) {
                ChunkAccess chunk = l == null ? null : l.getChunk(ChunkPos.getX(key), ChunkPos.getZ(key), ChunkStatus.FULL, false);
                if (chunk == null) continue;
                chunk.fillBiomesFromNoise((qx, qy, qz) -> {
                    Holder<Biome> current = chunk.getNoiseBiome(qx, qy, qz), wanted = cells.get(BlockPos.asLong(qx, qy, qz));
                    if (wanted == null || wanted.equals(current)) return current;
                    if (l == level) before.put(BlockPos.asLong(qx, qy, qz), current);
                    return wanted;
                });
            }
        }
        return before;
    }

    /** Applies the wire form of a display (or a marker's name) to the entity. */
    private static void apply(Entity entity, Messages.DisplayData d) throws Exception {
        entity.setPos(d.x(), d.y(), d.z());
        if (!(entity instanceof Display e)) {
            entity.setCustomName(d.text().isBlank() ? null : Component.literal(d.text()));
            return;
        }
        float[] t = d.translation(), l = d.left(), s = d.scale(), r = d.right();
        e.setTransformation(new Transformation(new org.joml.Vector3f(t[0], t[1], t[2]), new org.joml.Quaternionf(l[0], l[1], l[2], l[3]),
                new org.joml.Vector3f(s[0], s[1], s[2]), new org.joml.Quaternionf(r[0], r[1], r[2], r[3])));
        e.setBillboardConstraints(Display.BillboardConstraints.valueOf(d.billboard()));
        e.setBrightnessOverride(d.brightness() < 0 ? null : new Brightness(d.brightness(), d.brightness()));
        switch (e) {
            case Display.BlockDisplay b -> b.setBlockState(state(d.block()));
            case Display.ItemDisplay i -> {
                i.setItemStack(item(entity.level(), d.item()));
                i.setItemTransform(ItemDisplayContext.byName(d.itemContext()));
            }
            case Display.TextDisplay x -> {
                x.setText(Component.literal(d.text().replace("\\n", "\n")).withColor(d.textColor()));
                x.setLineWidth(d.lineWidth());
                x.setBackgroundColor(d.background());
                x.setFlags((byte) d.textFlags());
            }
            default -> {
            }
        }
    }

    private static BlockState state(String s) {
        try {
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, s, false).blockState();
        } catch (Exception e) {
            return null;
        }
    }

    /** Item bytes: compressed NBT of ItemStack.CODEC with DataVersion; empty = empty slot. */
    private static ItemStack item(Level level, byte[] data) {
        if (data.length == 0) return ItemStack.EMPTY;
        try {
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.unlimitedHeap());
            return ItemStack.CODEC.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag)
                    .result().orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            return ItemStack.EMPTY;
        }
    }

    private static byte[] bytes(Level level, ItemStack stack) {
        if (stack.isEmpty()) return new byte[0];
        try {
            CompoundTag tag = (CompoundTag) ItemStack.CODEC
                    .encodeStart(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), stack).result().orElseThrow();
            tag.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, out);
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** The player's WorldEdit cuboid selection (absent corners null). */
    private static Messages.SelectionCorners weSelection(ServerPlayer player) {
        Player actor = FabricAdapter.get().fromNativePlayer(player);
        var session = WorldEdit.getInstance().getSessionManager().getIfPresent(actor);
        if (session == null || !actor.getWorld().equals(session.getSelectionWorld())) return new Messages.SelectionCorners(null, null);
        RegionSelector selector = session.getRegionSelector(actor.getWorld());
        try {
            if (!selector.isDefined()) return new Messages.SelectionCorners(ints(selector.getPrimaryPosition()), null);
            CuboidRegion region = (CuboidRegion) selector.getRegion();
            return new Messages.SelectionCorners(ints(region.getPos1()), ints(region.getPos2()));
        } catch (IncompleteRegionException e) {
            return new Messages.SelectionCorners(null, null);
        }
    }

    /** WorldEdit's last done edit for the player (its session's history below the pointer, read as BlockEdit does). */
    @SuppressWarnings("unchecked")
    private static EditSession lastWorldEdit(ServerPlayer player) {
        LocalSession session = WorldEdit.getInstance().getSessionManager()
                .getIfPresent(FabricAdapter.get().fromNativePlayer(player));
        try {
            java.lang.reflect.Field history = LocalSession.class.getDeclaredField("history");
            java.lang.reflect.Field pointer = LocalSession.class.getDeclaredField("historyPointer");
            history.setAccessible(true);
            pointer.setAccessible(true);
            int done = session == null ? 0 : pointer.getInt(session);
            return done == 0 ? null : ((List<EditSession>) history.get(session)).get(done - 1);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static int[] ints(BlockVector3 v) { return new int[] {v.x(), v.y(), v.z()}; }
}
