// Stand-in for KubeJS's script console (the "console" global): writes to standard output.
package dev.latvian.mods.kubejs.util;

import dev.latvian.mods.kubejs.typings.Info;

import java.util.Arrays;
import java.util.stream.Collectors;

@Info("Script logger; writes to the game log")
public final class ConsoleJS {
    @Info("Print a message to the log")
    public void log(Object... message) {
        print("INFO", message);
    }

    @Info("Print a warning to the log")
    public void warn(Object... message) {
        print("WARN", message);
    }

    @Info("Print an error to the log")
    public void error(Object... message) {
        print("ERROR", message);
    }

    private static void print(String level, Object[] message) {
        // Lines go only to standard output with a level prefix, whereas KubeJS's console also
        // writes its script log files.
        System.out.println("[kubejs] [" + level + "] "
                + Arrays.stream(message).map(String::valueOf).collect(Collectors.joining(" ")));
    }
}
