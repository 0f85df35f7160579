package fr.jalronor.blockedit.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dictionnaire français → anglais pour le texte du mod. Immuable après construction, donc
 * utilisable depuis plusieurs threads.
 * <p>
 * Order: exact match; then a template match, where digit runs (not those of § codes) stand for
 * any number; then the known phrases found inside the text are replaced, longest first, on word
 * boundaries. Everything else (names, numbers, § codes) is kept as is.
 */
public final class Translator {

    /** A digit run, except the digit of a § colour code. */
    private static final Pattern NUMBER = Pattern.compile("(?<!§)\\d+");
    private static final String SLOT = "\u0000";

    private final Map<String, String> exact;
    /** Template of a French key → template of its English text (numbers replaced by SLOT). */
    private final Map<String, String> templates;
    /** Phrases grouped by first character, each group sorted longest first. */
    private final Map<Character, String[]> phrases;

    public Translator(Map<String, String> dictionary) {
        Map<String, String> exact = new HashMap<>();
        Map<String, String> templates = new HashMap<>();
        Map<Character, List<String>> groups = new HashMap<>();
        for (Map.Entry<String, String> e : dictionary.entrySet()) {
            String fr = e.getKey();
            String en = e.getValue();
            if (fr == null || fr.isEmpty() || en == null) continue;
            exact.put(fr, en);
            // A template is kept only when both sides carry the same count of numbers, so they
            // can be put back in order.
            int numbers = count(fr);
            if (numbers > 0 && numbers == count(en))
                templates.putIfAbsent(NUMBER.matcher(fr).replaceAll(SLOT), NUMBER.matcher(en).replaceAll(SLOT));
            groups.computeIfAbsent(fr.charAt(0), c -> new ArrayList<>()).add(fr);
        }
        Map<Character, String[]> phrases = new HashMap<>();
        for (Map.Entry<Character, List<String>> g : groups.entrySet()) {
            String[] keys = g.getValue().toArray(new String[0]);
            Arrays.sort(keys, Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder()));
            phrases.put(g.getKey(), keys);
        }
        this.exact = Map.copyOf(exact);
        this.templates = Map.copyOf(templates);
        this.phrases = Map.copyOf(phrases);
    }

    /** Lit un objet JSON {"français": "english", ...}. */
    public static Translator load(InputStream in) throws IOException {
        if (in == null) throw new IOException("Dictionnaire introuvable");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            Map<String, String> dictionary = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : root.entrySet())
                dictionary.put(e.getKey(), e.getValue().getAsString());
            return new Translator(dictionary);
        } catch (RuntimeException e) {
            // Gson reports bad JSON with unchecked exceptions.
            throw new IOException("Dictionnaire invalide : " + e.getMessage(), e);
        }
    }

    /** Texte anglais, ou le texte reçu tel quel si rien n'y est connu. */
    public String translate(String fr) {
        if (fr == null || fr.isEmpty()) return fr;
        String en = exact.get(fr);
        if (en != null) return en;
        en = fromTemplate(fr);
        if (en != null) return en;
        return replacePhrases(fr);
    }

    private String fromTemplate(String fr) {
        List<String> numbers = new ArrayList<>();
        Matcher m = NUMBER.matcher(fr);
        while (m.find()) numbers.add(m.group());
        if (numbers.isEmpty()) return null;
        String en = templates.get(m.reset().replaceAll(SLOT));
        if (en == null) return null;
        StringBuilder out = new StringBuilder(en.length() + 16);
        int n = 0;
        for (int i = 0; i < en.length(); i++) {
            char c = en.charAt(i);
            if (c == SLOT.charAt(0)) out.append(numbers.get(n++));
            else out.append(c);
        }
        return out.toString();
    }

    private String replacePhrases(String text) {
        StringBuilder out = null;
        int copied = 0;
        int i = 0;
        while (i < text.length()) {
            String key = phraseAt(text, i);
            if (key == null) {
                i++;
                continue;
            }
            if (out == null) out = new StringBuilder(text.length() + 16);
            out.append(text, copied, i).append(exact.get(key));
            i += key.length();
            copied = i;
        }
        if (out == null) return text;
        return out.append(text, copied, text.length()).toString();
    }

    /** Longest known phrase starting at i on word boundaries, or null. */
    private String phraseAt(String text, int i) {
        String[] keys = phrases.get(text.charAt(i));
        if (keys == null) return null;
        boolean startOk = i == 0 || !word(text.charAt(i - 1)) || (i >= 2 && text.charAt(i - 2) == '§');
        for (String key : keys) {
            if (!text.startsWith(key, i)) continue;
            if (word(key.charAt(0)) && !startOk) continue;
            int end = i + key.length();
            // A key ending in a § code (e.g. "§aOutil : §f") may run straight into the next word.
            boolean endsWithCode = key.length() >= 2 && key.charAt(key.length() - 2) == '§';
            if (word(key.charAt(key.length() - 1)) && !endsWithCode && end < text.length() && word(text.charAt(end)))
                continue;
            // A file name ("rouge.png") is a name, not a phrase; "Aucun modèle (" before ".obj" is a phrase.
            if (word(key.charAt(key.length() - 1)) && end + 1 < text.length() && text.charAt(end) == '.' && Character.isLetter(text.charAt(end + 1))) continue;
            return key;
        }
        return null;
    }

    private static boolean word(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static int count(String s) {
        int n = 0;
        Matcher m = NUMBER.matcher(s);
        while (m.find()) n++;
        return n;
    }
}
