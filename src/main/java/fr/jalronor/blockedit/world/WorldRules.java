package fr.jalronor.blockedit.world;

/** État global des règles du monde. */
public final class WorldRules {

    /** Joueur invulnérable. */
    public static volatile boolean invulnerable = false;

    /** Satiété figée. */
    public static volatile boolean noHunger = false;

    /** N'écrase pas les cultures. */
    public static volatile boolean noTrample = false;

    /**
     * Static flags only; the private constructor prevents creating any instance.
     */
    private WorldRules() {}
}
