/*
 * Per-tab state for one open file: path, kind, an optional code editor and image view,
 * modification time and preview and pinned flags; dirty and close delegate to the views.
 */
package dev.pellatec.kubejsstudio.client.screen;

import dev.pellatec.kubejsstudio.client.files.FileOps;

import java.nio.file.Path;

/** One open editor tab. */
final class Buffer {
    final Path path;
    final FileOps.Kind kind;
    CodeEditor editor;
    ImageView image;
    /** File modification time. */
    long mtime;
    boolean preview;
    boolean pinned;

    Buffer(Path path, FileOps.Kind kind) {
        this.path = path;
        this.kind = kind;
    }

    boolean dirty() {
        // A buffer with no editor is never dirty.
        return editor != null && editor.dirty;
    }

    String name() {
        return path.getFileName().toString();
    }

    void close() {
        if (image != null) {
            image.close();
        }
    }
}
