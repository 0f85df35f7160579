package fr.jalronor.blockedit.client;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mesures de durée légères, restituées et remises à zéro par `/be perf`.
 *
 * Usage dans le chemin chaud :
 *   long t = Perf.start();
 *   ... travail ...
 *   Perf.end("clé", t);
 */
public final class Perf {

	private static final class Stat {
		/**
		 * Updated only while holding the lock on the Stat itself, since several threads may record
		 * under the same key.
		 */
		long count, total, max;
	}

	private static final Map<String, Stat> STATS = new ConcurrentHashMap<>();

	private Perf() {
	}

	public static long start() {
		return System.nanoTime();
	}

	public static void end(String name, long start) {
		long d = System.nanoTime() - start;
		// computeIfAbsent creates at most one Stat per key, even under concurrent calls.
		Stat s = STATS.computeIfAbsent(name, k -> new Stat());
		synchronized (s) {
			s.count++;
			s.total += d;
			s.max = Math.max(s.max, d);
		}
	}

	/** Résultats (moyenne et pire cas, en ms) depuis le précédent `/be perf`, puis remise à zéro. */
	public static String report() {
		StringBuilder sb = new StringBuilder("§e[BlockEdit] Mesures (moyenne / pire, ms) :");
		// The TreeMap copy sorts the report by key name.
		Map<String, Stat> sorted = new TreeMap<>();
		for (Map.Entry<String, Stat> e : STATS.entrySet()) {
			Stat s = e.getValue();
			synchronized (s) {
				if (s.count > 0) {
					Stat c = new Stat();
					c.count = s.count;
					c.total = s.total;
					c.max = s.max;
					sorted.put(e.getKey(), c);
				}
				s.count = 0;
				s.total = 0;
				s.max = 0;
			}
		}
		if (sorted.isEmpty()) {
			sb.append("\n§7Aucune mesure depuis le dernier /be perf : fais l'action à mesurer puis relance /be perf.");
		}
		sorted.forEach((name, s) -> sb.append(String.format("\n§f%s §7×%d : §f%.2f §7/ §f%.2f",
				name, s.count, s.total / 1e6 / Math.max(1, s.count), s.max / 1e6)));
		return sb.toString();
	}
}
