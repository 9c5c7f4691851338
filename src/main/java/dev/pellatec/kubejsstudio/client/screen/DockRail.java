/*
 * Narrow vertical button that fetches its label from a supplier every frame and draws it as
 * vertical text centered in the rail; pressing works as in a vanilla Button.
 */
package dev.pellatec.kubejsstudio.client.screen;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Narrow clickable rail with a vertical label. */
final class DockRail extends Button {
    private final Supplier<String> label;

    DockRail(int x, int y, int w, int h, Supplier<String> label, OnPress onPress) {
        super(x, y, w, h, Component.empty(), onPress, DEFAULT_NARRATION);
        this.label = label;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // isHoveredOrFocused highlights a keyboard-focused rail the same way as a hovered one.
        boolean hov = isHoveredOrFocused();
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, hov ? Theme.BTN_HOVER : Theme.CARD_BG);
        g.renderOutline(x, y, width, height, hov ? Theme.ACCENT : Theme.EDGE);
        Font font = Minecraft.getInstance().font;
        // Only the center point is passed, so the placement of the vertical text is left to
        // Theme.vtext.
        Theme.vtext(g, font, label.get().toUpperCase(Locale.ROOT),
                x + width / 2, y + height / 2, hov ? Theme.TEXT : Theme.TEXT_DIM);
    }
}
