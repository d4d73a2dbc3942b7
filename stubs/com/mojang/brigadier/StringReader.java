/* Stand-in for Mojang's brigadier (not served): a cursor over the command text. */
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.IntPredicate;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    /** Reads the run of characters the predicate accepts; empty when none does. */
    public String readWhile(IntPredicate accepted) {
        int start = cursor;
        while (canRead() && accepted.test(peek())) cursor++;
        return string.substring(start, cursor);
    }

    public String readUnquotedString() {
        return readWhile(c -> c != ' ');
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String text = readWhile(c -> c == '-' || Character.isDigit(c));
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid integer '" + text + "'");
        }
    }

    /** An error that points at the current position of the command text. */
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + cursor + ": "
                + string.substring(0, Math.min(cursor, string.length())) + "<--[HERE]");
    }
}
