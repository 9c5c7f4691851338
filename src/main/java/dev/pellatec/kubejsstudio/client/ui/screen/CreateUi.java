package dev.pellatec.kubejsstudio.client.ui.screen;

import dev.pellatec.kubejsstudio.client.screen.WorkspaceScreen;
import dev.pellatec.kubejsstudio.compat.Compat;

/** The recipe builder on the Create mod's forms; without Create, the recipe builder as it is. */
public final class CreateUi {

    private CreateUi() {}

    public static void open() {
        if (Compat.CREATE) WorkspaceScreen.openCreate();
        else WorkspaceScreen.open(0);
    }
}
