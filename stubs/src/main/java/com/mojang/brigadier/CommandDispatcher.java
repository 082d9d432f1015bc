// Stand-in for Brigadier's CommandDispatcher: parses and runs command lines against a tree of literal and argument nodes (no redirects or forks); not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.CommandContextBuilder.ParsedNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
        new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
        new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
        new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw (parse.getContext().getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext().build();
        if (context.getCommand() == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        // Runs the one command and returns its result; Brigadier's execute also reports each
        // result to the dispatcher's result consumer.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(soFar.getSource())) continue;
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(soFar, new StringReader(original), errors);
        potentials.sort((a, b) -> {
            if (a.getReader().canRead() != b.getReader().canRead()) return a.getReader().canRead() ? 1 : -1;
            return Boolean.compare(!a.getExceptions().isEmpty(), !b.getExceptions().isEmpty());
        });
        return potentials.get(0);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        List<ParsedNode<S>> nodes = parse.getContext().getNodes();
        CommandNode<S> parent = root;
        int start = 0;
        if (!nodes.isEmpty()) {
            ParsedNode<S> last = nodes.get(nodes.size() - 1);
            if (last.end() < input.length()) {
                parent = last.node();
                start = last.end() + 1;
            } else {
                if (nodes.size() > 1) parent = nodes.get(nodes.size() - 2).node();
                start = last.start();
            }
        }
        CommandContext<S> context = parse.getContext().build();
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getContext().getSource())) continue;
            try {
                // Each child's suggestions are awaited here in turn, and the merge comes back
                // already complete, where Brigadier returns a future that completes once every
                // child's future has.
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
