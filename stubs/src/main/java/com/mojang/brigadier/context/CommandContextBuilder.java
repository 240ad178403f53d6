// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Collects what parsing found, then builds the {@link CommandContext}. */
public class CommandContextBuilder<S> {
    private final S source;
    private final CommandNode<S> rootNode;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private final List<StringRange> nodeRanges = new ArrayList<>();
    private Command<S> command;
    private StringRange range;

    public CommandContextBuilder(CommandNode<S> rootNode, S source, int start) { this.rootNode = rootNode; this.source = source; this.range = StringRange.at(start); }

    public S getSource() { return source; }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) { arguments.put(name, argument); return this; }

    public CommandContextBuilder<S> withCommand(Command<S> command) { this.command = command; return this; }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange nodeRange) {
        nodes.add(node);
        nodeRanges.add(nodeRange);
        range = new StringRange(Math.min(range.start(), nodeRange.start()), Math.max(range.end(), nodeRange.end()));
        return this;
    }

    public List<CommandNode<S>> getNodes() { return nodes; }

    public List<StringRange> getNodeRanges() { return nodeRanges; }

    public StringRange getRange() { return range; }

    public Command<S> getCommand() { return command; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(rootNode, source, range.start());
        copy.command = command;
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.nodeRanges.addAll(nodeRanges);
        copy.range = range;
        return copy;
    }

    public CommandContext<S> build(String input) { return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, List.copyOf(nodes), range); }
}
