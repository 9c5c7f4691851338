package dev.pellatec.kubejsstudio.client.ui.kit;

import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.client.screen.WorkspaceScreen;

/** The memory kept for one world: the cached tab screens with their lists, and the pending queue. */
public final class StudioSession {

    private StudioSession() {}

    /** The world was left: nothing of it may carry into the next one. */
    public static void clear() {
        WorkspaceScreen.forget();
        Workspace.INSTANCE.pending().clear();
    }

    /** Game data reloaded: the cached screens re-read what they derived from it when next shown. */
    public static void dataReloaded() {
        WorkspaceScreen.markStale();
    }
}
