package dev.pellatec.kubejsstudio.client.ui.screen;

import dev.pellatec.kubejsstudio.client.screen.WorkspaceScreen;

/** The recipe builder (tab 0 of the hub). */
public final class RecipesUi {

    private RecipesUi() {}

    public static void open() {
        WorkspaceScreen.open(0);
    }

    /** The recipe builder with recipe {@code id} loaded for override (the viewers' edit buttons). */
    public static void open(String id) {
        WorkspaceScreen.openRecipe(id);
    }
}
