package fr.jalronor.blockedit.client.world;

import fr.jalronor.blockedit.client.draw.SchematicExport;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * Emplacement des fichiers d'un monde, identifié par le monde solo (dossier de
 * sauvegarde) ou le serveur (adresse). Les deux ont un préfixe distinct.
 */
public final class WorldFiles {

    private WorldFiles() {}

    /**
     * Returns null when neither a singleplayer world nor a server is active. Singleplayer worlds
     * are keyed by their save folder name, servers by their address as entered. The prefixes keep
     * the two namespaces apart. The result is <game dir>/blockedit/<folder>/<name>.json.
     */
    public static @Nullable Path file(String folder) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        String name;
        if (server != null) {
            // normalize() removes "." and ".." segments, so getFileName() returns the actual
            // folder name.
            name = "solo-"
                    + server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName();
        } else {
            ServerData data = mc.getCurrentServer();
            if (data == null) return null; // ni monde solo ni serveur
            name = "serveur-" + data.ip;
        }
        return mc.gameDirectory.toPath()
                .resolve("blockedit")
                .resolve(folder)
                .resolve(SchematicExport.safeName(name) + ".json");
    }
}
