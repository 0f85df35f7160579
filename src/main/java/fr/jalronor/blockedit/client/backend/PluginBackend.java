/*
 * Implements the backend over custom network channels: edits, rules, selections and entity
 * requests go to a server, and the server's replies update local state. init registers connection
 * hooks and every incoming receiver. A hello is sent once per connection, and the ENABLE reply
 * sets the enabled flag that most outgoing methods check before sending. Each confirmed edit
 * starts as a Pending entry on a FIFO queue, which the HISTORY handler pops in send order to build
 * undo-log entries with labels and reopen actions. Request ids key the spawn and marker callbacks,
 * and a disconnect clears this shared state.
 */
package fr.jalronor.blockedit.client.backend;

import fr.jalronor.blockedit.BlockEdit;
import fr.jalronor.blockedit.Lang;
import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.capability.CapabilityState;
import fr.jalronor.blockedit.client.Perf;
import fr.jalronor.blockedit.client.capabilities.Capabilities;
import fr.jalronor.blockedit.client.entity.MarkerInfo;
import fr.jalronor.blockedit.client.selection.WorldEditLink;
import fr.jalronor.blockedit.client.world.WorldRule;
import fr.jalronor.blockedit.network.Payloads;
import fr.jalronor.blockedit.network.RawPayload;
import fr.jalronor.blockedit.protocol.BufferBuilder;
import fr.jalronor.blockedit.protocol.Messages;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** {@link Backend} distant, via les canaux custom réseau. */
final class PluginBackend implements Backend {

  /**
   * The single shared instance; the constructor is private.
   */
  static final PluginBackend INSTANCE = new PluginBackend();

  /**
   * Set once a hello has gone out on the current connection and cleared by reset, so the next
   * connection sends its own.
   */
  private boolean helloSent;
  /**
   * Written only by the ENABLE handler and reset; while false, most sending methods return without
   * sending anything.
   */
  private boolean enabled;
  /**
   * Limit announced by the server; sendBuffer refuses larger buffers before sending any part.
   */
  private int maxBlocks;
  private int historySize;
  private boolean canConfigure;
  private boolean canWorld;
  /**
   * Stack sizes last announced by the server; history trims or pads the local logs to match them.
   */
  private int undoCount;
  private int redoCount;
  /**
   * Names of rules and shared capabilities the server reports as active, replaced whole on each
   * WORLD_STATE message.
   */
  private Set<String> worldState = Set.of();
  /**
   * Operation ids tag every part of one buffer or biome edit, while request ids pair a later
   * ENTITY_CREATED or MARKERS reply with its stored callback.
   */
  private int nextOperationId;
  private int nextRequestId;
  // Instants d'envoi des undo/redo, en FIFO, pour mesurer l'aller-retour.
  private final java.util.Deque<Long> sentReverts = new java.util.ArrayDeque<>();
  /**
   * Operations sent and not yet answered, in send order; history pairs each non-undo, non-redo,
   * non-WorldEdit reply with the head of this queue, so replies must come back in the order
   * operations were sent.
   */
  private final java.util.Deque<Pending> sent = new java.util.ArrayDeque<>();
  /** Journal local du même nombre d'entrées que le serveur, pour nommer ce qu'on annule. */
  private final java.util.List<Op> undoLog = new java.util.ArrayList<>();
  /**
   * Index 0 is the next operation to redo: undo inserts at the front and redo takes from the
   * front.
   */
  private final java.util.List<Op> redoLog = new java.util.ArrayList<>();
  /**
   * Callbacks keyed by request id, removed when the matching reply arrives or on reset.
   */
  private final java.util.Map<Integer, Consumer<UUID>> spawnCallbacks = new java.util.HashMap<>();
  private final java.util.Map<Integer, Consumer<java.util.List<MarkerInfo>>> markerCallbacks =
      new java.util.HashMap<>();
  /** Objets trop gros pour le coffre et gardés en local, par emplacement. */
  private final java.util.Map<Integer, ItemStack> keptToolboxItems = new java.util.HashMap<>();

  /** Une opération envoyée, en attente de la réponse du serveur. */
  private record Pending(
      String label,
      HistoryLog.@Nullable Reopen reopen,
      boolean silent,
      long sentAt) {
    /**
     * Stamps the send moment so history can report the round-trip time.
     */
    Pending(String label, HistoryLog.@Nullable Reopen reopen, boolean silent) {
      this(label, reopen, silent, Perf.start());
    }
  }

  /** Une opération confirmée par le serveur, avec ce qu'il faut pour la rouvrir. */
  private record Op(HistoryLog.Entry entry, HistoryLog.@Nullable Reopen reopen) {}

  private PluginBackend() {}

  /**
   * Both JOIN and channel registration attempt the hello because the HELLO channel may not be
   * sendable yet at join; trySendHello's flag limits it to one send per connection.
   */
  void init() {
    // Hello envoyé dès que le canal est disponible ; état remis à zéro à la déconnexion.
    ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> trySendHello());
    ServerboundPlayChannelEvents.REGISTER.register(
        (handler, sender, client, channels) -> trySendHello());
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());

    receive(Payloads.ENABLE, Messages.Enable::decode, msg -> {
      // The previous state decides below whether this is a first activation, so a repeated ENABLE
      // while enabled resends neither capabilities nor rules.
      boolean wasEnabled = enabled;
      enabled = msg.enabled();
      maxBlocks = msg.maxBlocksPerOperation();
      historySize = msg.historySize();
      canConfigure = msg.canConfigure();
      canWorld = msg.canWorld();
      if (enabled && !wasEnabled) {
        // Première activation : envoyer les capacités actives et les règles locales déjà actives.
        sendCapabilities(CapabilityState.active(), CapabilityState.reach());
        // These three rules live on the client, and setWorldRule changes them even while disabled,
        // so any already active are announced to the server once it enables the backend.
        for (WorldRule r :
            new WorldRule[] {
              WorldRule.INVULNERABLE, WorldRule.NO_HUNGER, WorldRule.NO_TRAMPLE
            }) {
          if (localRule(r)) {
            send(Payloads.WORLD_RULE, new Messages.WorldRule(r.name(), true).encode());
          }
        }
      }
      // Message seulement à l'activation ou à la désactivation.
      if (!wasEnabled || !enabled) {
        chat(enabled
            ? "§a[BlockEdit] Activé sur ce serveur."
            : "§c[BlockEdit] Désactivé : " + msg.reason());
      }
    });

    receive(Payloads.HISTORY, Messages.History::decode, this::history);

    receive(Payloads.WORLD_STATE, Messages.WorldState::decode, msg -> {
      worldState = Set.copyOf(msg.active());
      // Capacités partagées : l'état vient du serveur.
      for (Capability c : Capability.values()) {
        // Only shared capabilities follow the server: each one is on exactly when its enum name
        // appears in the received set.
        if (c.shared()) Capabilities.setShared(c, worldState.contains(c.name()));
      }
    });

    receive(Payloads.ENTITY_CREATED, Messages.EntityCreated::decode, msg -> {
      // The callback is removed whatever the outcome, so a failed creation discards it without
      // calling it.
      Consumer<UUID> callback = spawnCallbacks.remove(msg.requestId());
      if (callback != null && msg.created()) {
        callback.accept(msg.id());
      }
    });

    receive(Payloads.MARKERS, Messages.Markers::decode, msg -> {
      Consumer<java.util.List<MarkerInfo>> callback = markerCallbacks.remove(msg.requestId());
      // A reply with no waiting callback, such as one arriving after reset cleared the map, is
      // ignored.
      if (callback == null) {
        return;
      }
      java.util.List<MarkerInfo> list = new java.util.ArrayList<>();
      for (Messages.MarkerEntry m : msg.markers()) {
        list.add(new MarkerInfo(m.id(), new Vec3(m.x(), m.y(), m.z()), m.name(), markerData(m.data())));
      }
      // The callback receives an unmodifiable copy.
      callback.accept(java.util.List.copyOf(list));
    });

    // Sélection WorldEdit renvoyée par le serveur pour l'affichage.
    receive(Payloads.SELECTION_SYNC, Messages.SelectionCorners::decode,
        msg -> WorldEditLink.received(blockPos(msg.pos1()), blockPos(msg.pos2())));

    // Contenu du coffre renvoyé par le serveur.
    receive(Payloads.TOOLBOX_CONTENT, Messages.Toolbox::decode, msg -> {
      java.util.List<ItemStack> items = new java.util.ArrayList<>();
      for (int i = 0; i < msg.items().size(); i++) {
        ItemStack stack = ItemBytes.decode(msg.items().get(i));
        // Slot numbers are absolute: the batch start plus the index inside it. A stack kept
        // locally by openToolbox replaces the empty stack the server returns in its place, and the
        // entry leaves the map either way.
        ItemStack kept = keptToolboxItems.remove(msg.start() + i);
        items.add(stack.isEmpty() && kept != null ? kept : stack);
      }
      fr.jalronor.blockedit.client.context.BuildStorage.replaceToolbox(msg.start(), items);
    });
  }

  /** Enregistre un canal entrant : un message invalide est journalisé et ignoré. */
  private <T> void receive(
      net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<RawPayload> type,
      java.util.function.Function<byte[], T> decoder,
      java.util.function.Consumer<T> handler) {
    ClientPlayNetworking.registerGlobalReceiver(type, (packet, context) -> {
      try {
        // Decoding and handling share the try, so a ProtocolException thrown by the handler is
        // logged the same way; other exceptions are not caught here.
        handler.accept(decoder.apply(packet.data()));
      } catch (fr.jalronor.blockedit.protocol.ProtocolException e) {
        BlockEdit.LOGGER.warn("Message serveur invalide : {}", e.getMessage());
      }
    });
  }

  /** Extrait le composé « data » du SNBT d'un marqueur, ou une chaîne vide. */
  private static String markerData(String snbt) {
    // Empty input, any parse failure, and a missing or empty data compound all give an empty
    // string.
    if (snbt.isEmpty()) return "";
    try {
      CompoundTag data = TagParser.parseCompoundFully(snbt).getCompoundOrEmpty("data");
      return data.isEmpty() ? "" : data.toString();
    } catch (Exception e) {
      return "";
    }
  }

  private void history(Messages.History msg) {
    // This first switch only measures time: undo and redo replies take the oldest stamp from
    // sentReverts, and other replies read the head of sent without removing it, because the second
    // switch does the poll.
    switch (msg.action()) {
      case "undo", "redo" -> {
        Long t = sentReverts.poll();
        if (t != null) Perf.end("serveur : " + msg.action() + " (aller-retour)", t);
      }
      // WorldEdit : aucun envoi à mesurer.
      case "worldedit" -> {}
      default -> {
        Pending p = sent.peek();
        if (p != null)
          Perf.end("serveur : opération (aller-retour)", p.sentAt);
      }
    }
    undoCount = msg.undoCount();
    redoCount = msg.redoCount();

    String text = null;
    switch (msg.action()) {
      case "undo" -> {
        HistoryLog.Reopen reopen = null;
        // Entries move from the end of undoLog to the front of redoLog, stopping early if the
        // local log runs out; with operations 3 the newest three move, and reopen ends as the
        // reopen of the oldest of them that has one.
        for (int i = 0; i < msg.operations() && !undoLog.isEmpty(); i++) {
          Op op = undoLog.removeLast();
          // On prend le plus ancien du lot : c'est celui qu'il faut rouvrir.
          if (op.reopen != null) reopen = op.reopen;
          redoLog.addFirst(op);
        }
        // One reopen for the whole batch, run after all entries have moved.
        if (reopen != null) reopen.reopen();
        text = (msg.operations() > 1 ? "undo ×" + msg.operations() : "undo")
            + " : " + msg.changedBlocks() + " bloc(s)";
      }
      case "redo" -> {
        // Entries return from the front of redoLog to the end of undoLog in order, closing what
        // each undo had reopened.
        for (int i = 0; i < msg.operations() && !redoLog.isEmpty(); i++) {
          Op op = redoLog.removeFirst();
          // L'opération est refaite : on ferme ce qui avait été rouvert.
          if (op.reopen != null) op.reopen.close();
          undoLog.addLast(op);
        }
        text = (msg.operations() > 1 ? "redo ×" + msg.operations() : "redo")
            + " : " + msg.changedBlocks() + " bloc(s)";
      }
      case "worldedit" -> {
        // A WorldEdit change has no reopen action and, like any new operation, empties the redo
        // log.
        undoLog.addLast(
            new Op(new HistoryLog.Entry("WorldEdit", msg.changedBlocks()), null));
        redoLog.clear();
      }
      // Fusion avec l'opération précédente : ses blocs s'ajoutent à la dernière entrée.
      case "merge" -> {
        // A merge reply still consumes its Pending; the added blocks go into the last undo entry,
        // which keeps its label and reopen, only if that entry exists and the count is positive.
        sent.poll();
        if (!undoLog.isEmpty() && msg.changedBlocks() > 0) {
          Op last = undoLog.removeLast();
          undoLog.addLast(new Op(
              new HistoryLog.Entry(
                  last.entry.label(), last.entry.blocks() + msg.changedBlocks()),
              last.reopen));
        }
      }
      default -> {
        Pending p = sent.poll();
        // With an empty queue the entry falls back to a generic label and no reopen.
        String label = p == null ? "Modification" : p.label;
        // A reply with zero changed blocks consumes its Pending but adds no entry and leaves the
        // redo log as it was.
        if (msg.changedBlocks() > 0) {
          undoLog.addLast(new Op(
              new HistoryLog.Entry(label, msg.changedBlocks()),
              p == null ? null : p.reopen));
          redoLog.clear();
        }
        // Biome counts are cells, not blocks; entity replies and silent (grouped) operations print
        // nothing.
        if (msg.action().equals("biome")) {
          text = label + " : " + msg.changedBlocks() + " cellule(s) 4×4×4";
        } else if (!msg.action().equals("entity") && (p == null || !p.silent)) {
          text = msg.action() + " : " + msg.changedBlocks() + " bloc(s)";
        }
      }
    }
    // On se cale sur les piles du serveur : c'est les nombres annoncés qui font foi
    while (undoLog.size() > undoCount) undoLog.removeFirst();
    while (undoLog.size() < undoCount) undoLog.addFirst(new Op(new HistoryLog.Entry("?", 0), null));
    while (redoLog.size() > redoCount) redoLog.removeLast();
    while (redoLog.size() < redoCount) redoLog.addLast(new Op(new HistoryLog.Entry("?", 0), null));
    // The history display always receives the synced logs, even when nothing is printed.
    HistoryLog.set(
        undoLog.stream().map(Op::entry).toList(), redoLog.stream().map(Op::entry).toList());

    if (text != null) {
      chat("§7[BlockEdit] " + text + " — undo " + undoCount + " / redo " + redoCount);
    }
  }

  private void trySendHello() {
    // canSend stays false until the server registers the channel, in which case the REGISTER hook
    // retries.
    if (helloSent || !ClientPlayNetworking.canSend(Payloads.HELLO)) return;
    helloSent = true;
    // The version falls back to ? when the mod container is not found.
    String version = FabricLoader.getInstance()
        .getModContainer("blockedit")
        .map(m -> m.getMetadata().getVersion().getFriendlyString())
        .orElse("?");
    ClientPlayNetworking.send(new RawPayload(Payloads.HELLO, new Messages.Hello(9, version).encode()));
  }

  /**
   * Only connection state is cleared: maxBlocks, historySize and both id counters keep their
   * values, and shared capabilities are switched off locally.
   */
  private void reset() {
    helloSent = false;
    enabled = false;
    canConfigure = false;
    canWorld = false;
    undoCount = 0;
    redoCount = 0;
    worldState = Set.of();
    for (Capability c : Capability.values()) {
      if (c.shared()) CapabilityState.set(c, false);
    }
    sent.clear();
    sentReverts.clear();
    undoLog.clear();
    redoLog.clear();
    spawnCallbacks.clear();
    markerCallbacks.clear();
    keptToolboxItems.clear();
    // Empties the history display so no entries from the last server remain visible.
    HistoryLog.set(java.util.List.of(), java.util.List.of());
  }

  private static void send(
      net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<RawPayload> type,
      byte[] data) {
    ClientPlayNetworking.send(new RawPayload(type, data));
  }

  @Override public boolean isEnabled() { return enabled; }

  @Override public int maxBlocks() { return maxBlocks; }

  @Override public int historySize() { return historySize; }

  @Override public boolean canConfigure() { return canConfigure; }

  @Override public boolean canChangeWorld() { return canWorld; }

  @Override public void setConfig(int maxBlocks, int historySize) {
    // Without a server the request is dropped; nothing is stored locally.
    if (!enabled) return;
    send(Payloads.SET_CONFIG, new Messages.SetConfig(maxBlocks, historySize).encode());
  }

  @Override public boolean isRemote() { return true; }

  @Override public void sendCapabilities(java.util.Set<Capability> active, int reach) {
    if (!enabled) return;
    // Capabilities travel by enum name.
    java.util.List<String> names = active.stream().map(Enum::name).toList();
    send(Payloads.CAPABILITIES, new Messages.Capabilities(names, reach).encode());
  }

  @Override
  public boolean toggleShared(Capability capability) {
    if (!enabled || !capability.shared()) return false;
    // The request asks for the inverse of the current local state, but nothing changes here; the
    // WORLD_STATE handler applies the server's answer.
    send(
        Payloads.WORLD_RULE,
        new Messages.WorldRule(capability.name(), !CapabilityState.has(capability)).encode());
    return true;
  }

  @Override public void setBlock(int x, int y, int z, String blockState) {
    // Étiquette et réouverture prélevées même si rien n'est envoyé
    String label = HistoryLog.takeLabel();
    HistoryLog.Reopen reopen = HistoryLog.takeReopen();
    if (!enabled) return;
    // The Pending is queued before the packet, so the matching HISTORY reply always finds it in
    // place.
    sent.add(new Pending(label, reopen, false));
    send(Payloads.SET_BLOCK, new Messages.SetBlock(x, y, z, blockState).encode());
  }

  @Override public void setBlockEntity(int x, int y, int z, String snbt) {
    if (!enabled) return;
    byte[] data = new Messages.BlockEntity(x, y, z, snbt).encode();
    // The whole encoded message is measured; for example 40000 bytes is refused and reported as 39
    // Ko by integer division.
    if (data.length > 32000) {
      chat("§c[BlockEdit] Contenu du bloc trop gros pour être envoyé ("
          + (data.length / 1024) + " Ko).");
      return;
    }
    send(Payloads.BLOCK_ENTITY, data);
  }

  @Override public boolean sendBuffer(BufferBuilder buffer, boolean updates) {
    // Group 0 makes the operation non-silent, so its reply is announced in chat.
    return sendBuffer(buffer, updates, 0);
  }

  @Override public boolean sendBuffer(BufferBuilder buffer, boolean updates, int group) {
    // Prélevée même si ça ne part pas : l'étiquette ne doit pas survivre à l'opération
    String label = HistoryLog.takeLabel();
    HistoryLog.Reopen reopen = HistoryLog.takeReopen();
    if (!enabled) return false;
    // Example: maxBlocks 1000 and a 1500-entry buffer prints the limit and returns false, with the
    // label and reopen already consumed.
    if (buffer.size() > maxBlocks) {
      chat("§c[BlockEdit] Trop de blocs (" + buffer.size() + " > " + maxBlocks + ").");
      return false;
    }
    // All parts of this buffer share one operation id and are covered by one Pending entry.
    int id = nextOperationId++;
    // Un envoi groupé ne s'annonce pas dans le chat.
    boolean silent = group != 0;
    sent.add(new Pending(label, reopen, silent));
    long t = Perf.start();
    // build splits the buffer into several messages, each sent on the same channel in order.
    for (Messages.SetBuffer part : buffer.build(id, updates, group)) {
      send(Payloads.SET_BUFFER, part.encode());
    }
    // This measures only local splitting and sending, not the server's reply.
    Perf.end("envoi au serveur (découpe + envoi)", t);
    return true;
  }

  @Override public void setBiome(LongSet cells, String biome) {
    // Biome edits take a label but no reopen action.
    String label = HistoryLog.takeLabel();
    if (!enabled) return;
    int id = nextOperationId++;
    sent.add(new Pending(label, null, false));
    // Envoi en paquets de 2500 cellules ; le dernier porte le drapeau de fin.
    final int per = 2500;
    // The first chunk holds at most 2500 cells of three coordinates each; example: 6000 cells go
    // out as 2500, 2500 and 1000, and only the third, sent when left reaches 0, carries the end
    // flag.
    int[] chunk = new int[Math.min(cells.size(), per) * 3];
    int n = 0;
    int left = cells.size();
    LongIterator it = cells.iterator();
    while (it.hasNext()) {
      long cell = it.nextLong();
      chunk[n++] = BlockPos.getX(cell);
      chunk[n++] = BlockPos.getY(cell);
      chunk[n++] = BlockPos.getZ(cell);
      left--;
      if (n == chunk.length) {
        send(Payloads.SET_BIOME, new Messages.SetBiome(id, left == 0, biome, chunk).encode());
        // After the last send left is 0, so the next array is empty and the loop ends.
        chunk = new int[Math.min(left, per) * 3];
        n = 0;
      }
    }
    // An empty set sends nothing inside the loop, so a single empty packet marked as last is sent
    // instead.
    if (cells.isEmpty()) {
      send(Payloads.SET_BIOME, new Messages.SetBiome(id, true, biome, new int[0]).encode());
    }
  }

  @Override
  public void setGameMode(net.minecraft.world.level.GameType type) {
    if (!enabled) return;
    // The game mode is sent by its name.
    send(Payloads.GAMEMODE, new Messages.Value(type.getName()).encode());
  }

  /** Hotbar ↔ coffre, en local, puis renvoi de la hotbar au serveur. */
  @Override public void swapHotbar(int row, boolean copy) {
    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
    net.minecraft.client.player.LocalPlayer player = mc.player;
    // Unlike most methods this one does not check enabled; it needs a player, a game mode handler
    // and creative mode.
    if (player == null || mc.gameMode == null || !creative(player)) return;
    net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
    fr.jalronor.blockedit.client.context.BuildStorage.swap(row, inventory, copy);
    // Hotbar renvoyée au serveur (emplacements 36 à 44).
    for (int i = 0; i < 9; i++) {
      // Hotbar index i maps to menu slot 36 + i, so index 0 becomes 36 and index 8 becomes 44.
      mc.gameMode.handleCreativeModeItemAdd(inventory.getItem(i), 36 + i);
    }
  }

  @Override public void openToolbox() {
    net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
    if (!enabled || player == null || !creative(player)) return;
    // Cleared first so stacks kept from an earlier opening cannot replace slots in this reply.
    keptToolboxItems.clear();
    java.util.List<byte[]> chunk = new java.util.ArrayList<>();
    int start = 0;
    int bytes = 0;
    // All 54 slots are packed into batches in order; a new batch begins at the slot that would
    // overflow the limit, so each batch covers contiguous slots from its start index.
    for (int i = 0; i < 54; i++) {
      ItemStack stack = fr.jalronor.blockedit.client.context.BuildStorage.toolbox().getItem(i);
      byte[] b = ItemBytes.encode(stack);
      if (b.length > 31936) {
        // Trop gros pour un paquet : gardé en local, envoyé vide.
        keptToolboxItems.put(i, stack.copy());
        b = new byte[0];
      }
      if (bytes + b.length + 8 > 31936) {
        send(Payloads.TOOLBOX, new Messages.Toolbox(start, false, chunk).encode());
        chunk = new java.util.ArrayList<>();
        start = i;
        bytes = 0;
      }
      chunk.add(b);
      bytes += b.length + 5;
    }
    // The final batch is flagged as last and always holds at least the last slot.
    send(Payloads.TOOLBOX, new Messages.Toolbox(start, true, chunk).encode());
    if (!keptToolboxItems.isEmpty()) {
      chat("§e[BlockEdit] " + keptToolboxItems.size() + " objet(s) trop volumineux restent hors du coffre.");
    }
  }

  /** Vrai en créatif ; sinon prévient le joueur. */
  private static boolean creative(net.minecraft.client.player.LocalPlayer player) {
    // Outside creative the player sees an overlay message and the caller gets false.
    if (player.isCreative()) return true;
    player.sendOverlayMessage(Lang.lit("§cCréatif uniquement."));
    return false;
  }

  @Override public void pushSelection(@Nullable BlockPos pos1, @Nullable BlockPos pos2) {
    if (!enabled) return;
    // A missing corner is sent as null.
    send(Payloads.SELECTION, new Messages.SelectionCorners(corner(pos1), corner(pos2)).encode());
  }

  static int @Nullable [] corner(@Nullable BlockPos p) {
    // Null stays null; otherwise the position becomes x, y, z in that order.
    return p == null ? null : new int[] {p.getX(), p.getY(), p.getZ()};
  }

  static @Nullable BlockPos blockPos(int @Nullable [] p) {
    // Reverse of corner: expects at least three values in x, y, z order.
    return p == null ? null : new BlockPos(p[0], p[1], p[2]);
  }

  @Override
  public void teleport(String dimension, double x, double y, double z, float yaw,
      float pitch) {
    if (!enabled) return;
    // Dimension, position and rotation go to the server unchanged.
    send(Payloads.TELEPORT,
        new Messages.Teleport(dimension, x, y, z, yaw, pitch).encode());
  }

  /** L'état de ce client, s'il fait autorité sur la règle. */
  private static boolean localRule(WorldRule rule) {
    // Reads the static fields directly; any other rule gives false.
    return switch (rule) {
      case INVULNERABLE -> fr.jalronor.blockedit.world.WorldRules.invulnerable;
      case NO_HUNGER -> fr.jalronor.blockedit.world.WorldRules.noHunger;
      case NO_TRAMPLE -> fr.jalronor.blockedit.world.WorldRules.noTrample;
      default -> false;
    };
  }

  @Override
  public boolean worldRule(WorldRule rule) {
    // Règles tenues côté client ; les autres viennent de l'état envoyé par le serveur.
    return switch (rule) {
      // These three never consult worldState, so the server cannot override their local value.
      case INVULNERABLE, NO_HUNGER, NO_TRAMPLE -> localRule(rule);
      default -> worldState.contains(rule.name());
    };
  }

  @Override
  public void setWorldRule(WorldRule rule, boolean active) {
    switch (rule) {
      // Local fields change even when disabled; the ENABLE handler sends those that are active.
      case INVULNERABLE -> fr.jalronor.blockedit.world.WorldRules.invulnerable = active;
      case NO_HUNGER -> fr.jalronor.blockedit.world.WorldRules.noHunger = active;
      case NO_TRAMPLE -> fr.jalronor.blockedit.world.WorldRules.noTrample = active;
      default -> {}
    }
    if (!enabled) return;
    // Every rule, local or not, is forwarded once enabled.
    send(Payloads.WORLD_RULE, new Messages.WorldRule(rule.name(), active).encode());
  }

  @Override
  public void setTime(int dayTicks) {
    if (!enabled) return;
    // Ticks are sent as a decimal string.
    send(Payloads.SET_TIME, new Messages.Value(dayTicks + "").encode());
  }

  @Override
  public void setWeather(WorldRule.Weather weather) {
    if (!enabled) return;
    // Weather goes by enum name.
    send(Payloads.SET_WEATHER, new Messages.Value(weather.name()).encode());
  }

  @Override
  public void spawnDisplay(
      fr.jalronor.blockedit.client.entity.DisplaySpec spec, Consumer<UUID> created) {
    String label = HistoryLog.takeLabel();
    if (!enabled) return;
    int request = nextRequestId++;
    // The callback stays until an ENTITY_CREATED reply with this id arrives, or until reset.
    spawnCallbacks.put(request, created);
    // Each spawn also queues a Pending, so its HISTORY reply is labelled.
    sent.add(new Pending(label, null, false));
    send(Payloads.SPAWN_DISPLAY,
        new Messages.SpawnDisplay(request, spec.toData()).encode());
  }

  @Override
  public void updateDisplay(
      UUID id, fr.jalronor.blockedit.client.entity.DisplaySpec spec, int group) {
    String label = HistoryLog.takeLabel();
    if (!enabled) return;
    // A non-zero group makes the reply silent in chat.
    sent.add(new Pending(label, null, group != 0));
    send(Payloads.UPDATE_DISPLAY,
        new Messages.UpdateDisplay(id, group, spec.toData()).encode());
  }

  @Override
  public void placeMapArt(java.util.List<MapTile> tiles) {
    String label = HistoryLog.takeLabel();
    // An empty tile list consumes the label but sends nothing and queues no Pending.
    if (!enabled || tiles.isEmpty()) return;
    sent.add(new Pending(label, null, false));
    // Identifiant aléatoire commun à toutes les tuiles de l'image.
    int group = java.util.concurrent.ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
    // Each tile carries its index and the tile count alongside the shared group id, while one
    // Pending covers the whole image.
    for (int i = 0; i < tiles.size(); i++) {
      MapTile t = tiles.get(i);
      send(Payloads.MAP_ART,
          new Messages.MapArt(
              group,
              i,
              tiles.size(),
              t.pos().getX(),
              t.pos().getY(),
              t.pos().getZ(),
              t.facing().get3DDataValue(),
              t.rotation(),
              t.colors())
              .encode());
    }
  }

  @Override
  public void removeEntity(UUID id) {
    String label = HistoryLog.takeLabel();
    if (!enabled) return;
    // The Pending is queued before the packet so the removal's reply is labelled.
    sent.add(new Pending(label, null, false));
    send(Payloads.REMOVE_ENTITY, new Messages.RemoveEntity(id).encode());
  }

  @Override
  public void scanMarkers(
      Vec3 center, double radius, Consumer<java.util.List<MarkerInfo>> result) {
    if (!enabled) {
      // When disabled the callback runs immediately with an empty list instead of waiting.
      result.accept(java.util.List.of());
      return;
    }
    int request = nextRequestId++;
    // The callback waits until a MARKERS reply with this request id arrives, or until reset.
    markerCallbacks.put(request, result);
    send(Payloads.SCAN_MARKERS,
        new Messages.ScanMarkers(request, center.x, center.y, center.z, radius).encode());
  }

  /**
   * Single-step forms forward a count of 1.
   */
  @Override public void undo() { undo(1); }

  @Override public void redo() { redo(1); }

  @Override public void undo(int count) {
    if (!enabled) return;
    // The stamp is queued before sending; history consumes stamps in FIFO order, one per undo or
    // redo reply.
    sentReverts.add(Perf.start());
    send(Payloads.UNDO, new Messages.Count(count).encode());
  }

  @Override public void redo(int count) {
    if (!enabled) return;
    sentReverts.add(Perf.start());
    send(Payloads.REDO, new Messages.Count(count).encode());
  }

  @Override public String status() {
    // Counts are the ones last announced by the server.
    return enabled
        ? "serveur (max " + maxBlocks + " blocs, undo " + undoCount + ", redo " + redoCount
            + ")"
        : "inactif";
  }

  private static void chat(String message) {
    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
    // Without a player the message is dropped.
    if (mc.player != null) mc.player.sendSystemMessage(fr.jalronor.blockedit.Lang.lit(message));
  }
}
