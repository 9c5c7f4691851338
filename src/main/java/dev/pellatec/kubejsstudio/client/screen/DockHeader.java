/*
 * Draws a full-width dock title button whose text is read from a supplier on every render, so the
 * title follows changing state without rebuilding the widget; pressing is handled by the vanilla
 * Button with the given OnPress.
 */
package dev.pellatec.kubejsstudio.client.screen;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Clickable dock title bar. */
final class DockHeader extends Button {
    private final Supplier<String> title;

    DockHeader(int x, int y, int w, int h, Supplier<String> title, OnPress onPress) {
        super(x, y, w, h, Component.empty(), onPress, DEFAULT_NARRATION);
        this.title = title;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hov = isHoveredOrFocused();
        int x = getX(), y = getY();
        int cy = y + height / 2;
        g.fill(x, y, x + width, y + height, hov ? Theme.BTN_HOVER : Theme.CARD_BG);
        g.fill(x, y + height - 1, x + width, y + height, Theme.BORDER);
        g.fill(x + 6, cy - 4, x + 8, cy + 4, Theme.ACCENT); // accent tick before the title
        Font font = Minecraft.getInstance().font;
        // The title is upper-cased and cut to the width minus 16, so it stays clear of the
        // 12-pixel left inset that holds the accent tick.
        String t = font.plainSubstrByWidth(title.get().toUpperCase(Locale.ROOT), width - 16);
        g.drawString(font, t, x + 12, y + (height - 8) / 2, hov ? Theme.TEXT : Theme.TEXT_DIM, false);
    }
}
