// Stand-in for Minecraft's net.minecraft.client.Camera: the view at the camera entity's eyes, with its axis vectors.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forward = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);
    private float fov = 70.0F;

    /** Places the camera at the entity's eyes, looking along its yaw and pitch. */
    public void setup(Entity entity, float fov) {
        this.fov = fov;
        position = entity.getEyePosition();
        float yaw = entity.getYRot(), pitch = entity.getXRot();
        // Yaw 0 looks south (+z); positive pitch looks down.
        rotation.rotationYXZ((float) Math.PI - yaw * (float) (Math.PI / 180.0), -pitch * (float) (Math.PI / 180.0), 0);
        rotation.transform(0, 0, -1, forward);
        rotation.transform(0, 1, 0, up);
        rotation.transform(-1, 0, 0, left);
    }

    public Vec3 position() {
        return position;
    }

    public Vector3fc forwardVector() {
        return forward;
    }

    public Vector3fc upVector() {
        return up;
    }

    public Vector3fc leftVector() {
        return left;
    }

    public float getFov() {
        return fov;
    }
}
