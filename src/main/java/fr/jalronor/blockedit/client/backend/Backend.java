/*
 * Lists every editing operation the client asks for, without knowing which game applies it. The
 * operations cover blocks, buffered batches, game mode, biomes, world rules, time, weather,
 * display entities, markers, selection and undo/redo. Answers that are not a plain value come back
 * through callbacks: spawnDisplay hands over the new UUID and scanMarkers the found markers. The
 * default methods give fallbacks: no-ops, fixed answers, forwarding between sendBuffer overloads,
 * and undo or redo repeated for a count.
 */
package fr.jalronor.blockedit.client.backend;

import fr.jalronor.blockedit.capability.Capability;
import fr.jalronor.blockedit.client.entity.DisplaySpec;
import fr.jalronor.blockedit.client.entity.MarkerInfo;
import fr.jalronor.blockedit.client.tools.ToolSlot;
import fr.jalronor.blockedit.client.world.WorldRule;
import fr.jalronor.blockedit.protocol.BufferBuilder;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Source unique des opérations d'édition. Deux implémentations :
 * {@link PluginBackend} pour un serveur distant, {@link SoloBackend} quand la
 * partie est locale.
 */
public interface Backend {
    boolean isEnabled();

    int maxBlocks();

    int historySize();

    boolean canConfigure();

    void setConfig(int maxBlocks, int historySize);

    void setBlock(int x, int y, int z, String blockState);

    void setBlockEntity(int x, int y, int z, String nbt);

    boolean sendBuffer(BufferBuilder buffer, boolean updates);

    /** Variante avec classe d'annulation ; par défaut, le groupe est ignoré. */
    default boolean sendBuffer(BufferBuilder buffer, boolean updates, int group) {
        // An implementation that does not override this drops the group. Batches meant for
        // different undo classes are then sent exactly like ungrouped ones.
        return sendBuffer(buffer, updates);
    }

    default boolean sendBuffer(BufferBuilder buffer) {
        // Sends without the updates flag.
        return sendBuffer(buffer, false);
    }

    void setGameMode(GameType mode);

    default boolean isRemote() {
        // Only an implementation that overrides this reports itself as remote.
        return false;
    }

    /**
     * Nothing is sent unless an implementation overrides this.
     */
    default void sendCapabilities(Set<Capability> active, int reach) {}

    default boolean toggleShared(Capability capability) {
        // False when the implementation does not support shared toggling.
        return false;
    }

    void swapHotbar(int chest, boolean out);

    void setBiome(LongSet chunks, String biome);

    void openToolbox();

    void teleport(String tool, double x, double y, double z, float yaw, float pitch);

    default boolean canChangeWorld() {
        // World changes are allowed unless an implementation says otherwise.
        return true;
    }

    boolean worldRule(WorldRule rule);

    void setWorldRule(WorldRule rule, boolean value);

    void setTime(int value);

    void setWeather(WorldRule.Weather value);

    /**
     * The new entity's UUID reaches the caller through callback, not as a return value.
     */
    void spawnDisplay(DisplaySpec spec, Consumer<UUID> callback);

    void updateDisplay(UUID uuid, DisplaySpec spec, int interpolation);

    void removeEntity(UUID uuid);

    /** Place les cartes d'un map art ; par défaut, seul un message s'affiche. */
    default void placeMapArt(List<MapTile> tiles) {
        // Nothing is placed; the tiles are ignored and the player only sees the overlay message.
        ToolSlot.overlay("§cMap art : disponible en solo uniquement pour l'instant.");
    }

    void scanMarkers(Vec3 center, double range, Consumer<List<MarkerInfo>> result);

    default void pushSelection(@Nullable BlockPos pos1, @Nullable BlockPos pos2) {}

    default void pollSelection() {}

    void undo();

    void redo();

    /** Annule {@code count} paliers d'un coup. */
    default void undo(int count) {
        // Each step is a separate undo call, so a count of zero or less does nothing.
        for (int i = 0; i < count; i++) undo();
    }

    /** Refait {@code count} paliers d'un coup. */
    default void redo(int count) {
        // Mirrors undo(int): count separate redo calls, none when count is zero or less.
        for (int i = 0; i < count; i++) redo();
    }

    /** État lisible du moteur. */
    String status();
}
