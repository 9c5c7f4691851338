// Stand-in for brigadier's CommandNode: a literal with its command and child literals.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public class CommandNode<S> {
    private final String name;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, Command<S> command) {
        this.name = name;
        this.command = command;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** Adds a child; a second one of the same name merges into the first. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) old.command = node.command;
        for (CommandNode<S> c : node.getChildren()) old.addChild(c);
    }
}
