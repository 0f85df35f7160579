package fr.jalronor.blockedit;

import fr.jalronor.blockedit.protocol.Translator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Traduction à la volée du texte du mod vers l'anglais, pour les joueurs dont la langue
 * n'est pas une variante de français.
 */
public final class Lang {

	/** Langue courante ; français par défaut tant que le client ne l'a pas fournie. */
	private static volatile Supplier<String> language = () -> "fr_fr";

	/**
	 * Loaded lazily on the first non-French lookup. The field is volatile so double-checked
	 * locking in english() publishes it safely.
	 */
	private static volatile Translator english;
	private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
	/**
	 * Per-thread flag, so raw() on one thread never disables translation on another.
	 */
	private static final ThreadLocal<Boolean> RAW = ThreadLocal.withInitial(() -> false);

	private Lang() {
	}

	public static void setLanguage(Supplier<String> supplier) {
		language = supplier;
		// Cached translations were made under the previous language source, so they are dropped.
		CACHE.clear();
	}

	public static boolean french() {
		String code;
		try {
			code = language.get();
		} catch (RuntimeException e) {
			code = null;
		}
		// A missing or failing language source counts as French, which means no translation.
		return code == null || code.startsWith("fr");
	}

	/** Exécute le runnable sans traduire le texte produit pendant son exécution. */
	public static void raw(Runnable r) {
		// The previous value is restored, so a nested raw() call keeps the outer call raw.
		boolean was = RAW.get();
		RAW.set(true);
		try {
			r.run();
		} finally {
			RAW.set(was);
		}
	}

	/** Traduit une chaîne du français vers l'anglais (identité en français ou en mode brut). */
	public static String t(String s) {
		if (s == null || s.isEmpty() || french() || RAW.get()) return s;
		String r = CACHE.get(s);
		if (r != null) return r;
		r = english().translate(s);
		// Borne la taille du cache.
		if (CACHE.size() > 20000) CACHE.clear();
		CACHE.put(s, r);
		return r;
	}

	/** Texte littéral traduit dans la langue choisie. */
	public static MutableComponent lit(String s) {
		return Component.literal(t(s));
	}

	private static Translator english() {
		Translator tr = english;
		if (tr != null) return tr;
		synchronized (Lang.class) {
			if (english == null) {
				try {
					english = Translator.load(Lang.class.getResourceAsStream("/assets/blockedit/i18n/en.json"));
				} catch (Exception e) {
					BlockEdit.LOGGER.warn("Dictionnaire de traduction illisible : {}", e.toString());
					// An empty dictionary keeps t() working after a load failure. Loading is not
					// retried, because english is now non-null.
					english = new Translator(Map.of());
				}
			}
			return english;
		}
	}
}
