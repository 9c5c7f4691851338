package dev.pellatec.kubejsstudio.client.ui.screen;

import dev.pellatec.kubejsstudio.client.screen.WorkspaceScreen;

/** The loot table editor (tab 2 of the hub). */
public final class LootUi {

    private LootUi() {}

    public static void open() {
        WorkspaceScreen.open(2);
    }
}
