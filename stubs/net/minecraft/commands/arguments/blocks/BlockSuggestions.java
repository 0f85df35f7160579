// Suggestions for the block state/predicate arguments (part of the BlockStateParser stand-in): block ids (and #tags),
// then property names and values inside [...].
package net.minecraft.commands.arguments.blocks;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

final class BlockSuggestions {
    private BlockSuggestions() {}

    static CompletableFuture<Suggestions> suggest(HolderLookup<Block> blocks, SuggestionsBuilder builder, boolean tags) {
        String rem = builder.getRemaining().toLowerCase(Locale.ROOT);
        int open = rem.indexOf('[');
        // Only ids and tags are offered in this stub; Minecraft also suggests the opening [ or {
        // once an id is complete, and later the comma and closing ].
        if (open < 0) {
            blocks.listElementIds().map(k -> k.identifier()).forEach(id -> offer(builder, rem, id));
            if (tags) blocks.listTagIds().forEach(t -> {
                String s = "#" + t.location();
                if (s.startsWith(rem) || ("#" + t.location().getPath()).startsWith(rem)) builder.suggest(s);
            });
            return builder.buildFuture();
        }
        // Tags get no property suggestions in this stub, while Minecraft offers property names for
        // them too.
        if (rem.startsWith("#") || rem.contains("]")) return builder.buildFuture();
        Identifier id = Identifier.tryParse(rem.substring(0, open));
        var block = id == null ? null : blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value()).orElse(null);
        if (block == null) return builder.buildFuture();
        int partStart = Math.max(rem.lastIndexOf(','), open) + 1;
        String part = rem.substring(partStart).trim();
        SuggestionsBuilder sub = builder.createOffset(builder.getStart() + partStart);
        int eq = part.indexOf('=');
        if (eq < 0) {
            for (Property<?> p : block.getStateDefinition().getProperties())
                if (p.getName().startsWith(part)) sub.suggest(p.getName() + "=");
        } else {
            Property<?> p = block.getStateDefinition().getProperty(part.substring(0, eq));
            if (p != null) for (String v : names(p))
                if (v.startsWith(part.substring(eq + 1))) sub.suggest(part.substring(0, eq + 1) + v);
        }
        return sub.buildFuture();
    }

    private static <T extends Comparable<T>> java.util.List<String> names(Property<T> p) {
        return p.getPossibleValues().stream().map(p::getName).toList();
    }

    private static void offer(SuggestionsBuilder b, String rem, Identifier id) {
        String full = id.toString();
        if (full.startsWith(rem) || id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && id.getPath().startsWith(rem)) b.suggest(full);
    }
}
