// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateParser: reads and writes block states as
// "namespace:id[prop=value,...]{nbt}"; with tags allowed, "#namespace:tag[...]" as well.
package net.minecraft.commands.arguments.blocks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
    private final HolderLookup<Block> blocks;
    private final StringReader reader;
    private final boolean allowNbt;

    private BlockStateParser(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) {
        this.blocks = blocks; this.reader = reader; this.allowNbt = allowNbt;
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {}
    public record TagResult(TagKey<Block> tag, Map<String, String> vagueProperties, CompoundTag nbt) {}

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(blocks, new StringReader(text), allowNbt);
    }
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        try {
            return new BlockStateParser(blocks, reader, allowNbt).parseBlock();
        } catch (CommandSyntaxException e) {
            reader.setCursor(start);
            throw e;
        }
    }
    /** A block result, or (when the text starts with '#') a tag result. Exactly one of the two is present. */
    public static Either parseForTesting(HolderLookup<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        // Unlike parseForBlock, a failure here leaves the reader wherever parsing stopped;
        // Minecraft puts the cursor back to the start in both methods.
        BlockStateParser p = new BlockStateParser(blocks, reader, allowNbt);
        if (reader.canRead() && reader.peek() == '#') return new Either(null, p.parseTag());
        return new Either(p.parseBlock(), null);
    }
    public record Either(BlockResult block, TagResult tag) {}

    /** "namespace:id" plus the properties in name order, e.g. minecraft:oak_stairs[facing=north,half=bottom,...]. */
    public static String serialize(BlockState state) {
        StringBuilder sb = new StringBuilder(state.getBlock().builtInRegistryHolder().key().identifier().toString());
        if (!state.getProperties().isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Property<?> p : state.getProperties()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(p.getName()).append('=').append(valueName(state, p));
            }
            sb.append(']');
        }
        return sb.toString();
    }
    private static <T extends Comparable<T>> String valueName(BlockState s, Property<T> p) { return p.getName(s.getValue(p)); }

    private static CommandSyntaxException error(StringReader r, String msg) {
        return new SimpleCommandExceptionType(new LiteralMessage(msg)).createWithContext(r);
    }

    private Identifier readId() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String s = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(s);
        if (s.isEmpty() || id == null) {
            reader.setCursor(start);
            throw error(reader, "Invalid ID");
        }
        return id;
    }
    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    private BlockResult parseBlock() throws CommandSyntaxException {
        int start = reader.getCursor();
        Identifier id = readId();
        Optional<Holder.Reference<Block>> h = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (h.isEmpty()) {
            reader.setCursor(start);
            throw error(reader, "Unknown block type '" + id + "'");
        }
        Block block = h.get().value();
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> props = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int ks = reader.getCursor();
                String key = reader.readString();
                Property<?> p = block.getStateDefinition().getProperty(key);
                if (p == null) {
                    reader.setCursor(ks);
                    throw error(reader, "Block " + id + " does not have property '" + key + "'");
                }
                if (props.containsKey(p)) {
                    reader.setCursor(ks);
                    throw error(reader, "Property '" + key + "' can only be set once for block " + id);
                }
                reader.skipWhitespace();
                if (!reader.canRead() || reader.peek() != '=') throw error(reader, "Expected value for property '" + key + "' on block " + id);
                reader.skip();
                reader.skipWhitespace();
                int vs = reader.getCursor();
                String value = reader.readString();
                Optional<? extends Comparable<?>> v = p.getValue(value);
                if (v.isEmpty()) {
                    reader.setCursor(vs);
                    throw error(reader, "Block " + id + " does not accept '" + value + "' for " + key + " property");
                }
                props.put(p, v.get());
                state = set(state, p, v.get());
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') { reader.skip(); continue; }
                if (!reader.canRead() || reader.peek() != ']') throw error(reader, "Expected closing ] for block state properties");
            }
            if (!reader.canRead()) throw error(reader, "Expected closing ] for block state properties");
            reader.skip();
        }
        CompoundTag nbt = null;
        if (allowNbt && reader.canRead() && reader.peek() == '{') nbt = TagParser.parseCompoundAsArgument(reader);
        return new BlockResult(state, props, nbt);
    }

    private TagResult parseTag() throws CommandSyntaxException {
        int start = reader.getCursor();
        reader.expect('#');
        Identifier id = readId();
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, id);
        if (blocks.listTagIds().noneMatch(t -> t == tag)) {
            reader.setCursor(start);
            throw error(reader, "Unknown block tag '" + id + "'");
        }
        Map<String, String> props = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                String key = reader.readString();
                // The error points just past the repeated key in this stub; Minecraft moves the
                // cursor back to the key's start first.
                if (props.containsKey(key)) throw error(reader, "Property '" + key + "' can only be set once for tag " + id);
                reader.skipWhitespace();
                // A missing '=' gives brigadier's generic expected-symbol error in this stub;
                // Minecraft reports the same "Expected value for property" error as for blocks.
                reader.expect('=');
                reader.skipWhitespace();
                props.put(key, reader.readString());
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') { reader.skip(); continue; }
                if (!reader.canRead() || reader.peek() != ']') throw error(reader, "Expected closing ] for block state properties");
            }
            if (!reader.canRead()) throw error(reader, "Expected closing ] for block state properties");
            reader.skip();
        }
        CompoundTag nbt = null;
        if (allowNbt && reader.canRead() && reader.peek() == '{') nbt = TagParser.parseCompoundAsArgument(reader);
        return new TagResult(tag, props, nbt);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState set(BlockState s, Property p, Comparable v) { return s.setValue(p, v); }
}
