// Stand-in for Minecraft's net.minecraft.client.player.ClientInput: the movement input the local player
// reads each tick (keyPresses, and the impulses derived from them).
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    /** Strafe (left positive) and forward impulse, each -1..1. */
    public float leftImpulse;
    public float forwardImpulse;

    public void tick() {
    }

    public boolean hasForwardImpulse() {
        return forwardImpulse > 1.0e-5f;
    }
}
