// Stand-in for Minecraft's CommandSourceStack: who runs a command; feedback goes to the game log.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {

    public void sendFailure(Component message) {
        System.out.println("[Command] " + message.getString());
    }
}
