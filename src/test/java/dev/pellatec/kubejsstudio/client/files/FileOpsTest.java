/*
 * Checks the path helpers that decide whether a path lies inside the game root and the directory
 * listing the file browser shows. inRoot and relativize normalise both the root and the candidate,
 * whether relative or absolute. list puts folders before files, which follow in name order, and
 * classify tags each file as text, binary or image.
 */
package dev.pellatec.kubejsstudio.client.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileOpsTest {

    @Test
    void rootChecksNormaliseBothSides() {
        Path root = Path.of("game");
        // The .. is collapsed before comparing, and a relative root still matches an absolute
        // candidate, so kubejs/../config stays inside game.
        assertTrue(FileOps.inRoot(root, root.resolve("kubejs/../config/a.json").toAbsolutePath()));
        // game2 starts with the text "game" but is a sibling folder, so a plain string prefix test
        // would wrongly accept it.
        assertFalse(FileOps.inRoot(root, root.resolve("../game2/a.json")));
        assertEquals(Path.of("config", "a.json").toString(), FileOps.relativize(root.toAbsolutePath(), Path.of("game/./config/a.json")));
    }

    @Test
    void listsFoldersFirstAndClassifiesByContent(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("b.js"), "x");
        Files.write(dir.resolve("A.bin"), new byte[] {1, 0, 2});
        Files.write(dir.resolve("c.png"), new byte[] {0});
        Files.createDirectory(dir.resolve("z"));
        assertEquals(List.of("z", "A.bin", "b.js", "c.png"), FileOps.list(dir).stream().map(p -> p.getFileName().toString()).toList());
        // A.bin holds a zero byte and is binary, while c.png comes out as an image even though its
        // only byte is zero.
        assertEquals(List.of(FileOps.Kind.BINARY, FileOps.Kind.TEXT, FileOps.Kind.IMAGE),
                FileOps.list(dir).stream().skip(1).map(FileOps::classify).toList());
        // Listing a regular file instead of a directory yields an empty list, not an exception.
        assertEquals(List.of(), FileOps.list(dir.resolve("b.js")));
    }
}
