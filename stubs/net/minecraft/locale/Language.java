// Stand-in for Minecraft's net.minecraft.locale.Language: translation lookup. On first use it loads the English
// lang file (assets/<mod id>/lang/en_us.json) of every mod whose fabric.mod.json is on the class path; unknown
// "block.<ns>.<id>"-style keys fall back to the id in title case ("Oak Log").
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    private Language() {
        ClassLoader cl = Language.class.getClassLoader();
        try {
            for (URL u : Collections.list(cl.getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement id = JsonParser.parseReader(r).getAsJsonObject().get("id");
                    if (id != null) load(cl, "assets/" + id.getAsString() + "/lang/en_us.json");
                }
            }
        } catch (IOException | RuntimeException e) {
            // no lang file: keys stay as they are
        }
    }

    private void load(ClassLoader cl, String path) throws IOException {
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) return;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
        }
    }

    public static Language getInstance() { return INSTANCE; }

    public boolean has(String key) { return entries.containsKey(key); }
    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) {
        String v = entries.get(key);
        if (v != null) return v;
        // Minecraft returns the fallback for any missing key, but this stub builds a name from the
        // rest after the second dot, so block.minecraft.oak_log gives Oak Log and
        // item.minecraft.a.b gives A B.
        if (fallback.equals(key) && (key.startsWith("block.") || key.startsWith("item.") || key.startsWith("biome."))) {
            int dot = key.indexOf('.', key.indexOf('.') + 1);
            if (dot > 0) return titleCase(key.substring(dot + 1));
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
