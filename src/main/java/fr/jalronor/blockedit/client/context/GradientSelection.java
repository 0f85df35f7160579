package fr.jalronor.blockedit.client.context;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;

import org.jspecify.annotations.Nullable;

/** Current gradient selection: the source/target blocks and the step count. Endpoints are
 * remembered by block id until the swatch cache can resolve them. */
public final class GradientSelection {
    public static BlockColors.@Nullable Entry from, to;
    /**
     * Always kept in 2..9 through setSteps.
     */
    private static int steps = 9;

    // Pending endpoint ids, resolved lazily against the swatch cache (see `resolve`).
    private static @Nullable String savedFrom, savedTo;

    private GradientSelection() {}

    /** Restores the remembered endpoints and step count. */
    public static void load(@Nullable String from, @Nullable String to, int stepCount) {
        savedFrom = from;
        savedTo = to;
        setSteps(stepCount);
    }

    /** Matches the remembered endpoint ids against the swatch cache. No-op until there is
     * something pending. */
    public static void resolve() {
        // Returns at once when nothing is pending, so repeated preview() calls skip the scan.
        if (savedFrom == null && savedTo == null) return;
        for (BlockColors.Entry e : BlockColors.all()) {
            String id = BuiltInRegistries.BLOCK.getKey(e.block()).toString();
            // An id that matches no cached entry leaves that endpoint unchanged.
            if (id.equals(savedFrom)) from = e;
            if (id.equals(savedTo)) to = e;
        }
        // Cleared after a single pass, matched or not, so an unmatched id is not tried again.
        savedTo = null; // resolved (or no longer available) — drop the pending ids
        savedFrom = null;
    }

    public static @Nullable String fromId() {
        // Falls back to the pending id, so the remembered endpoint is still reported before it has
        // been resolved.
        return from != null ? BuiltInRegistries.BLOCK.getKey(from.block()).toString() : savedFrom;
    }

    public static @Nullable String toId() {
        return to != null ? BuiltInRegistries.BLOCK.getKey(to.block()).toString() : savedTo;
    }

    public static int steps() {
        return steps;
    }

    public static void setSteps(int s) {
        steps = Math.clamp(s, 2, 9);
    }

    /** The gradient blocks for the current endpoints, or empty if either is missing. */
    public static List<BlockColors.Entry> preview() {
        resolve();
        return from == null || to == null ? List.of() : BlockColors.gradient(from, to, steps);
    }

    /** Gives the gradient blocks, the Nth one at index N. Returns false if a give failed or there
     * was nothing to give. */
    public static boolean apply() {
        List<BlockColors.Entry> p = preview();
        for (int i = 0; i < p.size(); i++) {
            // Stops at the first failed give. Blocks given before it stay given.
            if (!BlockColors.give(p.get(i).stack(), i)) return false;
        }
        // An empty preview, with an endpoint missing, counts as a failure.
        return !p.isEmpty();
    }
}
