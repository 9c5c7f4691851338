// Stand-in for LDLib2's LDLibFonts: the font that UI elements draw their text with.
package com.lowdragmc.lowdraglib2.gui;

import net.minecraft.client.gui.Font;

public final class LDLibFonts {
    private LDLibFonts() {}

    /** LDLib's own font, apart from Minecraft's. */
    private static final Font FONT = new Font("DejaVu Sans");

    public static Font font() {
        return FONT;
    }
}
