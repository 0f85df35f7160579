/*
 * Holds the channel names split by direction, the namespace that prefixes them, the protocol
 * version and a set of numeric size limits. channel turns a short name into its full namespaced
 * identifier.
 */
package fr.jalronor.blockedit.protocol;

public final class Protocol {
    public static final int VERSION = 9;
    /**
     * The prefix that channel puts before every name.
     */
    public static final String NAMESPACE = "blockedit";

    // Client -> serveur
    public static final String HELLO = "hello";
    public static final String SET_BLOCK = "set_block";
    public static final String SET_BUFFER = "set_buffer";
    public static final String BLOCK_ENTITY = "block_entity";
    public static final String UNDO = "undo";
    public static final String REDO = "redo";
    public static final String SET_CONFIG = "set_config";
    public static final String CAPABILITIES = "capabilities";
    public static final String SET_BIOME = "set_biome";
    public static final String WORLD_RULE = "world_rule";
    public static final String SET_TIME = "set_time";
    public static final String SET_WEATHER = "set_weather";
    public static final String TELEPORT = "teleport";
    public static final String GAMEMODE = "gamemode";
    public static final String SPAWN_DISPLAY = "spawn_display";
    public static final String UPDATE_DISPLAY = "update_display";
    public static final String REMOVE_ENTITY = "remove_entity";
    public static final String SCAN_MARKERS = "scan_markers";
    public static final String TOOLBOX = "toolbox";
    public static final String SHARE_UPLOAD = "share_upload";
    public static final String SHARE_LIST = "share_list";
    public static final String SHARE_DOWNLOAD = "share_download";
    public static final String SHARE_DELETE = "share_delete";
    public static final String SELECTION = "selection";
    public static final String MAP_ART = "map_art";

    // Serveur -> client
    public static final String ENABLE = "enable";
    public static final String HISTORY = "history";
    public static final String WORLD_STATE = "world_state";
    public static final String ENTITY_CREATED = "entity_created";
    public static final String MARKERS = "markers";
    public static final String TOOLBOX_CONTENT = "toolbox_content";
    public static final String SHARED_LIST = "shared_list";
    public static final String SHARED_DATA = "shared_data";
    public static final String SELECTION_SYNC = "selection_sync";

    /**
     * Lists the 25 client-to-server names declared above. A new serverbound constant appears in
     * this list only if it is added here as well.
     */
    public static final String[] SERVERBOUND = {HELLO, SET_BLOCK, SET_BUFFER, BLOCK_ENTITY, UNDO, REDO,
        SET_CONFIG, CAPABILITIES, SET_BIOME, WORLD_RULE, SET_TIME, SET_WEATHER, TELEPORT, GAMEMODE,
        SPAWN_DISPLAY, UPDATE_DISPLAY, REMOVE_ENTITY, SCAN_MARKERS, TOOLBOX, SHARE_UPLOAD, SHARE_LIST,
        SHARE_DOWNLOAD, SHARE_DELETE, SELECTION, MAP_ART};
    /**
     * The nine server-to-client names. The same rule applies: new constants must be added here
     * explicitly.
     */
    public static final String[] CLIENTBOUND = {ENABLE, HISTORY, WORLD_STATE, ENTITY_CREATED, MARKERS,
        TOOLBOX_CONTENT, SHARED_LIST, SHARED_DATA, SELECTION_SYNC};

    /**
     * These three strings belong to neither direction array, so they are not listed as channel
     * names.
     */
    public static final String SHARE_VIEW = "view";
    public static final String SHARE_ANNOTATIONS = "annotations";
    public static final String SHARE_BLUEPRINT = "blueprint";

    public static final int MAX_BLOCKS_LIMIT = 100_000_000;
    public static final int HISTORY_LIMIT = 1_000;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    public static final int SHARE_MAX_BYTES = 8 * 1024 * 1024;
    public static final int MAX_PAYLOAD = 32_000;
    /** Taille maximale d'un tronçon sortant. */
    public static final int MAX_CLIENTBOUND_CHUNK = 512 * 1024;

    private Protocol() {}

    /**
     * Joins the parts with a colon, so channel("hello") gives "blockedit:hello".
     */
    public static String channel(String name) { return NAMESPACE + ":" + name; }
}
