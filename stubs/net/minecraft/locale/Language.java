// Stand-in for Minecraft's net.minecraft.locale.Language: translation lookup. Host code may add entries (e.g. from
// a lang file); unknown "block.<ns>.<id>" keys fall back to the id in title case ("Oak Log").
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public static Language getInstance() { return INSTANCE; }

    public void putAll(Map<String, String> m) { entries.putAll(m); }
    public boolean has(String key) { return entries.containsKey(key); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) {
        String v = entries.get(key);
        if (v != null) return v;
        if (key.startsWith("block.") || key.startsWith("item.") || key.startsWith("biome.")) {
            int dot = key.indexOf('.', key.indexOf('.') + 1);
            if (dot > 0 && fallback.equals(key)) return titleCase(key.substring(dot + 1));
        }
        return fallback;
    }

    private static String titleCase(String path) {
        StringBuilder sb = new StringBuilder();
        for (String w : path.replace('.', '_').split("_")) {
            if (w.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }
}
