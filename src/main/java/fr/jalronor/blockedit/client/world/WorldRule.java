/*
 * Lists the advanced creative toggles, each paired with a French label for display, plus a nested
 * enum of weather choices with their own labels.
 */
package fr.jalronor.blockedit.client.world;

/** Les réglages de créatif avancé disponibles. */
public enum WorldRule {
    FREEZE_TIME("Figer le temps"),
    FREEZE_WEATHER("Figer la météo"),
    INVULNERABLE("Invulnérable"),
    NO_HUNGER("Pas de faim"),
    NO_BLOCK_DROPS("Pas de drops de blocs"),
    NO_FIRE_SPREAD("Pas de propagation du feu"),
    NO_RANDOM_TICKS("Figer pousse, feuilles, fonte"),
    NO_TRAMPLE("Pas de piétinement des cultures");

    /**
     * Display text set once by the constructor; the constants keep their declaration order.
     */
    public final String label;

    WorldRule(String label) {
        this.label = label;
    }

    /** Réglage de météo. */
    public enum Weather {
        CLEAR("Clair"),
        RAIN("Pluie"),
        THUNDER("Orage");

        public final String label;

        Weather(String label) {
            this.label = label;
        }
    }
}
