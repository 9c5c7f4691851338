// Stand-in for LDLib2's TextField: an editable line of text with a caret, placeholder and responder.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.LDLibFonts;
import com.lowdragmc.lowdraglib2.gui.ui.Style;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class TextField extends UIElement {
    public static final class TextFieldStyle {
        private Component placeholder = Component.empty();
        public TextFieldStyle placeholder(Component text) { placeholder = text; return this; }
    }

    private final TextFieldStyle fieldStyle = new TextFieldStyle();
    private Consumer<String> responder = s -> {};
    protected String value = "";
    /** Caret position in {@link #value}. */
    protected int cursor;

    public TextField() {
        focusable = true;
        layout(l -> l.paddingAll(3f));
        addEventListener("keyDown", this::onKey);
        addEventListener("charTyped", e -> {
            if (e.character >= ' ') { insert(String.valueOf(e.character)); e.stopPropagation(); }
        });
    }

    public TextField textFieldStyle(Consumer<TextFieldStyle> configure) { configure.accept(fieldStyle); return this; }

    /** Called with the new text after every change. */
    public void setTextResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    public void setText(String text) {
        value = text == null ? "" : text;
        cursor = value.length();
        responder.accept(value);
    }

    protected void insert(String s) {
        value = value.substring(0, cursor) + s + value.substring(cursor);
        cursor += s.length();
        responder.accept(value);
    }

    private void onKey(UIEvent e) {
        switch (e.keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (cursor > 0) { cursor--; delete(); } }
            case GLFW.GLFW_KEY_DELETE -> { if (cursor < value.length()) delete(); }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> { if (!onOtherKey(e.keyCode)) return; }
        }
        e.stopPropagation();
    }

    /** Keys beyond the line editing ones; true when taken. */
    protected boolean onOtherKey(int keyCode) { return false; }

    private void delete() {
        value = value.substring(0, cursor) + value.substring(cursor + 1);
        responder.accept(value);
    }

    @Override
    protected void defaultStyle(Style s) { s.background(0xFF101010).border(isFocused() ? 0xFFA0A0A0 : 0xFF505050); }

    @Override
    protected float[] contentSize() { return new float[] {80, LDLibFonts.font().lineHeight - 1}; }

    /** The visible tail of the line that ends at the caret, and the caret. */
    @Override
    public void drawContents(GUIContext ctx) {
        Font font = LDLibFonts.font();
        int color = computeStyle().textColor(0xFFE0E0E0);
        if (value.isEmpty() && !isFocused()) {
            ctx.drawText(fieldStyle.placeholder.getString(), getContentX(), getContentY(), 0xFF808080);
            return;
        }
        String head = value.substring(0, cursor);
        int w = (int) getContentWidth();
        while (font.width(head) > w - 2 && !head.isEmpty()) head = head.substring(1);
        String shown = font.plainSubstrByWidth(head + value.substring(cursor), w);
        ctx.drawText(shown, getContentX(), getContentY(), color);
        if (isFocused()) {
            int cx = Math.round(getContentX()) + font.width(head);
            ctx.graphics.fill(cx, Math.round(getContentY()) - 1, cx + 1, Math.round(getContentY()) + font.lineHeight - 1, color);
        }
    }
}
