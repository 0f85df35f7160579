// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: one resource file that can be opened.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Unlike Minecraft's Resource, this keeps no source pack or metadata, only the stream.
 */
public class Resource {
    public interface IoSupplier {
        InputStream get() throws IOException;
    }

    private final IoSupplier stream;

    public Resource(IoSupplier stream) {
        this.stream = stream;
    }

    public InputStream open() throws IOException {
        return stream.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
