// Stand-in for brigadier's CommandDispatcher: a tree of literals; a command string is its words separated by spaces.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Walks the words of {@code input} down the tree and runs the command of the node reached. */
    public int execute(String input) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int pos = 0;
        for (String word : input.trim().split(" +")) {
            CommandNode<S> next = node.getChild(word);
            if (next == null) {
                throw new CommandSyntaxException((node == root ? "Unknown command" : "Incorrect argument for command")
                        + " at position " + pos + ": " + input);
            }
            node = next;
            pos += word.length() + 1;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>());
    }
}
