/* Stand-in for Mojang's brigadier (not served): a command that could not be parsed or run. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
