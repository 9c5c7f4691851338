package dev.pellatec.kubejsstudio.client.ui.screen;

import dev.pellatec.kubejsstudio.client.screen.WorkspaceScreen;

/** The item and block properties editor (tab 3 of the hub). */
public final class PropertiesUi {

    private PropertiesUi() {}

    public static void open() {
        WorkspaceScreen.open(3);
    }
}
