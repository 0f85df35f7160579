// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockPredicateArgument: the brigadier argument
// "<block predicate>": a block id or #tag, optional [properties] that must match, optional {nbt} the block entity must contain.
package net.minecraft.commands.arguments.blocks;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockPredicateArgument implements ArgumentType<BlockPredicateArgument.Result> {
    private final HolderLookup<Block> blocks;

    public BlockPredicateArgument(CommandBuildContext context) { blocks = context.lookupOrThrow(Registries.BLOCK); }

    public static BlockPredicateArgument blockPredicate(CommandBuildContext context) { return new BlockPredicateArgument(context); }

    @Override public Result parse(StringReader reader) throws CommandSyntaxException {
        BlockStateParser.Either e = BlockStateParser.parseForTesting(blocks, reader, true);
        if (e.block() != null) {
            BlockStateParser.BlockResult b = e.block();
            return new StatePredicate(b.blockState(), b.properties(), b.nbt());
        }
        return new TagPredicate(e.tag().tag(), e.tag().vagueProperties(), e.tag().nbt());
    }
    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder builder) {
        return BlockSuggestions.suggest(blocks, builder, true);
    }
    @Override public Collection<String> getExamples() { return List.of("stone", "minecraft:stone", "stone[foo=bar]", "#stone", "#stone[foo=bar]{baz=nbt}"); }

    public interface Result extends Predicate<BlockInWorld> {
        boolean requiresNbt();
    }

    /** Whether the block entity's saved data contains every entry of {@code nbt} (nested compounds partially). */
    private static boolean nbtMatches(BlockInWorld b, CompoundTag nbt) {
        if (nbt == null) return true;
        BlockEntity be = b.getEntity();
        return be != null && contains(be.saveWithFullMetadata(b.getLevel() instanceof net.minecraft.world.level.Level l
                ? l.registryAccess() : net.minecraft.core.RegistryAccess.of()), nbt);
    }
    /**
     * Lists and every other non-compound tag must be equal in this stub, whereas Minecraft's
     * partial NBT comparison also accepts a list that merely contains matching elements.
     */
    private static boolean contains(CompoundTag have, CompoundTag want) {
        for (String k : want.keySet()) {
            var w = want.get(k);
            var h = have.get(k);
            if (w instanceof CompoundTag wc) {
                if (!(h instanceof CompoundTag hc) || !contains(hc, wc)) return false;
            } else if (!w.equals(h)) return false;
        }
        return true;
    }

    private record StatePredicate(BlockState state, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) implements Result {
        @Override public boolean test(BlockInWorld b) {
            BlockState s = b.getState();
            if (!s.is(state.getBlock())) return false;
            for (Property<?> p : properties.keySet()) if (s.getValue(p) != state.getValue(p)) return false;
            return nbtMatches(b, nbt);
        }
        @Override public boolean requiresNbt() { return nbt != null; }
    }

    private record TagPredicate(TagKey<Block> tag, Map<String, String> props, CompoundTag nbt) implements Result {
        @Override public boolean test(BlockInWorld b) {
            BlockState s = b.getState();
            if (!s.is(tag)) return false;
            for (Map.Entry<String, String> e : props.entrySet()) {
                Property<?> p = s.getBlock().getStateDefinition().getProperty(e.getKey());
                if (p == null) return false;
                if (!p.getValue(e.getValue()).map(v -> v.equals(s.getValue(p))).orElse(false)) return false;
            }
            return nbtMatches(b, nbt);
        }
        @Override public boolean requiresNbt() { return nbt != null; }
    }
}
