// Stand-in for Minecraft's net.minecraft.resources.Identifier: a namespaced id "namespace:path".
package net.minecraft.resources;

import net.minecraft.IdentifierException;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace, path;

    private Identifier(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path))
            throw new IdentifierException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
        this.namespace = namespace; this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String ns, String path) { return new Identifier(ns, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }
    public static Identifier parse(String s) {
        int i = s.indexOf(':');
        return i < 0 ? new Identifier(DEFAULT_NAMESPACE, s)
                : new Identifier(i == 0 ? DEFAULT_NAMESPACE : s.substring(0, i), s.substring(i + 1));
    }
    public static Identifier tryParse(String s) {
        try { return s == null ? null : parse(s); } catch (IdentifierException e) { return null; }
    }

    public static boolean validNamespace(String s) {
        // Null and the empty string fail here, while the game's check only scans the characters,
        // so an empty namespace passes there.
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }
    public static boolean validPath(String s) {
        // An empty path is refused here, while the game's check scans only the characters and
        // accepts it.
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public Identifier withPath(String p) { return new Identifier(namespace, p); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Identifier i && namespace.equals(i.namespace) && path.equals(i.path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
    @Override public String toString() { return namespace + ":" + path; }
}
