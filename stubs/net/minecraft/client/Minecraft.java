// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton (created by the host boot code) with its
// player, level, GUI, options, input handlers and a task queue run on the client thread. The host drives it through
// tick(), frame(), keyboardHandler and mouseHandler.
package net.minecraft.client;

import com.mojang.blaze3d.platform.TextInputManager;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static @Nullable Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Gui gui;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable HitResult hitResult;
    /** Set by the host: the connection, the integrated server (single player) or the server entry (multiplayer). */
    public @Nullable ClientPacketListener connection;
    public @Nullable IntegratedServer singleplayerServer;
    public @Nullable ServerData currentServer;

    private final Window window = new Window(1280, 720, 2);
    private final TextInputManager textInputManager = new TextInputManager();
    private final LanguageManager languageManager;
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int rightClickDelay;
    private @Nullable GuiGraphicsExtractor lastFrame;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory.toPath());
        this.languageManager = new LanguageManager(options.languageCode);
        this.gui = new Gui(this);
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        mouseHandler.grabMouse();
    }

    public static Minecraft getInstance() {
        if (instance == null) throw new IllegalStateException("Minecraft not created yet");
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public @Nullable ServerData getCurrentServer() {
        return currentServer;
    }

    public @Nullable Entity getCameraEntity() {
        return player;
    }

    public boolean hasShiftDown() {
        return (window.modifiers() & 1) != 0;
    }

    public boolean hasControlDown() {
        return (window.modifiers() & 2) != 0;
    }

    /** Queues a task for the client thread; tick() and frame() run the queue. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void pauseGame() {
        if (gui.screen() == null) gui.setScreen(new PauseScreen(true));
    }

    /**
     * One client tick, as the game does it (the host fires Fabric's START/END_CLIENT_TICK around it and ticks the
     * player and level): queued tasks, the crosshair pick, the open screen's tick, else the mouse/hotbar key mappings.
     */
    public void tick() {
        runAllTasks();
        if (rightClickDelay > 0) rightClickDelay--;
        pick();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        else handleKeybinds();
    }

    /** The block or miss under the crosshair. */
    public void pick() {
        if (player == null || level == null) {
            hitResult = null;
            return;
        }
        hitResult = player.pick(player.blockInteractionRange(), 1.0F, false);
    }

    private void handleKeybinds() {
        if (player == null) return;
        for (int i = 0; i < 9; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) player.getInventory().setSelectedSlot(i);
        }
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyPickItem.consumeClick()) pickBlock();
        while (options.keyUse.consumeClick()) startUseItem();
        if (options.keyUse.isDown() && rightClickDelay == 0) startUseItem();
        continueAttack(options.keyAttack.isDown() && mouseHandler.isMouseGrabbed());
    }

    /** A left click with no screen: starts breaking the targeted block. Returns whether an attack happened. */
    public boolean startAttack() {
        if (hitResult == null || player == null || gameMode == null || level == null) return false;
        if (hitResult.getType() == HitResult.Type.BLOCK && hitResult instanceof BlockHitResult hit) {
            BlockPos pos = hit.getBlockPos();
            if (!level.getBlockState(pos).isAir()) {
                gameMode.startDestroyBlock(pos, hit.getDirection());
                return true;
            }
        }
        return false;
    }

    /** The left button held: keeps breaking the targeted block. */
    public void continueAttack(boolean down) {
        if (player == null || gameMode == null || level == null) return;
        if (down && hitResult instanceof BlockHitResult hit && hitResult.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            if (!level.getBlockState(pos).isAir()) gameMode.continueDestroyBlock(pos, hit.getDirection());
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    /** The pick key on a block: its item to the hand, with its data when Ctrl is held (as the game does). */
    private void pickBlock() {
        if (gameMode != null && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            gameMode.handlePickItemFromBlock(hit.getBlockPos(), hasControlDown());
        }
    }

    /** A right click with no screen: uses the held item on the targeted block, else in the air. */
    public void startUseItem() {
        if (player == null || gameMode == null) return;
        rightClickDelay = 4;
        if (hitResult instanceof BlockHitResult hit && hitResult.getType() == HitResult.Type.BLOCK) {
            InteractionResult result = gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
            if (result.consumesAction()) return;
        }
        gameMode.useItem(player, InteractionHand.MAIN_HAND);
    }

    /**
     * One frame: queued tasks, mouse-look, then the HUD and the open screen drawn into a fresh recorder.
     * Returns that recorder; lastFrame() keeps it.
     */
    public GuiGraphicsExtractor frame() {
        runAllTasks();
        mouseHandler.handleAccumulatedMovement();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(this);
        gui.extractRenderState(g, DeltaTracker.ONE);
        lastFrame = g;
        return g;
    }

    public @Nullable GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }
}
