package dev.pellatec.kubejsstudio.client.ui.kit;

import dev.pellatec.kubejsstudio.client.screen.CodeEditor;

/** The studio's code editors (the Files tab, the recipe source, the JSON sub-editors). */
public final class StudioEditor {

    private StudioEditor() {}

    /** Game data reloaded: the live editors drop the inline icons and decorations they derived from it. */
    public static void dataReloaded() {
        CodeEditor.dataReloaded();
    }
}
