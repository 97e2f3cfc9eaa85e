// Stand-in of the host (brigadier, as shipped with Minecraft 1.21.1): only what Cyvitec Engine, the launcher and the world call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    /** Parses the whole input down the tree (literals before arguments) and runs the command of the last node. */
    public int execute(StringReader input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        Command<S> command = parse(root, input, source, args, true);
        return command.run(new CommandContext<>(source, input.getString(), args, command));
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, boolean isRoot)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() != null && !isRoot) return node.getCommand();
            throw new CommandSyntaxException(new LiteralMessage("Unknown or incomplete command, see below for error"),
                    reader.getString(), reader.getCursor());
        }
        if (!isRoot) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"),
                        reader.getString(), reader.getCursor());
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // Literal children are tried before argument children, and the first child whose remaining
        // input parses is returned at once; brigadier tries only the literal that matches the next
        // word when there is one, otherwise every argument, and ranks their results.
        for (int pass = 0; pass < 2; pass++) {
            for (CommandNode<S> child : node.getChildren()) {
                if ((child instanceof LiteralCommandNode) != (pass == 0) || !child.canUse(source)) continue;
                reader.setCursor(start);
                Map<String, Object> childArgs = new HashMap<>(args);
                try {
                    Object value = child.parse(reader);
                    if (pass == 1) childArgs.put(child.getName(), value);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException(new LiteralMessage("Incorrect argument for command"),
                                reader.getString(), reader.getCursor());
                    }
                    Command<S> found = parse(child, reader, source, childArgs, false);
                    args.putAll(childArgs);
                    return found;
                } catch (CommandSyntaxException e) {
                    if (error == null || e.getCursor() > error.getCursor() || e.getCursor() == error.getCursor() && isLiteralMiss(error)) error = e;
                }
            }
        }
        reader.setCursor(start);
        if (error != null && isLiteralMiss(error)) {
            error = new CommandSyntaxException(new LiteralMessage(isRoot ? "Unknown or incomplete command, see below for error"
                    : "Incorrect argument for command"), reader.getString(), start);
        }
        if (error == null) {
            error = new CommandSyntaxException(new LiteralMessage("Incorrect argument for command"), reader.getString(), start);
        }
        throw error;
    }

    private static boolean isLiteralMiss(CommandSyntaxException e) {
        return e.getRawMessage().getString().startsWith("Expected literal");
    }
}
