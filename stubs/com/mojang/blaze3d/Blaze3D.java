// Stand-in for Minecraft's com.mojang.blaze3d.Blaze3D: opening a folder in the system file browser (here: only logged).
package com.mojang.blaze3d;

import java.nio.file.Path;

public final class Blaze3D {
    private Blaze3D() {}

    public static void openPath(Path path) {
        System.out.println("[open folder] " + path.toAbsolutePath());
    }
}
