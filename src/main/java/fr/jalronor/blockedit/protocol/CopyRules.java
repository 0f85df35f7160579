package fr.jalronor.blockedit.protocol;

import java.util.Set;

/**
 * Règles partagées par le mode Copie — ce module n'a aucune dépendance
 * vers Paper/Fabric.
 */
public final class CopyRules {
    private CopyRules() {}

    /** Lore posé sur l'item copié (constante fonctionnelle du mode). */
    public static final String LORE = "Modifié avec Block Edit";

    /** Nombre de lignes du résumé de lore. */
    public static final int LORE_LINES = 8;

    private static final int VALUE_LENGTH = 40;

    /** Champs ignorés d'une entité : identité, position, état volatil. */
    private static final Set<String> ENTITY_SKIPPED = Set.of(
            "id", "UUID", "Pos", "Motion", "Rotation", "OnGround", "fall_distance", "Fire", "Air",
            "PortalCooldown", "invulnerable_time", "TicksFrozen", "block_pos", "Facing", "Brain",
            "HurtTime", "HurtByTimestamp", "DeathTime", "FallFlying",
            "SleepingX", "SleepingY", "SleepingZ", "WorldUUIDLeast", "WorldUUIDMost");

    public static boolean skipEntityKey(String key) {
        // Keys with server-platform prefixes are skipped as well as the listed names.
        return ENTITY_SKIPPED.contains(key) || key.startsWith("Paper.") || key.startsWith("Bukkit.")
                || key.startsWith("Spigot.");
    }

    /** Tronque une valeur à la largeur d'une ligne de lore. */
    public static String clip(String value) {
        // The result is at most 40 characters. A 50-character value becomes its first 39
        // characters plus "…".
        return value.length() > VALUE_LENGTH ? value.substring(0, VALUE_LENGTH - 1) + "…" : value;
    }

    /**
     * For example, more(3) gives "… +3".
     */
    public static String more(int hidden) {
        return "… +" + hidden;
    }

    /**
     * Nom mural d'un bloc de panneau : "_wall" inséré avant le dernier segment
     * (ou préfixe wall_ sans segment) ; les panneaux suspendus deviennent
     * *_wall_hanging_sign.
     */
    public static String wallVariant(String blockPath) {
        if (blockPath.endsWith("_hanging_sign")) {
            // This replaces every occurrence. For example, "oak_hanging_sign" becomes
            // "oak_wall_hanging_sign".
            return blockPath.replace("_hanging_sign", "_wall_hanging_sign");
        }
        int last = blockPath.lastIndexOf('_');
        // For example, "oak_sign" becomes "oak_wall_sign", and "sign" becomes "wall_sign".
        return last < 0 ? "wall_" + blockPath : blockPath.substring(0, last) + "_wall" + blockPath.substring(last);
    }
}
