package fr.jalronor.blockedit.client.backend;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Historique d'annulation et de rétablissement affiché au joueur, alimenté
 * par le moteur actif. Une action peut se nommer via {@link #label(String)}
 * avant d'être enregistrée.
 */
public final class HistoryLog {
    public record Entry(String label, int blocks) {}

    /** L'écran ouvert par une action, à rouvrir ou fermer plus tard. */
    public interface Reopen {
        void reopen();

        void close();
    }

    /**
     * Read and reset by takeLabel, so a label names only the next recorded action.
     */
    private static @Nullable String pending;
    private static @Nullable Reopen pendingReopen;
    private static List<Entry> undo = List.of();
    private static List<Entry> redo = List.of();

    private HistoryLog() {}

    /** Étiquette de la prochaine action à enregistrer. */
    public static void label(@Nullable String label) {
        pending = label;
    }

    /** Appliquée seulement si aucune étiquette n'est déjà en attente. */
    public static void labelDefault(String label) {
        // An explicit label already set wins over this generic one.
        if (pending == null) pending = label;
    }

    /** L'écran associé à la prochaine action (nul : aucun). */
    public static void reopen(@Nullable Reopen reopen) {
        pendingReopen = reopen;
    }

    static @Nullable Reopen takeReopen() {
        Reopen r = pendingReopen;
        // One-shot: the screen is handed out once, then cleared.
        pendingReopen = null;
        return r;
    }

    static String takeLabel() {
        // "Modification" when no label was set.
        String l = pending == null ? "Modification" : pending;
        pending = null;
        return l;
    }

    static void set(List<Entry> undoEntries, List<Entry> redoEntries) {
        // Stored as passed, not copied.
        undo = undoEntries;
        redo = redoEntries;
    }

    /** Paliers d'annulation. */
    public static List<Entry> undo() {
        return undo;
    }

    /** Paliers de rétablissement. */
    public static List<Entry> redo() {
        return redo;
    }
}
