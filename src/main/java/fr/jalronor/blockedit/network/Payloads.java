/*
 * Declares the mod's network message types, each a RawPayload type under the blockedit namespace,
 * and registers a raw-bytes codec with Fabric's play-phase payload registry for every name in the
 * protocol's serverbound and clientbound lists. The public constants give other code fixed handles
 * for sending and matching messages, while register() builds its own type objects from those name
 * lists. The game's payload type is a record over its identifier, so a constant and a registered
 * type with the same name compare equal. register() must run before these messages can be encoded
 * or decoded.
 */
package fr.jalronor.blockedit.network;

import fr.jalronor.blockedit.protocol.Protocol;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class Payloads {

    /**
     * Only static members, so the class is never instantiated.
     */
    private Payloads() {}

    /**
     * Each constant is a new Type for blockedit:<name>, and register() only gives it a codec if
     * the same name appears in one of the protocol lists.
     */
    public static final CustomPacketPayload.Type<RawPayload> HELLO = RawPayload.type("hello");
    public static final CustomPacketPayload.Type<RawPayload> SET_BLOCK = RawPayload.type("set_block");
    public static final CustomPacketPayload.Type<RawPayload> SET_BUFFER = RawPayload.type("set_buffer");
    public static final CustomPacketPayload.Type<RawPayload> BLOCK_ENTITY = RawPayload.type("block_entity");
    public static final CustomPacketPayload.Type<RawPayload> UNDO = RawPayload.type("undo");
    public static final CustomPacketPayload.Type<RawPayload> REDO = RawPayload.type("redo");
    public static final CustomPacketPayload.Type<RawPayload> SET_CONFIG = RawPayload.type("set_config");
    public static final CustomPacketPayload.Type<RawPayload> CAPABILITIES = RawPayload.type("capabilities");
    public static final CustomPacketPayload.Type<RawPayload> SET_BIOME = RawPayload.type("set_biome");
    public static final CustomPacketPayload.Type<RawPayload> WORLD_RULE = RawPayload.type("world_rule");
    public static final CustomPacketPayload.Type<RawPayload> SET_TIME = RawPayload.type("set_time");
    public static final CustomPacketPayload.Type<RawPayload> SET_WEATHER = RawPayload.type("set_weather");
    public static final CustomPacketPayload.Type<RawPayload> TELEPORT = RawPayload.type("teleport");
    public static final CustomPacketPayload.Type<RawPayload> GAMEMODE = RawPayload.type("gamemode");
    public static final CustomPacketPayload.Type<RawPayload> SPAWN_DISPLAY = RawPayload.type("spawn_display");
    public static final CustomPacketPayload.Type<RawPayload> UPDATE_DISPLAY = RawPayload.type("update_display");
    public static final CustomPacketPayload.Type<RawPayload> REMOVE_ENTITY = RawPayload.type("remove_entity");
    public static final CustomPacketPayload.Type<RawPayload> SCAN_MARKERS = RawPayload.type("scan_markers");
    public static final CustomPacketPayload.Type<RawPayload> TOOLBOX = RawPayload.type("toolbox");
    public static final CustomPacketPayload.Type<RawPayload> SHARE_UPLOAD = RawPayload.type("share_upload");
    public static final CustomPacketPayload.Type<RawPayload> SHARE_LIST = RawPayload.type("share_list");
    public static final CustomPacketPayload.Type<RawPayload> SHARE_DOWNLOAD = RawPayload.type("share_download");
    public static final CustomPacketPayload.Type<RawPayload> SHARE_DELETE = RawPayload.type("share_delete");
    public static final CustomPacketPayload.Type<RawPayload> SELECTION = RawPayload.type("selection");
    public static final CustomPacketPayload.Type<RawPayload> MAP_ART = RawPayload.type("map_art");
    public static final CustomPacketPayload.Type<RawPayload> ENABLE = RawPayload.type("enable");
    public static final CustomPacketPayload.Type<RawPayload> HISTORY = RawPayload.type("history");
    public static final CustomPacketPayload.Type<RawPayload> WORLD_STATE = RawPayload.type("world_state");
    public static final CustomPacketPayload.Type<RawPayload> ENTITY_CREATED = RawPayload.type("entity_created");
    public static final CustomPacketPayload.Type<RawPayload> MARKERS = RawPayload.type("markers");
    public static final CustomPacketPayload.Type<RawPayload> TOOLBOX_CONTENT = RawPayload.type("toolbox_content");
    public static final CustomPacketPayload.Type<RawPayload> SHARED_LIST = RawPayload.type("shared_list");
    public static final CustomPacketPayload.Type<RawPayload> SHARED_DATA = RawPayload.type("shared_data");
    public static final CustomPacketPayload.Type<RawPayload> SELECTION_SYNC = RawPayload.type("selection_sync");

    /**
     * Direction matters: serverbound names are decoded on the server and clientbound names on the
     * client, so a name placed in the wrong list is not registered for the side that receives it.
     */
    public static void register() {
        for (String name : Protocol.SERVERBOUND) {
            var type = RawPayload.type(name);
            // The codec is bound to this type so that decoded payloads report it as their type.
            PayloadTypeRegistry.serverboundPlay().register(type, RawPayload.codec(type));
        }
        for (String name : Protocol.CLIENTBOUND) {
            var type = RawPayload.type(name);
            // The same registration for server-to-client messages.
            PayloadTypeRegistry.clientboundPlay().register(type, RawPayload.codec(type));
        }
    }
}
