// Stand-in for Brigadier's CommandDispatcher: holds a command tree, parses input against it,
// executes the matched command and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final BuiltInExceptions ERR = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the literal tree; a literal already registered under that name is merged with it. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns whatever node root holds under the built node's name, which after a merge is the
        // node already registered; Brigadier returns the freshly built node instead.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs only the one matched command and returns its value; unlike Brigadier there is no
     * redirect or fork handling and no result consumer.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getRange().isEmpty()) throw ERR.dispatcherUnknownCommand().createWithContext(reader);
            throw ERR.dispatcherUnknownArgument().createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        if (context.getCommand() == null) throw ERR.dispatcherUnknownCommand().createWithContext(reader);
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source, command.getCursor()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(soFar.getSource())) continue;
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException e) {
                    throw ERR.dispatcherParseException().createWithContext(reader, e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw ERR.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            // Always asks for two more characters before going down to the children; Brigadier
            // asks for one when the child redirects, and this stub has no redirects.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            // Best first: the one that read the whole line, then the one without errors.
            potentials.sort(Comparator.<ParseResults<S>, Boolean>comparing(p -> p.getReader().canRead())
                .thenComparing(p -> !p.getExceptions().isEmpty()));
            return potentials.get(0);
        }
        StringReader rest = new StringReader(original);
        rest.setCursor(cursor);
        return new ParseResults<>(soFar, rest, errors);
    }

    /** Completions for the end of the parsed line: the word being typed, or the next one after a space. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        // Picks the parent and start from the last parsed nodes instead of Brigadier's
        // suggestion-context lookup at a cursor, and gives the builder no lowercased input.
        String input = parse.getReader().getString();
        List<ParsedCommandNode<S>> nodes = parse.getContext().getNodes();
        CommandNode<S> parent = root;
        int start;
        if (!parse.getReader().canRead() && !nodes.isEmpty()) {
            ParsedCommandNode<S> last = nodes.get(nodes.size() - 1);
            if (nodes.size() > 1) parent = nodes.get(nodes.size() - 2).getNode();
            start = last.getRange().getStart();
        } else {
            if (!nodes.isEmpty()) parent = nodes.get(nodes.size() - 1).getNode();
            start = parse.getReader().getCursor();
            if (start < input.length() && input.charAt(start) == ' ') start++;
        }
        CommandContext<S> context = parse.getContext().build(input);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getContext().getSource())) continue;
            try {
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // A node that cannot suggest here adds nothing.
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(input, all));
    }
}
