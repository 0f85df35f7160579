// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player. Messages
// sent to it (chat and overlay) are recorded; the host reads them with takeMessages() / messageLog().
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public ClientInput input;
    /** Every line ever shown, oldest first ("[chat] ..." / "[overlay] ..."). */
    private final List<String> log = new ArrayList<>();

    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        Minecraft mc = Minecraft.getInstance();
        input = mc != null && mc.options != null ? new KeyboardInput(mc.options) : new ClientInput();
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }

    /** Reads the movement keys into this tick's input; flying, jump/sneak rise and sink. */
    @Override
    public void aiStep() {
        input.tick();
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setShiftKeyDown(input.keyPresses.shift());
        if (input.keyPresses.sprint() && input.hasForwardImpulse()) setSprinting(true);
        else if (!input.hasForwardImpulse()) setSprinting(false);
        if (getAbilities().flying) {
            int vertical = (input.keyPresses.jump() ? 1 : 0) - (input.keyPresses.shift() ? 1 : 0);
            if (vertical != 0) setDeltaMovement(getDeltaMovement().add(0, vertical * getAbilities().getFlyingSpeed() * 3, 0));
        } else {
            jumping = input.keyPresses.jump();
            if (jumping && onGround()) jumpFromGround();
        }
        super.aiStep();
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        super.displayClientMessage(message, overlay);
        synchronized (log) {
            log.add((overlay ? "[overlay] " : "[chat] ") + message.getString());
        }
    }

    /** Closes the open container menu and tells the server, as the game does when its container screen closes. */
    @Override
    public void closeContainer() {
        Minecraft.getInstance().getConnection().send(new ServerboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }

    /** All chat and overlay lines so far, each prefixed "[chat] " or "[overlay] ". */
    public List<String> messageLog() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

}
