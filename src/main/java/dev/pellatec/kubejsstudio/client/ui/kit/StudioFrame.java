package dev.pellatec.kubejsstudio.client.ui.kit;

import dev.pellatec.kubejsstudio.client.screen.WorkspaceScreen;

import net.minecraft.client.Minecraft;

/** The project shell: the studio's tabs over one cached hub. */
public final class StudioFrame {

    private StudioFrame() {}

    /** Shows the tab left open last, with its state as it was left. */
    public static void openLast() {
        Minecraft.getInstance().setScreen(WorkspaceScreen.restore());
    }
}
