// Stand-in for Minecraft 1.20.1 / Forge 47 (not available here): only what this mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/** One parsed command: its source, the arguments by name and the command to run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final List<CommandNode<S>> nodes;
    private final StringRange range;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command, List<CommandNode<S>> nodes, StringRange range) {
        this.source = source; this.input = input; this.arguments = arguments; this.command = command; this.nodes = nodes; this.range = range;
    }

    public S getSource() { return source; }

    public String getInput() { return input; }

    public Command<S> getCommand() { return command; }

    public List<CommandNode<S>> getNodes() { return nodes; }

    public StringRange getRange() { return range; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        ParsedArgument<S, ?> arg = arguments.get(name);
        if (arg == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object result = arg.result();
        if (!box(type).isInstance(result)) throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + type);
        return (V) result;
    }

    /**
     * Boxes only int, boolean, double, float and long; byte, short and char stay primitive, so
     * isInstance fails and getArgument throws for them, whereas real Brigadier boxes those too.
     */
    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        return c == int.class ? Integer.class : c == boolean.class ? Boolean.class : c == double.class ? Double.class : c == float.class ? Float.class : c == long.class ? Long.class : c;
    }
}
