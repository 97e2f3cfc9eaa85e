// Stand-in of the host (brigadier, as shipped with Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (clazz.isPrimitive()) clazz = wrap(clazz);
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return clazz.cast(value);
    }

    /**
     * Only int, double, float, boolean and long are mapped; brigadier also maps byte, short and
     * char, which here fail the instance check with an IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private static <V> Class<V> wrap(Class<V> c) {
        if (c == int.class) return (Class<V>) Integer.class;
        if (c == double.class) return (Class<V>) Double.class;
        if (c == float.class) return (Class<V>) Float.class;
        if (c == boolean.class) return (Class<V>) Boolean.class;
        if (c == long.class) return (Class<V>) Long.class;
        return c;
    }
}
