/*
 * Applies BlockEdit edits directly on the integrated server of a single-player world. Calls made
 * on the client thread capture their inputs, then hand the work to the server thread through
 * onServer, usually as a Job appended to a FIFO queue. At the end of each server tick, new
 * WorldEdit edits are pulled into history when the local player is online, and queued jobs then
 * run against a 25 ms deadline, so large buffers and reverts resume on later ticks where they
 * stopped. Each change becomes an Operation that keeps prior blocks, block entity contents, biomes
 * and entity snapshots. Undo and redo pass operations, or their inverses, between two deques
 * capped by historySize. publish mirrors both deques to the client.
 */
package fr.jalronor.blockedit.client.backend;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.client.Perf;
import fr.jalronor.blockedit.client.context.BuildStorage;
import fr.jalronor.blockedit.client.entity.MarkerInfo;
import fr.jalronor.blockedit.client.selection.WorldEditLink;
import fr.jalronor.blockedit.client.world.WorldRule;
import fr.jalronor.blockedit.protocol.BufferBuilder;
import fr.jalronor.blockedit.protocol.Messages;
import fr.jalronor.blockedit.world.WorldRules;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Backend « mode solo » : dans un monde solo, les opérations s'appliquent
 * directement sur le serveur intégré, par tranches bornées en temps à chaque
 * tick, avec un historique d'annulation propre au solo.
 */
final class SoloBackend implements Backend {

	/**
	 * Single shared instance. The constructor is private, so there is one history and one job
	 * queue per client.
	 */
	static final SoloBackend INSTANCE = new SoloBackend();

	/**
	 * Properties file in the loader's config directory. It is read by load during init and
	 * rewritten by save on each setConfig call.
	 */
	private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("blockedit-solo.properties");
	/**
	 * Block update flags used by operations created with updates false; see the Operation
	 * constructor.
	 */
	private static final int FLAGS_RAW = 306;

	/**
	 * Defaults used when the config file or one of its keys is missing. load and setConfig clamp
	 * the block limit to 1..100,000,000 and the history size to 1..1000.
	 */
	private int maxBlocks = 1_000_000;
	private int historySize = 100;
	/**
	 * Undo keeps the oldest operation first and the newest last. Redo receives the inverses
	 * produced by undoing, and its last element is the next one to redo. Both deques are read and
	 * changed from tasks that run on the server thread.
	 */
	private final Deque<Operation> undo = new ArrayDeque<>();
	private final Deque<Operation> redo = new ArrayDeque<>();
	/**
	 * The cache is never cleared. Invalid strings are not stored, because computeIfAbsent records
	 * nothing when its function returns null, so they are parsed and logged again each time.
	 */
	private final Map<String, BlockState> parsed = new HashMap<>();
	/**
	 * Only the head job runs until it reports completion, so a later job never starts while an
	 * earlier one is unfinished.
	 */
	private final Deque<Job> jobs = new ArrayDeque<>();
	/** Budget de travail par tick. */
	private static final long BUDGET_NANOS = 25_000_000L;
	/** Heure (ms) du dernier affichage de progression (évite de noyer l'écran). */
	private long lastProgress;
	/** UUID du joueur local, fixé à la connexion. */
	private volatile @Nullable UUID host;

	private SoloBackend() {
	}

	/**
	 * Loads the saved limits first, then registers the lifecycle hooks that drive the job queue,
	 * the WorldEdit link and the history.
	 */
	void init() {
		load();
		// Les tâches s'appliquent sur le thread du serveur intégré, à la fin de chaque tick.
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// host is written by the client JOIN and DISCONNECT hooks. It is read once into a
			// local here, so the null check and the lookup both see the same value.
			UUID id = host;
			ServerPlayer player = id == null ? null : server.getPlayerList().getPlayer(id);
			if (player != null)
				pollWorldEdit(player);
			// The deadline is absolute: now plus 25 ms. Jobs compare System.nanoTime against it
			// directly.
			runJobs(System.nanoTime() + BUDGET_NANOS);
		});
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			// The local profile id identifies the host's ServerPlayer on the integrated server in
			// the tick hook.
			host = handler.getLocalGameProfile().id();
		});
		// À l'arrêt du serveur, les tâches restantes sont appliquées jusqu'au bout.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> runJobs(Long.MAX_VALUE));
		// L'historique est vidé sur le thread du serveur, une fois celui-ci arrêté.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			undo.clear();
			redo.clear();
			publish();
		});
		// Quitter le monde oublie l'historique.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Clearing host stops the tick hook from polling WorldEdit once the world is left.
			host = null;
			if (WORLDEDIT)
				SoloWorldEdit.forget();
			// Empties the client-side history view. The server-side deques are cleared separately
			// by SERVER_STOPPED.
			HistoryLog.set(List.of(), List.of());
		});
	}

	@Override
	public boolean isEnabled() {
		return Minecraft.getInstance().hasSingleplayerServer();
	}

	@Override
	public int maxBlocks() {
		return maxBlocks;
	}

	@Override
	public int historySize() {
		return historySize;
	}

	@Override
	public boolean canConfigure() {
		return true;
	}

	@Override
	public void setConfig(int maxBlocks, int historySize) {
		// Example: setConfig(0, 5000) stores maxBlocks 1 and historySize 1000 before saving.
		this.maxBlocks = Math.clamp(maxBlocks, 1, 100_000_000);
		this.historySize = Math.clamp(historySize, 1, 1000);
		save();
		// The trim runs on the server thread, where the deques are used. It drops the oldest
		// entries from the front and leaves redo as it is.
		onServer(player -> {
			while (undo.size() > this.historySize)
				undo.pollFirst();
			publish();
		});
	}

	@Override
	public void setBlock(int x, int y, int z, String blockState) {
		// A single block travels the normal path: a one-entry buffer with updates false and group
		// 0, so it gets its own history entry and a chat report.
		var buffer = new BufferBuilder();
		buffer.set(x, y, z, blockState);
		sendBuffer(buffer, false);
	}

	@Override
	public void setBlockEntity(int x, int y, int z, String snbt) {
		if (!isEnabled())
			return;
		// The change goes through the job queue, so it runs after any edits already pending. It is
		// not recorded in the undo history.
		queue(player -> {
			ServerLevel level = player.level();
			BlockPos pos = new BlockPos(x, y, z);
			BlockEntity be = level.getBlockEntity(pos);
			// Nothing happens when no block entity is present, or when the type is restricted to
			// operators and the player lacks game master rights.
			if (be == null || (be.getType().onlyOpCanSetNbt() && !player.canUseGameMasterBlocks()))
				return;
			try {
				// An SNBT string that does not parse drops the whole change without any message.
				TypedEntityData.of(be.getType(), TagParser.parseCompoundFully(snbt))
						.loadInto(be, level.registryAccess());
			} catch (CommandSyntaxException ignored) {
				return;
			}
			// setChanged marks the block entity for saving, and sendBlockUpdated pushes the new
			// content to clients.
			be.setChanged();
			level.sendBlockUpdated(pos, be.getBlockState(), be.getBlockState(), Block.UPDATE_ALL);
		});
	}

	@Override
	public boolean sendBuffer(BufferBuilder buffer, boolean updates) {
		// Group 0 means this buffer is never merged into an earlier operation.
		return sendBuffer(buffer, updates, 0);
	}

	@Override
	public boolean sendBuffer(BufferBuilder buffer, boolean updates, int group) {
		if (!isEnabled())
			return false;
		// The limit applies to the whole buffer before flattening, so an oversized buffer is
		// refused entirely rather than truncated.
		if (buffer.size() > maxBlocks) {
			chat("§c[BlockEdit] Trop de blocs (" + buffer.size() + " > " + maxBlocks + ").");
			return false;
		}
		// The label and reopen handle are read on the calling thread before queuing, then carried
		// by the job.
		String label = HistoryLog.takeLabel();
		var reopen = HistoryLog.takeReopen();
		// Aplatissement du tampon côté client, mesuré à part de l'application.
		long t = Perf.start();
		// Flattening happens here, off the server thread, so the server job only walks the
		// resulting arrays.
		BufferBuilder.Flat flat = buffer.flatten();
		Perf.end("solo : préparation", t);
		// When there is no integrated server or no client player, onServer drops the task, yet
		// this method still returns true.
		onServer(player -> jobs.add(new ApplyBuffer(player, flat, updates, group, label, reopen)));
		return true;
	}

	/** Opération faite hors de BlockEdit (WorldEdit), annulée et refaite par son propre moteur. */
	interface External {
		/**
		 * The size counts toward history totals. undo and redo return whether WorldEdit's own
		 * engine carried out the step.
		 */
		int size();

		boolean undo(ServerPlayer player);

		boolean redo(ServerPlayer player);
	}

	/**
	 * Travail borné en temps : l'exécution s'interrompt dès que l'échéance est
	 * dépassée. Elle est rappelée au tick suivant jusqu'à ce que la tâche
	 * retourne {@code true}.
	 */
	private interface Job {
		/**
		 * Returning false keeps the job at the head of the queue, and it is run again on the next
		 * tick with a new deadline.
		 */
		boolean run(long deadline);
	}

	/** Pose d'un contenu (drainée par tranches). */
	private final class ApplyBuffer implements Job {
		private final ServerPlayer player;
		private final BufferBuilder.Flat flat;
		private final boolean updates;
		private final int group;
		private final String label;
		private final HistoryLog.@Nullable Reopen reopen;
		private Operation op;
		private boolean merge;
		private int before;
		private int next;
		private BlockState[] states;

		ApplyBuffer(ServerPlayer player, BufferBuilder.Flat flat, boolean updates, int group, String label,
				HistoryLog.@Nullable Reopen reopen) {
			this.player = player;
			this.flat = flat;
			this.updates = updates;
			this.group = group;
			this.label = label;
			this.reopen = reopen;
		}

		@Override
		public boolean run(long deadline) {
			// Setup happens only on the first call. Later calls on the following ticks skip
			// straight to the block loop.
			if (op == null) {
				// Un geste continu prolonge la dernière opération du même groupe,
				// tant que rien n'a été annulé entre-temps.
				Operation last = undo.peekLast();
				// Example: if the last undo entry has group 5 and the same level, redo is empty,
				// and this buffer also has group 5, its blocks are appended to that entry and no
				// new history entry is created.
				merge = group != 0 && last != null && last.group == group
						&& last.level == player.level() && redo.isEmpty();
				op = merge ? last : new Operation(player.level(), updates, group, label);
				if (!merge)
					op.reopen = reopen;
				// Records the size before this buffer, so the report counts only the blocks this
				// buffer changed, even when merged.
				before = op.size();
				// Each palette entry is parsed once. Invalid entries become null and their blocks
				// are skipped in the loop.
				states = new BlockState[flat.palette().size()];
				for (int i = 0; i < states.length; i++)
					states[i] = parse(flat.palette().get(i));
			}
			long[] pos = flat.positions();
			int[] st = flat.states();
			while (next < pos.length) {
				// The clock is checked only when next is 255, 511, 767 and so on, which is once
				// every 256 blocks. On timeout, next keeps its value and the job resumes there.
				if ((next & 0xFF) == 0xFF && System.nanoTime() > deadline) {
					progress(player, next, pos.length);
					return false;
				}
				BlockState state = states[st[next]];
				if (state != null)
					op.apply(pos[next], state);
				next++;
			}
			// A merged operation is already in the deque. An operation that changed nothing is
			// never recorded.
			if (!merge && op.size() > 0) {
				undo.addLast(op);
				while (undo.size() > historySize)
					undo.pollFirst();
				// A new edit starts a new branch, so the redo entries no longer apply and are
				// dropped.
				redo.clear();
			}
			// Grouped gestures post no chat line, which avoids one message per step of a
			// continuous gesture.
			if (group == 0)
				report(op.size() - before, label);
			publish();
			return true;
		}

	}

	/** Signale l'avancement d'une grosse opération, sans inonder l'écran. */
	private void progress(ServerPlayer player, int done, int total) {
		// Example: total 50,000 and done 12,800 give "25 % (12800 / 50000)". Nothing is shown for
		// totals under 20,000, or within one second of the previous message. done * 100L is
		// computed in long so that totals up to 100,000,000 do not overflow.
		long now = System.currentTimeMillis();
		if (total >= 20_000 && now - lastProgress >= 1000) {
			lastProgress = now;
			player.sendOverlayMessage(Lang.lit(
					"§7[BlockEdit] " + done * 100L / Math.max(1, total) + " % (" + done + " / " + total + ")"));
		}
	}

	/** Exécute les tâches en file, dans l'ordre, jusqu'à l'échéance. */
	private void runJobs(long deadline) {
		// With an empty queue, no Perf sample is taken.
		if (jobs.isEmpty())
			return;
		long t = Perf.start();
		runJobsUntil(deadline);
		Perf.end("solo : application (par tick)", t);
	}

	private void runJobsUntil(long deadline) {
		// With a deadline of Long.MAX_VALUE, as at server stop, every job in the queue runs to its
		// end.
		while (!jobs.isEmpty() && System.nanoTime() < deadline) {
			if (!jobs.peek().run(deadline))
				return;
			jobs.poll();
		}
	}

	/** Travail ponctuel, exécuté d'un bloc dans la file des tâches. */
	private void queue(java.util.function.Consumer<ServerPlayer> task) {
		// The wrapper ignores the deadline and finishes in a single run. Its result fixes the
		// job's position in the queue relative to block edits.
		onServer(player -> jobs.add(deadline -> {
			task.accept(player);
			return true;
		}));
	}

	@Override
	public void setGameMode(GameType type) {
		// Runs as a direct server task, not through the job queue, so it does not wait behind
		// pending edits.
		onServer(player -> player.setGameMode(type));
	}

	/** Changement de biome, par cellules de 4×4×4. */
	@Override
	public void setBiome(LongSet cells, String biome) {
		String label = HistoryLog.takeLabel();
		queue(player -> {
			ServerLevel level = player.level();
			// An identifier with no registered biome yields null here instead of throwing.
			Holder<Biome> holder = level.registryAccess().lookupOrThrow(Registries.BIOME)
					.get(ResourceKey.create(Registries.BIOME, Identifier.parse(biome))).orElse(null);
			if (holder == null) {
				// Chat goes through Minecraft.execute because this code runs on the server thread.
				Minecraft.getInstance().execute(() -> chat("§c[BlockEdit] Biome inconnu : " + biome));
				return;
			}
			Operation op = new Operation(level, false, 0, label);
			// Every requested cell maps to the same biome. writeBiomes then keeps only the cells
			// whose biome actually changed.
			Long2ObjectOpenHashMap<Holder<Biome>> target = new Long2ObjectOpenHashMap<>();
			for (var it = cells.iterator(); it.hasNext(); )
				target.put(it.nextLong(), holder);
			op.applyBiomes(target);
			// Same history bookkeeping as record, with publish deferred until after the chat
			// message is queued.
			if (op.size() > 0) {
				undo.addLast(op);
				while (undo.size() > historySize)
					undo.pollFirst();
				redo.clear();
			}
			Minecraft.getInstance().execute(() -> chat("§7[BlockEdit] " + label + " : " + op.size()
					+ " cellule(s) 4×4×4"));
			publish();
		});
	}

	/**
	 * Écrit les biomes aux cellules données, ne renvoie aux clients que les
	 * chunks réellement modifiés, et retourne les biomes d'origine (clé : cellule).
	 */
	private static Long2ObjectOpenHashMap<Holder<Biome>> writeBiomes(ServerLevel level,
			Long2ObjectOpenHashMap<Holder<Biome>> biomes) {
		// Keys are cell coordinates packed with BlockPos.asLong. Shifting a cell coordinate right
		// by 2 gives its chunk coordinate, because a chunk is four cells wide: cell x 37 gives
		// chunk 9, and cell x -1 gives chunk -1.
		Long2ObjectOpenHashMap<Holder<Biome>> before = new Long2ObjectOpenHashMap<>();
		// Grouper les cellules par chunk chargé.
		var chunks = new java.util.HashMap<Long, ChunkAccess>();
		for (long cell : biomes.keySet()) {
			int cx = BlockPos.getX(cell) >> 2;
			int cz = BlockPos.getZ(cell) >> 2;
			// The false argument means no chunk is loaded or generated. Unloaded chunks map to
			// null, so their cells are neither written nor stored in the returned map.
			chunks.computeIfAbsent(ChunkPos.pack(cx, cz),
					k -> level.getChunk(cx, cz, ChunkStatus.FULL, false));
		}
		List<ChunkAccess> changed = new ArrayList<>();
		for (ChunkAccess chunk : chunks.values()) {
			if (chunk == null)
				continue;
			// Comparing against the map size before this chunk shows whether this particular chunk
			// had any cell changed.
			int count = before.size();
			// The resolver is called for each cell of the chunk. Cells not requested keep their
			// current biome.
			chunk.fillBiomesFromNoise((qx, qy, qz) -> {
				Holder<Biome> current = chunk.getNoiseBiome(qx, qy, qz);
				Holder<Biome> wanted = biomes.get(BlockPos.asLong(qx, qy, qz));
				// A cell already holding the wanted biome is neither written nor recorded, so the
				// result holds only real changes.
				if (wanted != null && !wanted.equals(current)) {
					before.put(BlockPos.asLong(qx, qy, qz), current);
					return wanted;
				}
				return current;
			});
			if (before.size() > count) {
				// Le chunk est à sauvegarder et à renvoyer aux clients.
				chunk.markUnsaved();
				changed.add(chunk);
			}
		}
		if (!changed.isEmpty())
			level.getChunkSource().chunkMap.resendBiomesForChunks(changed);
		return before;
	}

	@Override
	public void swapHotbar(int row, boolean copy) {
		onServer(player -> {
			// Checked on the server side; outside creative mode the player gets an overlay message
			// instead.
			if (!creative(player))
				return;
			BuildStorage.swap(row, player.getInventory(), copy);
			// Sends the swapped inventory contents to the client.
			player.inventoryMenu.broadcastChanges();
		});
	}

	@Override
	public void openToolbox() {
		onServer(player -> {
			if (!creative(player))
				return;
			// A six-row chest view opened over BuildStorage.toolbox(), titled with a literal
			// string.
			player.openMenu(new SimpleMenuProvider(
					(id, inventory, p) -> ChestMenu.sixRows(id, inventory, BuildStorage.toolbox()),
					Lang.lit("Boîte à outils")));
		});
	}

	/** Vrai si WorldEdit est chargé : sélections et historique s'y raccordent alors. */
	private static final boolean WORLDEDIT = FabricLoader.getInstance().isModLoaded("worldedit");

	@Override
	public void pushSelection(@Nullable BlockPos pos1, @Nullable BlockPos pos2) {
		// Without WorldEdit the selection is not mirrored anywhere.
		if (!WORLDEDIT)
			return;
		// Corners are converted on the calling thread. Only the resulting message crosses to the
		// server task.
		var corners = new Messages.SelectionCorners(PluginBackend.corner(pos1), PluginBackend.corner(pos2));
		onServer(player -> SoloWorldEdit.apply(player, corners));
	}

	@Override
	public void pollSelection() {
		if (!WORLDEDIT)
			return;
		onServer(player -> {
			// A null result means there is nothing to forward. Otherwise the corners are handed to
			// WorldEditLink on the client thread.
			var changed = SoloWorldEdit.poll(player);
			if (changed != null)
				Minecraft.getInstance().execute(() -> WorldEditLink.received(
						PluginBackend.blockPos(changed.pos1()), PluginBackend.blockPos(changed.pos2())));
		});
	}

	/**
	 * Prise en compte des opérations faites avec WorldEdit : elles entrent dans
	 * l'historique sous l'étiquette « WorldEdit », et leur annulation passe par
	 * WorldEdit lui-même.
	 */
	private void pollWorldEdit(ServerPlayer player) {
		// Called from each server tick and before every undo or redo, so WorldEdit edits join the
		// history in the order they happened.
		if (!WORLDEDIT)
			return;
		List<External> edits = SoloWorldEdit.newEdits(player);
		if (edits.isEmpty())
			return;
		for (var e : edits) {
			// Each WorldEdit edit becomes its own group-0 entry that holds no blocks. Its size and
			// reversal come from the External object.
			var op = new Operation(player.level(), false, 0, "WorldEdit");
			op.external = e;
			undo.addLast(op);
		}
		// The trim happens once, after all new edits are added, and a new edit invalidates the
		// redo branch.
		while (undo.size() > historySize)
			undo.pollFirst();
		redo.clear();
		publish();
	}

	@Override
	public void teleport(String dimension, double x, double y, double z, float yaw, float pitch) {
		onServer(player -> {
			// The dimension is looked up on the server. An unknown key leads to a chat message and
			// no teleport.
			ServerLevel level = player.level().getServer()
					.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)));
			if (level == null) {
				Minecraft.getInstance().execute(() -> chat("§cDimension inconnue : " + dimension));
				return;
			}
			// The empty set makes every coordinate and rotation absolute.
			player.teleportTo(level, x, y, z, java.util.Set.of(), yaw, pitch, true);
		});
	}

	@Override
	public boolean worldRule(WorldRule rule) {
		// Game rules are read directly on the calling thread. The three mod-side rules come from
		// static WorldRules fields instead.
		IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
		if (server == null)
			return false;
		GameRules rules = server.getGameRules();
		return switch (rule) {
			case FREEZE_TIME -> !rules.get(GameRules.ADVANCE_TIME);
			case FREEZE_WEATHER -> !rules.get(GameRules.ADVANCE_WEATHER);
			case NO_BLOCK_DROPS -> !rules.get(GameRules.BLOCK_DROPS);
			// Fire spread counts as disabled only when its radius is exactly 0, and random ticks
			// only when the speed is 0.
			case NO_FIRE_SPREAD -> rules.get(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER) == 0;
			case NO_RANDOM_TICKS -> rules.get(GameRules.RANDOM_TICK_SPEED) == 0;
			case INVULNERABLE -> WorldRules.invulnerable;
			case NO_HUNGER -> WorldRules.noHunger;
			case NO_TRAMPLE -> WorldRules.noTrample;
		};
	}

	@Override
	public void setWorldRule(WorldRule rule, boolean active) {
		// The three mod-side flags are set immediately on the calling thread. The vanilla rules
		// are changed in a server task.
		switch (rule) {
			case INVULNERABLE -> WorldRules.invulnerable = active;
			case NO_HUNGER -> {
				WorldRules.noHunger = active;
				// Switching hunger off also refills the player to food 20 and saturation 5.0.
				// Switching it back on leaves the values unchanged.
				if (active)
					onServer(player -> {
						player.getFoodData().setFoodLevel(20);
						player.getFoodData().setSaturation(5.0f);
					});
			}
			case NO_TRAMPLE -> WorldRules.noTrample = active;
			default -> {
				IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
				if (server == null)
					return;
				server.execute(() -> {
					GameRules rules = server.getGameRules();
					switch (rule) {
						case FREEZE_TIME ->
								rules.set(GameRules.ADVANCE_TIME, !active, server);
						case FREEZE_WEATHER ->
								rules.set(GameRules.ADVANCE_WEATHER, !active, server);
						case NO_BLOCK_DROPS ->
								rules.set(GameRules.BLOCK_DROPS, !active, server);
						case NO_FIRE_SPREAD ->
								rules.set(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, active ? 0 : 128, server);
						case NO_RANDOM_TICKS ->
								rules.set(GameRules.RANDOM_TICK_SPEED, active ? 0 : 3, server);
						default -> {
						} // les trois autres sont traitées plus haut
					}
				});
			}
		}
	}

	@Override
	public void setTime(int dayTicks) {
		IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
		if (server == null)
			return;
		// On recale l'horloge par défaut de la dimension sur l'heure voulue,
		// sans toucher au nombre de jours passés.
		server.execute(() -> server.overworld().dimensionTypeRegistration().value().defaultClock()
				.ifPresent(clock -> {
					// Example: 50,000 total ticks with dayTicks 6,000 gives 2 × 24,000 + 6,000 =
					// 54,000. dayTicks -1,000 wraps to 23,000 in the same day. The clock can
					// therefore move backwards within the current day.
					long total = server.clockManager().getInstance(clock).totalTicks();
					server.clockManager().setTotalTicks(clock,
							Math.floorDiv(total, 24_000L) * 24_000L + Math.floorMod(dayTicks, 24_000));
				}));
	}

	@Override
	public void setWeather(WorldRule.Weather weather) {
		IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
		if (server == null)
			return;
		server.execute(() -> {
			// Clear weather draws its duration from RAIN_DELAY with rain and thunder off. Rain and
			// thunder use a zero clear time and draw their own durations.
			var random = server.overworld().getRandom();
			switch (weather) {
				case CLEAR -> server.setWeatherParameters(
						ServerLevel.RAIN_DELAY.sample(random), 0, false, false);
				case RAIN -> server.setWeatherParameters(
						0, ServerLevel.RAIN_DURATION.sample(random), true, false);
				case THUNDER -> server.setWeatherParameters(
						0, ServerLevel.THUNDER_DURATION.sample(random), true, true);
			}
		});
	}

	/* ------------------------------------------------------------------
	 * Entités (displays, cartes murales) : créées en direct sur le serveur
	 * du solo, réversibles via l'historique.
	 * ------------------------------------------------------------------ */

	@Override
	public void spawnDisplay(fr.jalronor.blockedit.client.entity.DisplaySpec spec, Consumer<UUID> created) {
		// The label is taken and the spec copied on the calling thread. The queued job works from
		// copy, not from the caller's spec.
		String label = HistoryLog.takeLabel();
		var copy = spec.copy();
		queue(player -> {
			ServerLevel level = player.level();
			var type = switch (copy.kind) {
				case BLOCK -> net.minecraft.world.entity.EntityTypes.BLOCK_DISPLAY;
				case ITEM -> net.minecraft.world.entity.EntityTypes.ITEM_DISPLAY;
				case TEXT -> net.minecraft.world.entity.EntityTypes.TEXT_DISPLAY;
				case MARKER -> net.minecraft.world.entity.EntityTypes.MARKER;
			};
			// create may return null; in that case nothing is spawned and the callback is never
			// called.
			var entity = type.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
			if (entity == null)
				return;
			copy.applyTo(entity);
			// If the level refuses the entity, nothing enters history and the callback is not
			// called.
			if (!level.addFreshEntity(entity))
				return;
			var op = new Operation(level, false, 0, label);
			// A null before snapshot means undoing discards the entity, while redoing recreates it
			// from the after snapshot.
			op.entities.add(new EntityChange(entity.getUUID(), null, snapshot(entity)));
			record(op);
			UUID id = entity.getUUID();
			// The new UUID reaches the caller on the client thread, after the operation has been
			// recorded.
			Minecraft.getInstance().execute(() -> created.accept(id));
		});
	}

	@Override
	public void updateDisplay(UUID id, fr.jalronor.blockedit.client.entity.DisplaySpec spec, int group) {
		String label = HistoryLog.takeLabel();
		var copy = spec.copy();
		queue(player -> {
			ServerLevel level = player.level();
			var entity = level.getEntity(id);
			// Only display entities and markers can be edited here. Any other entity, or a missing
			// one, is ignored silently.
			if (!(entity instanceof net.minecraft.world.entity.Display) && !(entity instanceof Marker)) {
				return;
			}
			// Snapshots taken before and after applying the spec let changeEntity either record a
			// new change or extend the last one in the same group.
			CompoundTag before = snapshot(entity);
			copy.applyTo(entity);
			changeEntity(level, id, before, snapshot(entity), group, label);
		});
	}

	@Override
	public void placeMapArt(List<MapTile> tiles) {
		String label = HistoryLog.takeLabel();
		queue(player -> {
			ServerLevel level = player.level();
			var op = new Operation(level, false, 0, label);
			for (var t : tiles) {
				// Each tile gets a fresh map id and locked map data centred on the frame's
				// position.
				MapId id = level.getFreeMapId();
				MapItemSavedData data = MapItemSavedData.createFresh(
						t.pos().getX(), t.pos().getZ(), (byte) 0, false, false,
						level.dimension()).locked();
				// Colours are copied up to the shorter of the two arrays, so a short or long tile
				// array never throws here.
				System.arraycopy(t.colors(), 0, data.colors, 0,
						Math.min(t.colors().length, data.colors.length));
				data.setDirty();
				level.setMapData(id, data);
				ItemStack map = new ItemStack(Items.FILLED_MAP);
				map.set(DataComponents.MAP_ID, id);
				var frame = new net.minecraft.world.entity.decoration.ItemFrame(
						level, t.pos(), t.facing());
				frame.setInvisible(true);
				frame.setItem(map, false);
				frame.setRotation(t.rotation());
				// « Fixed » est posé via une capture rechargée, une fois la carte en place.
				CompoundTag tag = snapshot(frame);
				tag.putBoolean("Fixed", true);
				try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
						frame.problemPath(), BlockEdit.LOGGER)) {
					frame.load(TagValueInput.create(reporter, level.registryAccess(), tag));
				}
				// A frame the level refuses is left out of history, and the loop moves on to the
				// next tile.
				if (!level.addFreshEntity(frame))
					continue;
				op.entities.add(new EntityChange(frame.getUUID(), null, snapshot(frame)));
			}
			// An operation is recorded only when at least one frame was actually added.
			if (!op.entities.isEmpty())
				record(op);
		});
	}

	@Override
	public void removeEntity(UUID id) {
		String label = HistoryLog.takeLabel();
		queue(player -> {
			ServerLevel level = player.level();
			var entity = level.getEntity(id);
			// Players are never removed. A missing entity leaves no trace in history.
			if (entity == null || entity instanceof Player)
				return;
			CompoundTag before = snapshot(entity);
			entity.discard();
			// A null after snapshot means undoing recreates the entity from before, and redoing
			// discards it again.
			changeEntity(level, id, before, null, 0, label);
		});
	}

	@Override
	public void scanMarkers(net.minecraft.world.phys.Vec3 center, double radius, Consumer<List<MarkerInfo>> result) {
		onServer(player -> {
			List<MarkerInfo> list = new ArrayList<>();
			// The search box is a cube extending radius in each direction from center.
			for (Marker m : (List<Marker>) player.level().getEntitiesOfClass(Marker.class,
					new AABB(center, center).inflate(radius))) {
				// The marker's custom data is read from the data key of its full snapshot. Empty
				// data is shown as an empty string.
				CompoundTag data = snapshot(m).getCompoundOrEmpty("data");
				list.add(new MarkerInfo(m.getUUID(), m.position(),
						m.getCustomName() == null ? "" : m.getCustomName().getString(),
						data.isEmpty() ? "" : data.toString()));
			}
			// The list is copied before it crosses to the client thread, then handed to the
			// callback there.
			Minecraft.getInstance().execute(() -> result.accept(List.copyOf(list)));
		});
	}

	/** Inscrit (ou prolonge) un changement d'entité dans l'historique. */
	private void changeEntity(ServerLevel level, UUID id, @Nullable CompoundTag before,
			@Nullable CompoundTag after, int group, String label) {
		Operation last = undo.peekLast();
		// Example: group 7 updates of one display, first A→B and then B→C, leave a single entry
		// with before A and after C. An entity not already in the last entry starts a new
		// operation, even within the same group.
		if (group != 0 && last != null && last.group == group && last.level == level && redo.isEmpty()) {
			for (int i = 0; i < last.entities.size(); i++) {
				EntityChange c = last.entities.get(i);
				if (c.id.equals(id)) {
					last.entities.set(i, new EntityChange(id, c.before, after));
					publish();
					return;
				}
			}
		}
		var op = new Operation(level, false, group, label);
		op.entities.add(new EntityChange(id, before, after));
		record(op);
	}

	/**
	 * Pushes the operation, drops the oldest entries past historySize, clears the redo branch, and
	 * publishes.
	 */
	private void record(Operation op) {
		undo.addLast(op);
		while (undo.size() > historySize)
			undo.pollFirst();
		redo.clear();
		publish();
	}

	/** Capture complète de l'entité en NBT. */
	private static CompoundTag snapshot(Entity entity) {
		// The entity is saved in full into NBT. Any problems during saving are logged through the
		// scoped collector.
		try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
				entity.problemPath(), BlockEdit.LOGGER)) {
			TagValueOutput out = TagValueOutput.createWithContext(reporter, entity.registryAccess());
			entity.save(out);
			return out.buildResult();
		}
	}

	/** Rejoue un état : d'une capture → l'entité est réécrite ; {@code null} → supprimée. */
	private static void restore(ServerLevel level, UUID id, @Nullable CompoundTag data) {
		// The UUID is looked up on each call, so a restore works whether the entity still exists
		// or was removed earlier.
		Entity current = level.getEntity(id);
		if (data == null) {
			if (current != null)
				current.discard();
			return;
		}
		if (current != null) {
			try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
					current.problemPath(), BlockEdit.LOGGER)) {
				// Loading a snapshot into an existing entity rewrites its state in place instead
				// of respawning it.
				current.load(TagValueInput.create(reporter, level.registryAccess(), data));
				// Le chargement peut changer l'UUID : on garde celui d'origine.
				current.setUUID(id);
			}
			return;
		}
		// L'entité n'existe plus : elle est recréée depuis la capture.
		var restored = net.minecraft.world.entity.EntityType.loadEntityRecursive(
				data, level,
				new net.minecraft.world.entity.EntitySpawnRequest(
						net.minecraft.world.entity.EntitySpawnReason.LOAD, false),
				net.minecraft.world.entity.EntityProcessor.NOP);
		if (restored != null)
			level.addFreshEntity(restored);
	}

	private record EntityChange(UUID id, @Nullable CompoundTag before, @Nullable CompoundTag after) {
	}

	private static boolean creative(ServerPlayer player) {
		// Outside creative mode the player gets an overlay message, and the action is refused.
		if (player.isCreative())
			return true;
		player.sendOverlayMessage(Lang.lit("§cCréatif uniquement."));
		return false;
	}

	@Override
	public void undo() {
		undo(1);
	}

	@Override
	public void redo() {
		redo(1);
	}

	@Override
	public void undo(int count) {
		onServer(player -> {
			// Pending WorldEdit edits are pulled first, so undo sees the latest one. The Revert
			// job then queues behind any unfinished block jobs.
			pollWorldEdit(player);
			jobs.add(new Revert(player, count, true));
		});
	}

	@Override
	public void redo(int count) {
		onServer(player -> {
			pollWorldEdit(player);
			jobs.add(new Revert(player, count, false));
		});
	}

	/** Annulation ou rétablissement de plusieurs opérations, réparti sur les ticks. */
	private final class Revert implements Job {
		private final ServerPlayer player;
		private final int count;
		private final boolean undoing;
		private Operation current;
		private Operation.Revert step;
		private int changed;
		private int moved;
		private HistoryLog.@Nullable Reopen reopen;

		Revert(ServerPlayer player, int count, boolean undoing) {
			this.player = player;
			this.count = count;
			this.undoing = undoing;
		}

		@Override
		public boolean run(long deadline) {
			// Undoing moves entries from undo to redo; redoing moves them the other way.
			Deque<Operation> from = undoing ? undo : redo;
			Deque<Operation> to = undoing ? redo : undo;
			while (true) {
				if (step == null) {
					// Example: undo(5) with three entries moves three, then reports "undo ×5" with
					// the block total of those three.
					if (moved >= count || from.isEmpty()) {
						// Operations are undone newest first, and reopen is overwritten each time.
						// The interface reopened at the end therefore belongs to the oldest undone
						// operation that has one.
						if (reopen != null)
							Minecraft.getInstance().execute(reopen::reopen);
						String action = undoing ? "undo" : "redo";
						report(changed, count > 1 ? action + " ×" + count : action);
						publish();
						return true;
					}
					// The newest entry is taken. From here on it is no longer in the source deque.
					current = from.pollLast();
					// Opération externe : son propre moteur l'annule ou la refait.
					if (current.external != null) {
						// When WorldEdit's engine returns false, the entry is not placed on the
						// other deque and moved is unchanged, so the loop tries the next one.
						if (undoing ? current.external.undo(player) : current.external.redo(player)) {
							to.addLast(current);
							changed += current.size();
							moved++;
						}
						continue;
					}
					step = current.revert();
				}
				// current and step are kept, so the next tick continues the same revert. Progress
				// counts blocks reverted so far out of that operation's size.
				if (!step.step(deadline)) {
					progress(player, step.done(), current.size());
					return false;
				}
				// An undone gesture's interface is reopened at the end of the batch. A redone
				// gesture's interface is closed right away.
				if (current.reopen != null) {
					if (undoing)
						reopen = current.reopen;
					else
						Minecraft.getInstance().execute(current.reopen::close);
				}
				// The inverse, not the original, goes to the other deque, because it holds the
				// states needed to reverse this step.
				to.addLast(step.inverse);
				changed += current.size();
				moved++;
				step = null;
			}
		}
	}

	/** Transmet l'état de l'historique au client. */
	private void publish() {
		// Undo is listed oldest first. Redo is read with descendingIterator, so the next entry to
		// redo comes first.
		List<HistoryLog.Entry> u = new ArrayList<>();
		List<HistoryLog.Entry> r = new ArrayList<>();
		for (Operation op : undo)
			u.add(new HistoryLog.Entry(op.label, op.size()));
		Iterator<Operation> it = redo.descendingIterator();
		while (it.hasNext()) {
			Operation op = it.next();
			r.add(new HistoryLog.Entry(op.label, op.size()));
		}
		// Both lists are copied on the server thread, then installed on the client thread.
		Minecraft.getInstance().execute(() -> HistoryLog.set(List.copyOf(u), List.copyOf(r)));
	}

	@Override
	public String status() {
		return "solo (max " + maxBlocks + " blocs, historique " + historySize + ")";
	}

	/** Exécute la tâche sur le thread du serveur intégré, avec le joueur local côté serveur. */
	private void onServer(Consumer<ServerPlayer> task) {
		// The player's UUID is taken on the client side. Without a server or a client player, the
		// task is dropped silently.
		Minecraft mc = Minecraft.getInstance();
		IntegratedServer server = mc.getSingleplayerServer();
		if (server == null || mc.player == null)
			return;
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			// The task is also dropped when the server does not know that player.
			if (player != null)
				task.accept(player);
		});
	}

	private void report(int changed, String action) {
		// The deque sizes are read when the message is built, on the server thread, and only the
		// finished text is sent to the client thread.
		String msg = "§7[BlockEdit] " + action + " : " + changed + " bloc(s) — undo " + undo.size()
				+ " / redo " + redo.size();
		Minecraft.getInstance().execute(() -> chat(msg));
	}

	/** Analyse un état de bloc, avec cache ; {@code null} si invalide. */
	private BlockState parse(String state) {
		return parsed.computeIfAbsent(state, s -> {
			try {
				return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, s, false).blockState();
			} catch (CommandSyntaxException e) {
				// A warning is logged on each attempt, since invalid strings stay out of the
				// cache.
				BlockEdit.LOGGER.warn("État de bloc invalide : {}", s);
				return null;
			}
		});
	}

	private void load() {
		// Without a file, the defaults stay and nothing is written until the next setConfig.
		if (!Files.exists(CONFIG))
			return;
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(CONFIG)) {
			p.load(r);
			// Example: max-blocks-per-operation=0 loads as 1. maxBlocks is assigned first, so a
			// bad history-size value still leaves the block limit already read in place.
			maxBlocks = Math.clamp(Integer.parseInt(p.getProperty("max-blocks-per-operation", "" + maxBlocks)), 1,
					100_000_000);
			historySize = Math.clamp(Integer.parseInt(p.getProperty("history-size", "" + historySize)), 1, 1000);
		} catch (IOException | NumberFormatException e) {
			BlockEdit.LOGGER.warn("Config solo illisible : {}", e.getMessage());
		}
	}

	private void save() {
		Properties p = new Properties();
		// The whole file is rewritten with both keys each time.
		p.setProperty("max-blocks-per-operation", "" + maxBlocks);
		p.setProperty("history-size", "" + historySize);
		try (Writer w = Files.newBufferedWriter(CONFIG)) {
			p.store(w, "BlockEdit - réglages du mode solo");
		} catch (IOException e) {
			BlockEdit.LOGGER.warn("Config solo non enregistrée : {}", e.getMessage());
		}
	}

	private static void chat(String message) {
		Minecraft mc = Minecraft.getInstance();
		// Messages are dropped when no client player exists. Most callers reach this method
		// through Minecraft.execute.
		if (mc.player != null)
			mc.player.sendSystemMessage(Lang.lit(message));
	}

	/** Un geste sur le serveur intégré ; les états d'origine y sont gardés pour l'annulation. */
	private static final class Operation {
		/**
		 * The dimension the gesture applies to. Merging requires the same level, and reverts write
		 * back into it.
		 */
		private final ServerLevel level;
		/**
		 * Update flags used for every setBlock of this operation and of its inverses.
		 */
		private final int flags;
		/** Regroupement des gestes continus (0 = geste unique, jamais regroupé). */
		private final int group;
		/** Description du geste, relue dans le journal de l'historique. */
		private final String label;
		/** Interface rouverte quand le geste est annulé, fermée quand il est refait. */
		private HistoryLog.@Nullable Reopen reopen;
		/** Acteur externe (WorldEdit) : rejoue ses propres opérations, et compte pour sa vraie taille. */
		private @Nullable External external;
		/** Positions encodées en longs compacts. */
		private long[] positions = new long[64];
		/** Contenus des blocs à entités, indexés comme les autres tableaux. */
		private final it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<CompoundTag> content
				= new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
		/**
		 * before, after and positions are parallel arrays that grow together in record. The first
		 * blocks entries are valid.
		 */
		private BlockState[] before = new BlockState[64];
		private BlockState[] after = new BlockState[64];
		private int blocks;
		/**
		 * Only cells whose biome actually changed, with their biome before and after the gesture.
		 * Both maps stay empty for block-only operations.
		 */
		private Long2ObjectOpenHashMap<Holder<Biome>> biomesBefore = new Long2ObjectOpenHashMap<>();
		private Long2ObjectOpenHashMap<Holder<Biome>> biomesAfter = new Long2ObjectOpenHashMap<>();
		/** Entités touchées : (avant, après) ; l'un ou l'autre est {@code null} pour un ajout ou une suppression. */
		private final List<EntityChange> entities = new ArrayList<>();

		Operation(ServerLevel level, boolean updates, int group, String label) {
			// updates = true → avec mises à jour des voisins ; false → pose brute,
			// sans mises à jour de forme ni drops.
			this(level, updates ? 259 : FLAGS_RAW, group, label);
		}

		/**
		 * Reverts use this constructor to give the inverse exactly the same flags.
		 */
		private Operation(ServerLevel level, int flags, int group, String label) {
			this.level = level;
			this.flags = flags;
			this.group = group;
			this.label = label;
		}

		void apply(long packed, BlockState state) {
			BlockPos pos = BlockPos.of(packed);
			// Positions above or below the build limits are skipped and not recorded.
			if (level.isOutsideBuildHeight(pos))
				return;
			// Les blocs posés qui ont la propriété PERSISTENT (feuilles) la reçoivent.
			if (state.hasProperty(BlockStateProperties.PERSISTENT))
				state = state.setValue(BlockStateProperties.PERSISTENT, true);
			BlockState old = level.getBlockState(pos);
			// Identical states are skipped by reference, so an unchanged block adds nothing to
			// history.
			if (old == state)
				return;
			// The block entity content is captured before setBlock replaces the block.
			CompoundTag saved = saveContent(level, pos);
			level.setBlock(pos, state, flags);
			if (saved != null)
				content.put(blocks, saved);
			record(packed, old, state);
		}

		/** Inscrit un bloc changé (et son état d'origine) pour l'annulation. */
		private void record(long pos, BlockState old, BlockState state) {
			// Capacity doubles when full, from 64 to 128, then 256 and so on.
			if (blocks == positions.length) {
				positions = java.util.Arrays.copyOf(positions, blocks * 2);
				before = java.util.Arrays.copyOf(before, blocks * 2);
				after = java.util.Arrays.copyOf(after, blocks * 2);
			}
			positions[blocks] = pos;
			before[blocks] = old;
			after[blocks] = state;
			blocks++;
		}

		/** Biomes : seules les cellules réellement modifiées sont gardées. */
		void applyBiomes(Long2ObjectOpenHashMap<Holder<Biome>> biomes) {
			// Replaces, rather than merges, any earlier biome data of this operation.
			biomesBefore = SoloBackend.writeBiomes(level, biomes);
			biomesAfter = new Long2ObjectOpenHashMap<>();
			// The after map reuses the keys of changed cells, so the two maps always cover the
			// same cells.
			for (long cell : biomesBefore.keySet())
				biomesAfter.put(cell, biomes.get(cell));
		}

		/** Réversion bornée : les blocs sont remis par tranches, du dernier au premier. */
		Revert revert() {
			return new Revert();
		}

		/** Réversion d'un geste, répartie sur les ticks ; l'inverse reçoit de quoi la défaire. */
		final class Revert {
			/**
			 * The inverse has group 0, so later gestures never merge into it. It keeps the same
			 * label for the history view.
			 */
			final Operation inverse = new Operation(level, flags, 0, label);
			/**
			 * Blocks are reverted from the last one recorded back to the first.
			 */
			private int next = blocks - 1;

			Revert() {
				// The inverse carries the same reopen handle, so undoing again after a redo still
				// reopens the interface.
				inverse.reopen = reopen;
			}

			boolean step(long deadline) {
				for (int done = 0; next >= 0; done++) {
					// As in ApplyBuffer, the clock is read once every 256 blocks. On timeout, next
					// keeps its place for the following call.
					if ((done & 0xFF) == 0xFF && System.nanoTime() > deadline)
						return false;
					BlockPos pos = BlockPos.of(positions[next]);
					// The content present now is captured first, so the inverse can put it back.
					CompoundTag current = saveContent(level, pos);
					level.setBlock(pos, before[next], flags);
					// Le contenu d'origine revient sitôt que le bloc le porte.
					CompoundTag saved = content.get(next);
					if (saved != null)
						loadContent(level, pos, saved);
					if (current != null)
						inverse.content.put(inverse.blocks, current);
					// The inverse records after and before swapped. Its positions come in reverse
					// order, so reverting it replays the original order.
					inverse.record(positions[next], after[next], before[next]);
					next--;
				}
				// Biomes and entities are restored only in the call that finishes the blocks,
				// once, right before returning true.
				if (!biomesBefore.isEmpty()) {
					writeBiomes(level, biomesBefore);
					inverse.biomesBefore = biomesAfter;
					inverse.biomesAfter = biomesBefore;
				}
				// Entités : retour à l'état d'avant, dans l'ordre inverse.
				for (int i = entities.size() - 1; i >= 0; i--) {
					EntityChange c = entities.get(i);
					restore(level, c.id, c.before);
					inverse.entities.add(new EntityChange(c.id, c.after, c.before));
				}
				return true;
			}

			/** Blocs remis jusqu'ici (la progression est calculée depuis la fin de la liste). */
			int done() {
				// Example: with 1,000 blocks and next at 699, 300 have been reverted.
				return blocks - 1 - next;
			}
		}

		private static @Nullable CompoundTag saveContent(ServerLevel level, BlockPos pos) {
			// Only states that carry a block entity have content to save.
			if (!level.getBlockState(pos).hasBlockEntity())
				return null;
			BlockEntity be = level.getBlockEntity(pos);
			return be == null ? null : be.saveWithoutMetadata(level.registryAccess());
		}

		private static void loadContent(ServerLevel level, BlockPos pos, CompoundTag data) {
			BlockEntity be = level.getBlockEntity(pos);
			if (be == null)
				return;
			try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
					be.problemPath(), BlockEdit.LOGGER)) {
				be.loadWithComponents(TagValueInput.create(reporter, level.registryAccess(), data));
			}
			be.setChanged();
			// The loaded content is marked for saving and sent to clients only, without neighbour
			// updates.
			level.sendBlockUpdated(pos, be.getBlockState(), be.getBlockState(), Block.UPDATE_CLIENTS);
		}

		/**
		 * Example: 10 blocks, 2 biome cells and 1 entity change give 13. A WorldEdit entry reports
		 * WorldEdit's own size instead.
		 */
		int size() {
			if (external != null)
				return external.size();
			return blocks + biomesBefore.size() + entities.size();
		}
	}

}
