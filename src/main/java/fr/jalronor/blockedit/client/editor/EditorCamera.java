package fr.jalronor.blockedit.client.editor;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jalronor.blockedit.client.selection.Selection;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Caméra orbitale : orbite autour d'un pivot (le bloc visé, ou le centre de
 * la sélection selon le réglage) ; les touches avancer/reculer rapprochent
 * et éloignent la caméra.
 */
public final class EditorCamera {
    public enum Pivot {
        CURSOR("bloc visé"),
        SELECTION("centre de la sélection");

        public final String label;

        Pivot(String label) {
            this.label = label;
        }
    }

    /**
     * Limits both the pick raycast length and the zoom distance, in blocks.
     */
    private static final double REACH = 512;

    /** Point autour duquel orbiter par défaut. */
    public static Pivot pivotMode = Pivot.CURSOR;

    /**
     * Null means not orbiting.
     */
    private static @Nullable Vec3 pivot;
    /** Distance œil → pivot ; le zoom la fait varier. */
    private static double distance;
    /**
     * Zero marks the first step after start(), which then uses dt = 0 so the zoom does not jump.
     */
    private static long lastStep;

    private EditorCamera() {
    }

    static boolean isOrbiting() {
        return pivot != null;
    }

    /** Bascule bloc visé / centre sélection. */
    static void togglePivot() {
        pivotMode = pivotMode == Pivot.CURSOR ? Pivot.SELECTION : Pivot.CURSOR;
    }

    /** Démarre l'orbite : pivot selon {@link #pivotMode}, à défaut centre de sélection puis 16 blocs devant. */
    static void start(double mouseX, double mouseY, int width, int height) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 center = Selection.isComplete() ? Selection.box().getCenter() : null;
        // The raycast is skipped when the selection center is used as pivot.
        BlockHitResult hit = (pivotMode == Pivot.SELECTION && center != null)
                ? null
                : pick(mouseX, mouseY, width, height);
        Vec3 target = pivotMode == Pivot.SELECTION && center != null
                ? center
                : hit != null ? hit.getLocation() : null;
        // Fallback order: selection center if complete, otherwise a point 16 blocks along the
        // view.
        if (target == null) {
            target = center != null
                    ? center
                    : eye.add(forward(player.getYRot(), player.getXRot()).scale(16));
        }
        Vec3 d = target.subtract(eye);
        // At least 1 block, so the eye never sits on the pivot and the zoom clamp range stays
        // valid.
        distance = Math.max(1, d.length());
        // oriente le joueur vers le pivot
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) Math.toDegrees(-Math.atan2(d.y,
                Math.sqrt(d.x * d.x + d.z * d.z))));
        player.setYHeadRot(player.getYRot());
        // Flying is only switched on when the player is allowed to fly.
        if (player.getAbilities().mayfly) {
            player.getAbilities().flying = true;
        }
        pivot = target;
        lastStep = 0;
        // Places the player on the orbit right away instead of waiting for the next step.
        step();
    }

    static void stop() {
        pivot = null;
    }

    /**
     * Place le joueur sur l'orbite autour du pivot et annule sa vitesse ;
     * applique le zoom des touches avancer/reculer.
     */
    public static void step() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (pivot == null || player == null) {
            return;
        }
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a long pause between steps cannot make a huge zoom jump.
        double dt = lastStep == 0 ? 0 : Math.min(0.1, (now - lastStep) / 1e9);
        lastStep = now;
        int zoom = (isDown(mc.options.keyUp) ? 1 : 0) - (isDown(mc.options.keyDown) ? 1 : 0);
        if (zoom != 0) {
            // vitesse proportionnelle à la distance
            distance = Math.clamp(distance - zoom * Math.max(4, distance * 1.5) * dt, 1, REACH);
        }
        // The eye sits on the view ray, distance blocks behind the pivot.
        Vec3 eye = pivot.subtract(forward(player.getYRot(), player.getXRot()).scale(distance));
        // setPos attend la position des pieds, pas celle de l'œil
        player.setPos(eye.x, eye.y - player.getEyeHeight(), eye.z);
        player.setDeltaMovement(Vec3.ZERO);
        // Matches the previous position to the new one so rendering does not interpolate from the
        // old place.
        player.setOldPosAndRot();
    }

    /** Raycast depuis l'œil vers le curseur souris, sans les fluides. */
    public static @Nullable BlockHitResult pick(double mouseX, double mouseY, int width, int height) {
        return pick(mouseX, mouseY, width, height, false);
    }

    public static @Nullable BlockHitResult pick(double mouseX, double mouseY, int width, int height, boolean fluids) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return null;
        }
        Vec3 eye = eye();
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, eye.add(ray(mouseX, mouseY, width, height).scale(REACH)),
                ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, player));
        // A miss returns null rather than a hit of type MISS.
        return hit.getType() == HitResult.Type.MISS ? null : hit;
    }

    /** Position de la caméra de rendu. */
    public static Vec3 eye() {
        return Minecraft.getInstance().gameRenderer.mainCamera().position();
    }

    /** Direction unitaire du pixel écran, dérivée des trois vecteurs de la caméra. */
    public static Vec3 ray(double mouseX, double mouseY, int width, int height) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        double tanHalf = Math.tan(Math.toRadians(camera.getFov()) / 2);
        // Screen coordinates mapped to -1..1, scaled by the half field of view; x also by the
        // aspect ratio. The screen center gives nx = ny = 0, so the ray is the camera's forward
        // vector.
        double nx = (2 * mouseX / width - 1) * tanHalf * width / height;
        double ny = (1 - 2 * mouseY / height) * tanHalf;
        Vector3fc f = camera.forwardVector();
        Vector3fc u = camera.upVector();
        Vector3fc l = camera.leftVector();
        // The left vector is subtracted because a positive nx points right.
        return new Vec3(f.x() - l.x() * nx + u.x() * ny,
                f.y() - l.y() * nx + u.y() * ny,
                f.z() - l.z() * nx + u.z() * ny).normalize();
    }

    /** Vrai si la touche clavier liée au raccourci est enfoncée. */
    static boolean isDown(KeyMapping key) {
        // Only keyboard bindings count; a key bound to a mouse button is always reported as not
        // down.
        InputConstants.Key bound = KeyMappingHelper.getBoundKeyOf(key);
        return bound.getType() == InputConstants.Type.KEYBOARD
                && InputConstants.isKeyDown(bound.getValue());
    }

    /**
     * Yaw 0 and pitch 0 give (0, 0, 1); a positive pitch looks down, giving a negative y.
     */
    private static Vec3 forward(float yaw, float pitch) {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
}
