// Stand-in for LDLib2's TextArea: multi-line text editing (Enter breaks the line).
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.LDLibFonts;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import net.minecraft.client.gui.Font;

import org.lwjgl.glfw.GLFW;

public class TextArea extends TextField {

    @Override
    protected boolean onOtherKey(int keyCode) {
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) return false;
        insert("\n");
        return true;
    }

    @Override
    protected float[] contentSize() {
        return new float[] {120, Math.max(3, value.split("\n", -1).length) * LDLibFonts.font().lineHeight};
    }

    @Override
    public void drawContents(GUIContext ctx) {
        Font font = LDLibFonts.font();
        int color = computeStyle().textColor(0xFFE0E0E0);
        String[] lines = value.split("\n", -1);
        int caretLine = value.substring(0, cursor).split("\n", -1).length - 1;
        float y = getContentY();
        for (int i = 0; i < lines.length; i++, y += font.lineHeight) {
            if (y + font.lineHeight > getContentY() + getContentHeight()) break;
            ctx.drawText(font.plainSubstrByWidth(lines[i], (int) getContentWidth()), getContentX(), y, color);
            if (isFocused() && i == caretLine) {
                int col = cursor - value.lastIndexOf('\n', cursor - 1) - 1;
                int cx = Math.round(getContentX()) + font.width(lines[i].substring(0, col));
                ctx.graphics.fill(cx, Math.round(y) - 1, cx + 1, Math.round(y) + font.lineHeight - 1, color);
            }
        }
    }
}
