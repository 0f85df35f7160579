/*
 * Changes the local player's flying movement. At the start of travel, if the player is flying with
 * the backend enabled, not riding anything, and camera-fly is on, the input becomes thrust along
 * the look vector and a horizontal strafe axis. That thrust is added to the current motion, the
 * player is moved, the motion is damped by FRICTION, and vanilla travel is cancelled. At the end
 * of travel, any flying player goes through brake. Brake depends only on the static
 * ContextSettings flags and on the keys currently held.
 */
package fr.jalronor.blockedit.client.mixin;

import fr.jalronor.blockedit.client.backend.Backends;
import fr.jalronor.blockedit.client.context.ContextSettings;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Camera-relative flight. While flying with the backend enabled and camera-fly on, we drive the
 * player ourselves: thrust is resolved along the camera's full 3D direction, pitch included, and
 * fed into {@code move}. With camera-fly off we leave the player to vanilla and only cut inertia.
 */
@Mixin(Player.class)
public abstract class PlayerFlightMixin {
    @Unique
    private static final double FRICTION = 0.91;

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void blockedit$cameraFly(Vec3 input, CallbackInfo ci) {
        if ((Object) this instanceof LocalPlayer player && blockedit$flying(player) && ContextSettings.cameraFly) {
            // Sprinting doubles the thrust, so a flying speed of 0.05 becomes 0.1 per tick.
            double speed = player.getAbilities().getFlyingSpeed() * (player.isSprinting() ? 2 : 1);
            Vec3 look = player.getLookAngle();
            // This is a horizontal axis perpendicular to the look vector. For example, a look of
            // (0,0,1) gives (-1,0,0), and input.x is then negated onto that axis.
            Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
            Vec3 dir = look.scale(input.z).add(right.scale(-input.x));
            // Diagonal input is clamped to unit length. Forward plus strafe gives length √2, which
            // is normalized to 1, so diagonal flight is no faster.
            if (dir.lengthSqr() > 1) {
                dir = dir.normalize();
            }

            Vec3 motion = player.getDeltaMovement().add(dir.scale(speed));
            player.move(MoverType.SELF, motion);
            player.setDeltaMovement(blockedit$brake(player, motion.scale(FRICTION)));
            ci.cancel();
        }
    }

    @Inject(method = "travel", at = @At("TAIL"))
    private void blockedit$noInertia(Vec3 input, CallbackInfo ci) {
        if ((Object) this instanceof LocalPlayer player && blockedit$flying(player)) {
            player.setDeltaMovement(blockedit$brake(player, player.getDeltaMovement()));
        }
    }

    @Unique
    private static boolean blockedit$flying(LocalPlayer player) {
        return player.getAbilities().flying && !player.isPassenger() && Backends.get().isEnabled();
    }

    @Unique
    private static Vec3 blockedit$brake(LocalPlayer player, Vec3 motion) {
        if (!ContextSettings.noInertia) {
            return motion;
        }

        Input keys = player.input.keyPresses;
        boolean horizontal = keys.forward() || keys.backward() || keys.left() || keys.right();
        boolean vertical = keys.jump() || keys.shift();
        // While a horizontal key is held in camera-fly, all three axes are kept, including
        // vertical motion caused by pitch.
        if (ContextSettings.cameraFly && horizontal) {
            return motion; // camera-fly owns horizontal motion
        }

        // Each axis stops when its keys are released. For example, holding only jump on motion
        // (0.3,0.2,0.1) gives (0,0.2,0).
        return new Vec3(horizontal ? motion.x : 0, vertical ? motion.y : 0, horizontal ? motion.z : 0);
    }
}
