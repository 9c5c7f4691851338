// Stand-in for LDLib2's Button: a text button that runs its action on a left click.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.LDLibFonts;
import com.lowdragmc.lowdraglib2.gui.ui.Style;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

public class Button extends UIElement {
    private String text = "";
    private Runnable onClick = () -> {};

    public Button() {
        layout(l -> l.paddingAll(3f));
        addEventListener("mouseClick", e -> {
            if (e.button == 0) { onClick.run(); e.stopPropagation(); }
        });
    }

    public Button setText(String text) { this.text = text; return this; }

    public Button setOnClick(Runnable onClick) { this.onClick = onClick; return this; }

    @Override
    protected void defaultStyle(Style s) { s.background(0xFF3A3A3A).border(0xFF5A5A5A); }

    @Override
    protected float[] contentSize() {
        return new float[] {LDLibFonts.font().width(text), LDLibFonts.font().lineHeight - 1};
    }

    @Override
    public void drawContents(GUIContext ctx) {
        var mui = getModularUI();
        if (mui != null && mui.getLastHoveredElement() == this)
            ctx.graphics.fill(Math.round(getX()), Math.round(getY()), Math.round(getX() + getWidth()),
                    Math.round(getY() + getHeight()), 0x30FFFFFF);
        float x = getContentX() + (getContentWidth() - LDLibFonts.font().width(text)) / 2;
        ctx.drawText(text, x, getContentY(), computeStyle().textColor(0xFFE0E0E0));
    }
}
