// Stand-in for Minecraft's com.mojang.math.Transformation: translation, left rotation, scale, right rotation (JOML).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A null given as a Vector3fc or Quaternionfc stays null here, while Minecraft's Transformation
 * fills in a default.
 */
public record Transformation(Vector3fc translation, Quaternionfc leftRotation, Vector3fc scale,
        Quaternionfc rightRotation) {
    public static final Transformation IDENTITY =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

    public Transformation(@Nullable Vector3f translation, @Nullable Quaternionf leftRotation, @Nullable Vector3f scale,
            @Nullable Quaternionf rightRotation) {
        this(translation == null ? new Vector3f() : translation,
                (Quaternionfc) (leftRotation == null ? new Quaternionf() : leftRotation),
                scale == null ? new Vector3f(1, 1, 1) : scale,
                (Quaternionfc) (rightRotation == null ? new Quaternionf() : rightRotation));
    }

}
