package dev.pellatec.kubejsstudio.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Flat themed button: a fill, a 1 px frame and the centred label. */
class FlatButton extends Button {

    /** Hover help, drawn by the screen's own tooltip pass (null for none). */
    String help;
    /** Call to action (Queue, Apply): accent fill. */
    boolean primary;
    /** Latched on, as a toggle or the chosen one of a pair. */
    boolean selected;

    FlatButton(int x, int y, int w, int h, Component message, Button.OnPress onPress) {
        super(x, y, w, h, message, onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        boolean hov = isHoveredOrFocused();
        int bg, border, color;
        // Disabled wins over every other look, and primary over selected.
        if (!active) { bg = Theme.BTN_DISABLED; border = Theme.EDGE; color = Theme.TEXT_MUTED; }
        else if (primary) { bg = Theme.ACCENT; border = Theme.ACCENT; color = Theme.ON_ACCENT; }
        else if (selected) { bg = Theme.ACCENT_DIM; border = Theme.ACCENT; color = Theme.ACCENT; }
        else if (hov) { bg = Theme.BTN_HOVER; border = Theme.ACCENT; color = Theme.TEXT; }
        else { bg = Theme.BTN; border = Theme.EDGE; color = Theme.TEXT_DIM; }
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, bg);
        // A hovered primary button only lightens.
        if (active && primary && hov) g.fill(x, y, x + width, y + height, Theme.HIGHLIGHT);
        g.renderOutline(x, y, width, height, border);
        Font font = Minecraft.getInstance().font;
        String label = font.plainSubstrByWidth(getMessage().getString(), width - 6);
        g.drawString(font, label, x + (width - font.width(label)) / 2, y + (height - 8) / 2, color, false);
    }
}
