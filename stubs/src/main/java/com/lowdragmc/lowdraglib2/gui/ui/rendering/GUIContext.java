// Stand-in for LDLib2's GUIContext: what an element draws with.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.lowdragmc.lowdraglib2.client.font.GlyphBucket;
import com.lowdragmc.lowdraglib2.gui.LDLibFonts;

import net.minecraft.client.gui.GuiGraphics;

public final class GUIContext {
    public final GuiGraphics graphics;

    public GUIContext(GuiGraphics graphics) {
        this.graphics = graphics;
    }

    /** Draws one line of text in the UI font, snapped to the glyph bucket's pixel grid. */
    public void drawText(String text, float x, float y, int color) {
        int bucket = GlyphBucket.select(graphics.pose().last().pose());
        float grid = 1f / (1 << bucket);
        graphics.pose().pushPose();
        graphics.pose().translate(Math.round(x / grid) * grid, Math.round(y / grid) * grid, 0f);
        graphics.drawString(LDLibFonts.font(), text, 0, 0, color, false);
        graphics.pose().popPose();
    }
}
