/*
 * Stand-in for Mojang's brigadier (not served): holds the registered command trees, parses a
 * command line word by word down the tree, literals before arguments, and runs the command of the
 * node it ends on. Nodes a source may not use are not seen.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument");
                reader.skip();
            }
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException failure = null;
            var children = node.getChildren().stream()
                    .sorted(Comparator.comparing(child -> !(child instanceof LiteralArgumentBuilder))).toList();
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    if (child.parse(reader, arguments) && (!reader.canRead() || reader.peek() == ' ')) {
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException error) {
                    failure = error;
                }
            }
            if (next == null) {
                if (failure != null) throw failure;
                reader.setCursor(start);
                throw reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
            }
            node = next;
        }
        if (node == root || node.getCommand() == null) throw reader.error("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
