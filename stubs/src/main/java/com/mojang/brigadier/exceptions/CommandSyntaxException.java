// Stand-in for brigadier's CommandSyntaxException: a checked failure to read or run a command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
