// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: the run folders and the loaded mods.
// Mods are every fabric.mod.json on the class path, the stand-in host itself (minecraft, fabricloader,
// fabric-api) and any id the host adds with addMod (e.g. "worldedit" when its stand-in is switched on).
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of(System.getProperty("fabric.gameDir", "run")).toAbsolutePath();
    private final Map<String, ModContainer> mods = Collections.synchronizedMap(new LinkedHashMap<>());
    private boolean scanned;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }


    /** gameDir/config, created on first use as Fabric Loader does. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create " + dir, e);
        }
        return dir;
    }

    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    /** Host side: the run folder (game folder); config/ lives under it. Set it before the entrypoints run. */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    /** Host side: declares one more loaded mod (e.g. "worldedit"), before the entrypoints run. */
    public void addMod(String id, String version) {
        mods().put(id, container(id, id, version));
    }

    private synchronized Map<String, ModContainer> mods() {
        if (!scanned) {
            scanned = true;
            for (String id : new String[] {"minecraft", "fabricloader", "fabric-api"}) {
                mods.putIfAbsent(id, container(id, id, "stand-in"));
            }
            try {
                ClassLoader loader = FabricLoader.class.getClassLoader();
                Enumeration<URL> files = loader.getResources("fabric.mod.json");
                while (files.hasMoreElements()) read(files.nextElement());
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot list fabric.mod.json files", e);
            }
        }
        return mods;
    }

    private void read(URL url) throws IOException {
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            String id = json.get("id").getAsString();
            String name = json.has("name") ? json.get("name").getAsString() : id;
            mods.putIfAbsent(id, container(id, name, json.get("version").getAsString()));
        }
    }

    private static ModContainer container(String id, String name, String version) {
        Version v = () -> version;
        ModMetadata metadata = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return v;
            }

            @Override
            public String getName() {
                return name;
            }
        };
        return () -> metadata;
    }
}
