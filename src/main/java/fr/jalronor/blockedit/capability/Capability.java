package fr.jalronor.blockedit.capability;

/**
 * Toggleable abilities. The optional third argument marks the conditioned-placement ones reported
 * by shared(). Every constant passes ready = true.
 */
public enum Capability {
	INFINITE_REACH("Portée infinie", true),
	FAST_PLACE("Pose rapide", true),
	ANGEL("Pose dans le vide", true),
	BULLDOZER("Bulldozer", true),
	REPLACE("Remplacement", true),
	FORCE_PLACE("Pose forcée", true, true),
	NO_UPDATES("Sans mises à jour", true, true),
	TINKER("Bricolage", true),
	NO_CLIP("Sans collision", true),
	FREEZE_GRAVITY("Gravité figée", true, true);

	private final String displayName;
	private final boolean ready;
	private final boolean shared;

	Capability(String displayName, boolean ready) {
		this(displayName, ready, false);
	}

	Capability(String displayName, boolean ready, boolean shared) {
		this.displayName = displayName;
		this.ready = ready;
		this.shared = shared;
	}

	public String displayName() {
		return displayName;
	}

	/** Vrai pour la pose conditionnée (pose forcée, sans mises à jour, gravité figée). */
	public boolean shared() {
		return shared;
	}

	/** Vrai si la capacité est prête à l'emploi. */
	public boolean ready() {
		return ready;
	}
}
