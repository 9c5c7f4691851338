package dev.pellatec.kubejsstudio.client.ui.screen;

import dev.pellatec.kubejsstudio.client.screen.FilesScreen;
import dev.pellatec.kubejsstudio.client.screen.WorkspaceScreen;

/** The instance's files and the script editor (tab 4 of the hub). */
public final class FilesUi {

    /** Client ticks between autosaves (5 seconds). */
    private static final int AUTOSAVE_TICKS = 100;
    private static int ticks;

    private FilesUi() {}

    public static void open() {
        WorkspaceScreen.open(4);
    }

    /** Runs every client tick; every few seconds the Files tab saves its dirty open buffers. */
    public static void autosaveTick() {
        if (++ticks % AUTOSAVE_TICKS == 0) FilesScreen.autosave();
    }
}
