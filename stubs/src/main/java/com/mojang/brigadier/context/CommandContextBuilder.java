// Stand-in for Brigadier's CommandContextBuilder: what the stand-in's parser needs; not the real library.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {}

    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source) { this.source = source; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public S getSource() { return source; }
    public List<ParsedNode<S>> getNodes() { return nodes; }

    /**
     * These three return nothing, unlike Brigadier's withArgument, withNode and withCommand, which
     * return the builder for chaining and take a ParsedArgument or a range.
     */
    public void withArgument(String name, Object value) { arguments.put(name, value); }
    public void withNode(CommandNode<S> node, int start, int end) { nodes.add(new ParsedNode<>(node, start, end)); }
    public void withCommand(Command<S> command) { this.command = command; }

    public CommandContext<S> build() { return new CommandContext<>(source, Map.copyOf(arguments), command); }
}
