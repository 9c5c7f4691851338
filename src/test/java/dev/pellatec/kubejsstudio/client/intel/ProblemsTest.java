/*
 * Checks that problems in a client script reach the game log. The test writes a script under the
 * game folder, advances the game with tick input and keeps the script-problem lines captured from
 * standard output. Problems are logged per file change: after a rewrite with a newer modified
 * time, only problems not seen before are logged. A further tick with no change logs nothing.
 */
package dev.pellatec.kubejsstudio.client.intel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.game.Game;

class ProblemsTest {

    /** The game log's script-problem lines about the test's script while {@code input} runs. */
    static List<String> logged(String input) {
        // System.out is swapped for a buffer around the input and restored in finally, so a
        // failing input never leaves output redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Game.input(input);
        } finally {
            System.setOut(out);
        }
        // substring(31) drops the 31-character prefix "[kubejsstudio] Script problem: ", leaving
        // path:row:col: severity: message.
        return buf.toString().lines().filter(l -> l.startsWith("[kubejsstudio] Script problem: kubejs/client_scripts/problems_test.js"))
                .map(l -> l.substring(31)).toList();
    }

    @Test
    void newScriptProblemsGoToTheLog() throws Exception {
        Game.start(Path.of("target", "test-game"), "create");
        Path file = Game.gameDir().resolve("kubejs/client_scripts/problems_test.js");
        Files.createDirectories(file.getParent());
        String name = "kubejs/client_scripts/problems_test.js:";
        try {
            Files.writeString(file, "ServerEvents.recipes(event => {\n  Item.of('minecraft:nope')\n})\n");
            // Log positions are 1-based: the id's opening quote is at index 10 of row 2, shown as
            // column 11, and "recipes" starts at index 13 of row 1, shown as column 14.
            assertEquals(List.of(name + "2:11: warning: Unknown item id: minecraft:nope",
                    name + "1:14: warning: ServerEvents.recipes does not fire in client scripts (server only)"),
                    logged("tick 41"));
            // a change is checked again, and only what is new is logged
            Files.writeString(file, "ServerEvents.recipes(event => {\n  Item.of('minecraft:nope')\n})\n)\n");
            // The modified time is set 5 seconds ahead so the rewrite counts as a change.
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
            // The stray ")" on row 4 is new, while the two warnings still present are not logged
            // again.
            assertEquals(List.of(name + "4:1: error: syntax error"), logged("tick 41"));
            assertEquals(List.of(), logged("tick 41"));
        } finally {
            Files.delete(file);
        }
    }
}
