package dev.pellatec.kubejsstudio.client.ui.screen;

import dev.pellatec.kubejsstudio.client.screen.WorkspaceScreen;

/** The tag editor (tab 1 of the hub). */
public final class TagsUi {

    private TagsUi() {}

    public static void open() {
        WorkspaceScreen.open(1);
    }
}
