/*
 * Stand-in for Mojang's brigadier (not served): holds the registered command trees, parses a
 * command line word by word down the tree, literals before arguments, and runs the command of the
 * node it ends on. Nodes a source may not use are not seen. It also offers the completions of a
 * command line's last word, as the chat does while a command is typed.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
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
        ArgumentBuilder<S, ?> node = walk(reader, source, arguments);
        if (node == root || node.getCommand() == null) throw reader.error("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** What the last word of the line may be: the matching literals and arguments' suggestions. */
    public List<String> suggest(String input, S source) throws CommandSyntaxException {
        int cut = input.lastIndexOf(' ');
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = cut < 0 ? root : walk(new StringReader(input.substring(0, cut)), source, arguments);
        String typed = input.substring(cut + 1);
        List<String> completions = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().startsWith(typed))
                completions.add(literal.getLiteral());
            if (!(child instanceof RequiredArgumentBuilder<?, ?>)) continue;
            @SuppressWarnings("unchecked")
            SuggestionProvider<S> provider = ((RequiredArgumentBuilder<S, ?>) child).getSuggestionsProvider();
            if (provider != null) completions.addAll(provider.getSuggestions(
                    new CommandContext<>(source, arguments), new SuggestionsBuilder(typed)).join().texts());
        }
        return completions;
    }

    /** Parses the whole line down the tree and returns the node it ends on. */
    private ArgumentBuilder<S, ?> walk(StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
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
        return node;
    }
}
