package dev.pellatec.kubejsstudio.client.screen;

import dev.pellatec.kubejsstudio.core.op.Backend;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Full-width output mode selector: solid color so its state never reads as disabled,
 * amber for KubeJS, teal for the other backend.
 */
final class OutputButton extends FlatButton {

    private final Supplier<Backend> state;

    OutputButton(int x, int y, int w, Supplier<Backend> state, Button.OnPress onPress) {
        super(x, y, w, 18, Component.empty(), onPress);
        this.state = state;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
        // State is read every frame, so the label follows backend changes without rebuilding the
        // button.
        Backend b = state.get();
        // Any backend other than KUBEJS gets the teal scheme.
        boolean kube = b == Backend.KUBEJS;
        boolean hov = isHoveredOrFocused();
        // Hover only lightens the colors, so the button never looks disabled.
        int bg = kube ? (hov ? 0xFF553B14 : 0xFF3A2810) : (hov ? 0xFF1D4252 : 0xFF14303B);
        int border = kube ? 0xFFE0922E : 0xFF3FA9BE;
        int color = kube ? (hov ? 0xFFFFC877 : 0xFFFFB454) : (hov ? 0xFF9FE4EF : 0xFF7FD8E6);
        g.fill(getX(), getY(), getX() + width, getY() + height, bg);
        g.renderOutline(getX(), getY(), width, height, border);
        Font font = Minecraft.getInstance().font;
        // Truncation guard for narrow panels (keeps the label inside the button).
        String label = font.plainSubstrByWidth("Output: " + b.label, width - 6);
        // Centers the label horizontally and centers the 8px font line vertically.
        g.drawString(font, label, getX() + (width - font.width(label)) / 2,
                getY() + (height - 8) / 2, color, false);
    }
}
