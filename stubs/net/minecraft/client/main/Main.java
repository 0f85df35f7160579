// Stand-in for Minecraft's net.minecraft.client.main.Main and the game's start-up: the game-side boot that the launcher
// (net.fabricmc.loader.impl.Launcher) calls by reflection. prepare() creates the client before the mod's entrypoints run,
// start() joins a single-player game (integrated server, flat overworld, local player), act() runs one host action and
// prints what the game shows (chat and overlay lines, screen text, blocks).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.sk89q.worldedit.fabric.WorldEditCommands;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.client.player.ClientHotbarScrollEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelStore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class Main {
    private static final String[] USAGE = {"tp x y z [yaw pitch]", "look x y z", "key <code> [down|up]", "scroll <n>",
        "click x y [button]", "drag x1 y1 x2 y2 [button]", "wheel x y <amount>", "tick [n]", "block x y z",
        "setblock x y z <state>[{nbt}]"};
    private static Minecraft mc;
    private static IntegratedServer server;
    private static Path runDir;
    private static boolean worldedit;
    /** Chat/overlay lines of the local player already printed. */
    private static int shown;
    /** The mouse button held by "drag" until "release", or -1. */
    private static int held = -1;

    private Main() {
    }

    /** Before the entrypoints: run folder, loaded mods, and the client (the mod's client init needs Minecraft). */
    public static void prepare(Path run, boolean worldedit) throws IOException {
        runDir = Files.createDirectories(run);
        Main.worldedit = worldedit;
        FabricLoader.getInstance().setGameDir(run);
        if (worldedit) FabricLoader.getInstance().addMod("worldedit", "stand-in");
        mc = new Minecraft(run.toFile());
        HudElementRegistry.install();
        ScreenEvents.install();
    }

    /** After the entrypoints: the mod's key mappings join the options, then the game is joined. */
    public static void start(boolean multiplayer) {
        KeyMappingHelper.addTo(mc.options);
        mc.options.load();
        String name = "Player";
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (multiplayer) joinPluginServer(profile);
        else joinSinglePlayer(profile);
    }

    /**
     * An integrated server over a flat overworld (with WorldEdit's //pos1, //pos2, //set, //undo, //redo when marked
     * loaded); the client level reads the server's own store.
     */
    private static void joinSinglePlayer(GameProfile profile) {
        server = new IntegratedServer(runDir.resolve("saves").resolve("world"));
        ClientPacketListener connection = join(profile, c -> new ClientLevel(c, server.overworld()));
        mc.singleplayerServer = server;
        // The integrated server runs no BlockEdit server side: payloads sent to it are dropped, no channel is announced.
        ClientPlayNetworking.connect((channel, body) -> { });
        System.out.println("[host] single-player world joined (creative)");
        joined(connection);
    }

    /**
     * The multiplayer game against the plain plugin-server stand-in (PluginServer, for PluginBackend; with WorldEdit's
     * commands when marked loaded): the client level has its own store, which the server fills.
     */
    private static void joinPluginServer(GameProfile profile) {
        PluginServer plugin = new PluginServer(runDir.resolve("server"), worldedit);
        server = plugin;
        ServerLevel overworld = plugin.overworld();
        ClientPacketListener connection = join(profile,
                c -> new ClientLevel(c, LevelStore.flat(), overworld.dimension(), overworld.dimensionType()));
        mc.currentServer = new ServerData("Plugin server", "localhost");
        ClientPlayNetworking.connect(plugin::receive);
        ClientPlayNetworking.registerServerChannels(plugin.connect(mc.level));
        System.out.println("[host] multiplayer: plugin server joined (creative)");
        joined(connection);
    }

    /** The player joins the server: it and its client copy stand on the floor at 0.5, 0.5 in creative. */
    private static ClientPacketListener join(GameProfile profile, Function<ClientPacketListener, ClientLevel> clientLevel) {
        if (worldedit) {
            WorldEditCommands.register(server.getCommandDispatcher(), p -> p,
                    (p, text) -> p.sendSystemMessage(Component.literal(text)));
        }
        ServerLevel overworld = server.overworld();
        int y = overworld.getMaxY();
        while (y > overworld.getMinY() && overworld.getBlockState(new BlockPos(0, y - 1, 0)).isAir()) y--;
        ServerPlayer serverPlayer = new ServerPlayer(server, overworld, profile);
        serverPlayer.setGameType(GameType.CREATIVE);
        serverPlayer.snapTo(0.5, y, 0.5, 0, 0);
        ServerGamePacketListenerImpl link = server.getPlayerList().placeNewPlayer(serverPlayer);

        ClientPacketListener connection = new ClientPacketListener(mc, profile, link);
        ClientLevel level = clientLevel.apply(connection);
        LocalPlayer player = new LocalPlayer(level, profile.id(), profile.name());
        player.setGameType(GameType.CREATIVE);
        player.snapTo(0.5, y, 0.5, 0, 0);
        mc.level = level;
        mc.player = player;
        mc.connection = connection;
        mc.gameMode = new MultiPlayerGameMode(mc, connection);
        link.setClient(connection, player);
        return connection;
    }

    /** As the game does on joining: client commands built, JOIN fired, one tick. */
    private static void joined(ClientPacketListener connection) {
        ClientCommands.rebuild(CommandBuildContext.simple(connection.registryAccess()));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking.getSender(), mc);
        tick();
        frame();
        printNew();
    }

    /** One client tick (Fabric's START/END_CLIENT_TICK around it), then one server tick; packets it sent are applied. */
    private static void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        mc.tick();
        if (mc.level != null) mc.level.tick();
        if (mc.player != null) mc.player.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        if (server != null) server.tickServer();
        mc.runAllTasks();
    }

    /** One frame, as the game renders after a tick: Fabric's level render events (camera at the eyes), the GUI. */
    private static GuiGraphicsExtractor frame() {
        if (mc.level != null && mc.player != null) {
            LevelRenderState state = new LevelRenderState();
            state.cameraRenderState.pos = mc.gameRenderer.mainCamera().position();
            BlockHitResult outlined = mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    ? hit : null;
            LevelRenderContext context = LevelRenderContext.of(state, new PoseStack(), new SubmitNodeCollector());
            LevelRenderEvents.renderFrame(context, outlined);
        }
        return mc.frame();
    }

    /** Leaving: DISCONNECT fired, the integrated server stopped, options saved. */
    public static void stop() {
        if (mc.connection != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.connection, mc);
        ClientPlayNetworking.disconnect();
        if (server != null) server.stopServer();
        mc.options.save();
        printNew();
    }

    /** Runs one host action, then a client+server tick, and prints the new chat and overlay lines. False on "quit". */
    public static boolean act(String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "quit" -> {
                    return false;
                }
                case "say" -> mc.getConnection().sendChat(line.substring(3).strip());
                case "tp" -> {
                    LocalPlayer p = mc.player;
                    p.snapTo(d(w[1]), d(w[2]), d(w[3]), w.length > 5 ? (float) d(w[4]) : p.getYRot(),
                            w.length > 5 ? (float) d(w[5]) : p.getXRot());
                }
                case "look" -> look(d(w[1]) + 0.5, d(w[2]) + 0.5, d(w[3]) + 0.5);
                case "attack" -> press(1);
                case "use" -> press(3);
                case "key" -> key(i(w[1]), w.length > 2 ? w[2] : "");
                case "scroll" -> scroll(d(w[1]));
                case "click" -> {
                    moveTo(d(w[1]), d(w[2]));
                    int button = w.length > 3 ? i(w[3]) : 1;
                    button(button, 1);
                    button(button, 0);
                }
                case "drag" -> {
                    if (held != -1) button(held, 0);
                    held = w.length > 5 ? i(w[5]) : 1;
                    moveTo(d(w[1]), d(w[2]));
                    button(held, 1);
                    for (int s = 1; s <= 4; s++) {
                        moveTo(d(w[1]) + (d(w[3]) - d(w[1])) * s / 4, d(w[2]) + (d(w[4]) - d(w[2])) * s / 4);
                    }
                }
                case "release" -> {
                    if (held != -1) button(held, 0);
                    held = -1;
                }
                case "wheel" -> {
                    moveTo(d(w[1]), d(w[2]));
                    mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, d(w[3]));
                }
                case "type" -> line.substring(4).strip().codePoints().forEach(c -> mc.keyboardHandler.charTyped(
                        mc.getWindow().handle(), new CharacterEvent(c, mc.getWindow().modifiers())));
                case "tick" -> {
                    // Paced like the game's 20 ticks a second, so work on other threads (model/image conversion) lands.
                    for (int n = w.length > 1 ? i(w[1]) : 1; n > 1; n--) {
                        Thread.sleep(50);
                        tick();
                    }
                }
                case "frame" -> printFrame(frame());
                case "screen" -> {
                    Screen screen = mc.gui.screen();
                    System.out.println(screen == null ? "no screen" : "screen " + screen.getClass().getSimpleName()
                            + " \"" + screen.getTitle().getString() + "\"");
                    if (screen != null) printFrame(frame());
                }
                case "block" -> {
                    BlockPos pos = new BlockPos(i(w[1]), i(w[2]), i(w[3]));
                    BlockEntity be = mc.level.getBlockEntity(pos);
                    System.out.println(pos.toShortString() + " = "
                            + BlockStateParser.serialize(mc.level.getBlockState(pos))
                            + (be == null ? "" : " " + be.saveWithoutMetadata(mc.level.registryAccess())));
                }
                case "setblock" -> {
                    // As the game's /setblock: a state, then optionally its block entity's NBT ({Items:[...]}).
                    BlockPos pos = new BlockPos(i(w[1]), i(w[2]), i(w[3]));
                    Level level = server != null ? server.overworld() : mc.level;
                    var block = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, line.split("\\s+", 5)[4], true);
                    level.setBlock(pos, block.blockState(), Block.UPDATE_ALL);
                    BlockEntity be = block.nbt() == null ? null : level.getBlockEntity(pos);
                    if (be != null) TypedEntityData.of(be.getType(), block.nbt()).loadInto(be, level.registryAccess());
                }
                default -> {
                    if (!line.startsWith("/")) throw new IllegalArgumentException("unknown action " + w[0]);
                    mc.getConnection().sendCommand(line.substring(1));
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            for (String usage : USAGE) {
                if (usage.startsWith(w[0] + " ")) System.out.println("[error] usage: " + usage);
            }
        } catch (Exception e) {
            System.out.println("[error] " + e);
            e.printStackTrace();
        }
        tick();
        frame();
        printNew();
        return true;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    /** Turns the player to look at a point from its eyes. */
    private static void look(double x, double y, double z) {
        LocalPlayer p = mc.player;
        double dx = x - p.getX(), dy = y - p.getEyeY(), dz = z - p.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        p.snapTo(p.getX(), p.getY(), p.getZ(), yaw, pitch);
        p.setYHeadRot(yaw);
        mc.pick();
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            System.out.println("looking at " + hit.getBlockPos().toShortString() + " face " + hit.getDirection().getName()
                    + " " + BlockStateParser.serialize(mc.level.getBlockState(hit.getBlockPos())));
        } else {
            System.out.println("looking at nothing in reach");
        }
    }

    /** A mouse button pressed for one tick in the world (attack 1, use 3), as a click on the game window. */
    private static void press(int button) {
        button(button, 1);
        tick();
        button(button, 0);
    }

    private static void button(int button, int action) {
        mc.mouseHandler.onButton(mc.getWindow().handle(), new MouseButtonInfo(button, mc.getWindow().modifiers()), action);
    }

    /** The cursor to GUI-scaled (x, y), the coordinates "frame" prints. */
    private static void moveTo(double x, double y) {
        double scale = (double) mc.getWindow().getScreenWidth() / mc.getWindow().getGuiScaledWidth();
        mc.mouseHandler.onMove(mc.getWindow().handle(), x * scale, y * scale);
    }

    /** A key (SDL scancode) pressed and released, or only pressed ("down") or released ("up"). */
    private static void key(int code, String how) {
        int[] actions = how.equals("down") ? new int[] {1} : how.equals("up") ? new int[] {0} : new int[] {1, 0};
        for (int action : actions) {
            mc.keyboardHandler.keyPress(mc.getWindow().handle(), action, new KeyEvent(code, code, mc.getWindow().modifiers()));
        }
    }

    /** The wheel: scrolls the open screen, else moves the hotbar selection (up = previous slot) if Fabric allows it. */
    private static void scroll(double amount) {
        if (mc.gui.screen() != null) {
            mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, amount);
            return;
        }
        Inventory inventory = mc.player.getInventory();
        int old = inventory.getSelectedSlot();
        int slot = Math.floorMod(old - (int) Math.signum(amount), Inventory.getSelectionSize());
        if (ClientHotbarScrollEvents.ALLOW.invoker().allowScroll(inventory, old, slot, 0, amount)) {
            inventory.setSelectedSlot(slot);
        }
    }

    private static void printFrame(GuiGraphicsExtractor g) {
        for (GuiGraphicsExtractor.Drawn d : g.drawn()) {
            if (d.kind() != GuiGraphicsExtractor.Kind.FILL && d.kind() != GuiGraphicsExtractor.Kind.OUTLINE) {
                System.out.println("  " + d);
            }
        }
    }

    /** The local player's chat and overlay lines not printed yet. */
    private static void printNew() {
        if (mc.player == null) return;
        List<String> log = mc.player.messageLog();
        for (; shown < log.size(); shown++) System.out.println(log.get(shown));
    }
}
