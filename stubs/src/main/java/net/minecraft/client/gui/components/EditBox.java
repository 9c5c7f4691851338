// Stand-in for Minecraft's EditBox: a one-line text field with cursor, selection, filter, responder and hint.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.util.Mth;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange();
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    /** Replaces the selection with {@code text}, cut to the room left under the max length. */
    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        int room = maxLength - value.length() + (to - from);
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = new StringBuilder(value).replace(from, to, add).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(from + add.length(), false);
        onValueChange();
    }

    /** Deletes {@code n} characters from the cursor (negative: backwards), or the selection if there is one. */
    public void deleteChars(int n) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int end = Mth.clamp(cursorPos + n, 0, value.length());
        int from = Math.min(cursorPos, end), to = Math.max(cursorPos, end);
        if (from == to) return;
        String next = new StringBuilder(value).delete(from, to).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(from, false);
        onValueChange();
    }

    /** Moves the cursor; the selection's far end stays when {@code select}, else follows. */
    public void moveCursorTo(int pos, boolean select) {
        cursorPos = Mth.clamp(pos, 0, value.length());
        if (!select) highlightPos = cursorPos;
        scrollToCursor();
    }

    public void setHighlightPos(int pos) {
        highlightPos = Mth.clamp(pos, 0, value.length());
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    private void scrollToCursor() {
        if (displayPos > value.length()) displayPos = value.length();
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > innerWidth()) displayPos++;
    }

    private int innerWidth() {
        return width - 8;
    }

    private static boolean allowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private boolean canConsumeInput() {
        // This stub has no editable flag, unlike Minecraft's EditBox, where setEditable(false)
        // also blocks typing and keys.
        return visible && isFocused();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || !allowed(c)) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & 1) != 0, ctrl = (modifiers & 2) != 0;
        // Only select-all, Backspace, Delete, the arrows, Home and End are handled here;
        // Minecraft's box also copies, cuts and pastes with Ctrl+C, X and V, and moves or deletes
        // by word with Ctrl, which this stub does not.
        if (ctrl && key == 65) { // A
            moveCursorToEnd(false);
            setHighlightPos(0);
        } else if (key == 259) { // Backspace
            deleteChars(-1);
        } else if (key == 261) { // Delete
            deleteChars(1);
        } else if (key == 262) { // Right
            moveCursorTo(cursorPos + 1, shift);
        } else if (key == 263) { // Left
            moveCursorTo(cursorPos - 1, shift);
        } else if (key == 268) { // Home
            moveCursorToStart(shift);
        } else if (key == 269) { // End
            moveCursorToEnd(shift);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int px = (int) Math.floor(mouseX) - getX() - 4;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        moveCursorTo(displayPos + font.plainSubstrByWidth(shown, px).length(), false);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        int tx = x + 4;
        int ty = y + (height - 8) / 2;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        if (value.isEmpty() && hint != null) g.drawString(font, hint.getString(), tx, ty, 0xFF707070, true);
        g.drawString(font, shown, tx, ty, 0xE0E0E0, true);
        int end = displayPos + shown.length();
        int lo = Mth.clamp(Math.min(cursorPos, highlightPos), displayPos, end);
        int hi = Mth.clamp(Math.max(cursorPos, highlightPos), displayPos, end);
        if (lo != hi) {
            int sx = tx + font.width(value.substring(displayPos, lo));
            g.fill(sx, ty - 1, tx + font.width(value.substring(displayPos, hi)), ty + font.lineHeight, 0x800000FF);
        }
        if (isFocused() && cursorPos >= displayPos && cursorPos <= end) {
            int cx = tx + font.width(value.substring(displayPos, cursorPos));
            // The cursor is a steady bar whenever the box is focused, unlike Minecraft's, which
            // blinks.
            g.fill(cx, ty - 1, cx + 1, ty + font.lineHeight, 0xFFD0D0D0);
        }
    }
}
