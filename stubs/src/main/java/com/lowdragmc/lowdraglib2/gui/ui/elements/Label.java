// Stand-in for LDLib2's Label: text, wrapped at the box width or cropped to one line.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.LDLibFonts;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class Label extends UIElement {
    public static final class TextStyle {
        private TextWrap wrap = TextWrap.WRAP;
        public TextStyle textWrap(TextWrap wrap) { this.wrap = wrap; return this; }
    }

    private final TextStyle textStyle = new TextStyle();
    private String text = "";

    /** {@code translate}: the text is a translation key. */
    public Label setText(String text, boolean translate) {
        this.text = translate ? Component.translatable(text).getString() : text;
        return this;
    }

    public Label textStyle(Consumer<TextStyle> configure) { configure.accept(textStyle); return this; }

    /** The lines drawn in {@code width} (one cropped line for HIDE; no limit at width 0). */
    private List<String> lines(float width) {
        Font font = LDLibFonts.font();
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            if (textStyle.wrap == TextWrap.HIDE) {
                out.add(width > 0 ? font.plainSubstrByWidth(para, (int) width) : para);
                break;
            }
            String line = "";
            for (String word : para.split(" ", -1)) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && width > 0 && font.width(next) > width) { out.add(line); line = word; }
                else line = next;
            }
            out.add(line);
        }
        return out;
    }

    @Override
    protected float[] contentSize() {
        Font font = LDLibFonts.font();
        int w = 0;
        for (String l : text.split("\n")) w = Math.max(w, font.width(l));
        return new float[] {w, lines(getContentWidth()).size() * font.lineHeight};
    }

    @Override
    public void drawContents(GUIContext ctx) {
        int color = computeStyle().textColor(0xFFE0E0E0);
        float y = getContentY();
        for (String l : lines(getContentWidth())) {
            ctx.drawText(l, getContentX(), y, color);
            y += LDLibFonts.font().lineHeight;
        }
    }
}
