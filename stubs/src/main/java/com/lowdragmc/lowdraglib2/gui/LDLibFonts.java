// Stand-in for LDLib2's LDLibFonts: the font that UI elements draw their text with.
package com.lowdragmc.lowdraglib2.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

public final class LDLibFonts {
    private LDLibFonts() {}

    public static Font font() {
        return Minecraft.getInstance().font;
    }
}
