// Stand-in for Minecraft's com.mojang.blaze3d.vertex.ByteBufferBuilder: a growable byte store for built vertices.
package com.mojang.blaze3d.vertex;

import java.io.ByteArrayOutputStream;

public class ByteBufferBuilder implements AutoCloseable {
    final ByteArrayOutputStream bytes;

    public ByteBufferBuilder(int capacity) {
        bytes = new ByteArrayOutputStream(Math.max(16, capacity));
    }

    @Override
    public void close() {
    }
}
