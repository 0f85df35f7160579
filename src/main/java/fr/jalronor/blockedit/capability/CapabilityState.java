package fr.jalronor.blockedit.capability;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;

/**
 * État des capacités actives sur la session courante, conservé en mémoire uniquement.
 */
public final class CapabilityState {

	/** Flags vanilla pour une pose brute : envoi au client (2) sans mise à jour des formes voisines (16). */
	public static final int NO_UPDATE_FLAGS = 18;

	public static final int REACH_MIN = 8;
	public static final int REACH_MAX = 1024;

	private static volatile int reach = 64;
	/**
	 * Copy-on-write: toggle() publishes a new set and never mutates the old one. Readers therefore
	 * see a whole set, and active() can return it as a snapshot.
	 */
	private static volatile Set<Capability> active = EnumSet.noneOf(Capability.class);
	private static volatile UUID owner;

	private static final ThreadLocal<Boolean> FORCING = ThreadLocal.withInitial(() -> false);
	private static final AtomicInteger FORCING_COUNT = new AtomicInteger();

	private CapabilityState() {
	}

	public static int reach() {
		return reach;
	}

	public static void setReach(int blocks) {
		// Out-of-range values are clamped. For example, 2 becomes 8 and 5000 becomes 1024.
		reach = Math.clamp(blocks, REACH_MIN, REACH_MAX);
	}

	public static void setOwner(UUID uuid) {
		owner = uuid;
	}

	/** Vrai si la capacité est active, peu importe qui est connecté. */
	public static boolean has(Capability c) {
		return active.contains(c);
	}

	/** Le joueur est-il celui qui a activé les capacités ? */
	public static boolean isOwner(Player player) {
		// False while no owner is set, because equals(null) is false.
		return player.getUUID().equals(owner);
	}

	/** Vrai si la capacité est active et que le joueur a le droit de l'utiliser. */
	public static boolean has(Player player, Capability c) {
		return active.contains(c) && player.getUUID().equals(owner);
	}

	public static synchronized void toggle(Capability c) {
		EnumSet<Capability> next = active.isEmpty() ? EnumSet.noneOf(Capability.class) : EnumSet.copyOf(active);
		if (!next.remove(c)) {
			next.add(c);
		}
		active = next;
	}

	/** Fixe la capacité à un état donné, sans effet si elle y est déjà. */
	public static synchronized void set(Capability c, boolean on) {
		// Delegating to toggle() keeps the copy-on-write publication in one place.
		if (has(c) == on) return;
		toggle(c);
	}

	/** Vrai quand le thread courant exécute une pose de notre part. */
	public static boolean forcing() {
		// The shared counter lets threads skip the ThreadLocal lookup while no placement runs
		// anywhere. The ThreadLocal then confines the answer to the thread doing the placement.
		return FORCING_COUNT.get() > 0 && FORCING.get();
	}

	/** Exécute une pose transformée par nos capacités, et marque le thread comme courant de notre pose. */
	public static <T> T forcing(Supplier<T> placement) {
		FORCING.set(true);
		FORCING_COUNT.incrementAndGet();
		try {
			return placement.get();
		} finally {
			// The finally block restores both markers even when the placement throws.
			FORCING_COUNT.decrementAndGet();
			FORCING.set(false);
		}
	}

	/** Instantané des capacités actives. */
	public static Set<Capability> active() {
		return active;
	}
}
