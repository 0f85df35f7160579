// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateArgument: the brigadier argument
// "<block state>" parsed with BlockStateParser (NBT allowed), suggesting block ids and property names/values.
package net.minecraft.commands.arguments.blocks;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public class BlockStateArgument implements ArgumentType<BlockInput> {
    private final HolderLookup<Block> blocks;

    public BlockStateArgument(CommandBuildContext context) { blocks = context.lookupOrThrow(Registries.BLOCK); }

    public static BlockStateArgument block(CommandBuildContext context) { return new BlockStateArgument(context); }
    public static BlockInput getBlock(CommandContext<?> ctx, String name) { return ctx.getArgument(name, BlockInput.class); }

    @Override public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        BlockStateParser.BlockResult r = BlockStateParser.parseForBlock(blocks, reader, true);
        return new BlockInput(r.blockState(), r.properties().keySet(), r.nbt());
    }
    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder builder) {
        return BlockSuggestions.suggest(blocks, builder, false);
    }
    @Override public Collection<String> getExamples() { return List.of("stone", "minecraft:stone", "stone[foo=bar]", "foo{bar=baz}"); }
}
