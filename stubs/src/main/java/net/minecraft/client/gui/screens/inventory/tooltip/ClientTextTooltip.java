// Stand-in for Minecraft's ClientTextTooltip: a line of styled text in a tooltip.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

public class ClientTextTooltip implements ClientTooltipComponent {
    private final FormattedCharSequence text;

    public ClientTextTooltip(FormattedCharSequence text) {
        this.text = text;
    }

    @Override
    public int getHeight() {
        return 10;
    }

    @Override
    public int getWidth(Font font) {
        return font.width(text);
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
        // This stub draws the line in renderImage, while Minecraft's text tooltip draws it in
        // renderText.
        graphics.drawString(font, text, x, y, 0xFFFFFFFF, true);
    }
}
