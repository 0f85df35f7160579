// Stand-in for Brigadier's Suggestions: the completions offered for one position of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public record Suggestions(StringRange getRange, List<Suggestion> getList) {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    public static Suggestions empty() {
        return EMPTY;
    }

    public static CompletableFuture<Suggestions> emptyFuture() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    public boolean isEmpty() {
        return getList.isEmpty();
    }

    /** Unions suggestion lists (texts kept once, sorted case-insensitively) over their joint span. */
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        // A single Suggestions is rebuilt here, whereas Brigadier's merge returns it unchanged
        // when it is given just one.
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        LinkedHashSet<Suggestion> texts = new LinkedHashSet<>();
        for (Suggestions s : all) {
            if (s.isEmpty()) continue;
            start = Math.min(start, s.getRange.getStart());
            end = Math.max(end, s.getRange.getEnd());
            texts.addAll(s.getList);
        }
        if (texts.isEmpty()) return EMPTY;
        StringRange range = StringRange.between(start, end);
        List<Suggestion> widened = new ArrayList<>();
        for (Suggestion s : texts) {
            String text = input.substring(start, s.getRange().getStart()) + s.getText()
                + input.substring(s.getRange().getEnd(), end);
            Suggestion w = new Suggestion(range, text);
            if (!widened.contains(w)) widened.add(w);
        }
        widened.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(range, widened);
    }
}
