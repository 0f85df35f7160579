// Stand-in for Fabric API's ClientPlayerBlockBreakEvents: fired by the host after the local player broke a block.
package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientPlayerBlockBreakEvents {
    private ClientPlayerBlockBreakEvents() {
    }

    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class,
        listeners -> (level, player, pos, state) -> {
            for (After l : listeners) l.afterBlockBreak(level, player, pos, state);
        });

    @FunctionalInterface
    public interface After {
        /** state is the block state before it was broken. */
        void afterBlockBreak(ClientLevel level, LocalPlayer player, BlockPos pos, BlockState state);
    }
}
