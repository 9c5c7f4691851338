/*
 * Lists string options in a scrollable popup and reports the chosen index through onSelect. open
 * copies the options, sizes the popup and resets the scroll position. renderPopup draws a frame
 * around the inherited list rendering. While the popup is visible, click and scrolled route input
 * to the ScrollPanel. A click outside the popup closes it and is still consumed, so the screen
 * underneath does not react to it.
 */
package dev.pellatec.kubejsstudio.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Themed scrollable dropdown popup. */
final class DropdownPopup extends ScrollPanel {
    private final List<String> items = new ArrayList<>();
    private boolean visible;

    /**
     * Receives an index into the list passed to the latest open call.
     */
    IntConsumer onSelect = i -> {};

    DropdownPopup() {
        super(13);
    }

    boolean visible() {
        return visible;
    }

    void open(List<String> options, int px, int py, int screenH) {
        open(options, px, py, screenH, 132);
    }

    void open(List<String> options, int px, int py, int screenH, int pw) {
        items.clear();
        items.addAll(options);
        // Height fits every row plus 2 but stops 6 pixels above the screen bottom; e.g. with
        // rowHeight 13, 20 rows need 262, but at py 200 on a 400-pixel screen the height is capped
        // to 194 and the rest scrolls.
        int ph = Math.min(items.size() * rowHeight + 2, screenH - py - 6);
        bounds(px, py, pw, ph);
        // Scroll is reset so a reopened list starts at the top.
        scroll = 0;
        visible = true;
    }

    void close() {
        visible = false;
    }

    void renderPopup(GuiGraphics g, Font font, int mx, int my) {
        if (!visible) {
            return;
        }
        Theme.panel(g, x - 3, y - 3, w + 6, h + 6, Theme.ACCENT);
        render(g, font, mx, my);
    }

    @Override
    protected int rowCount() {
        return items.size();
    }

    @Override
    protected void renderRow(GuiGraphics g, Font font, int index, int rowX, int rowY, int rowW, boolean hovered,
            int mouseX, int mouseY) {
        g.drawString(font, font.plainSubstrByWidth(items.get(index), rowW), rowX, rowY + 3,
                hovered ? Theme.TEXT : Theme.TEXT_DIM, false);
    }

    @Override
    protected void onRowClick(int index, double mouseX, double mouseY, int button) {
        // The popup closes before the callback runs, so the callback can reopen it.
        close();
        onSelect.accept(index);
    }

    /** @return true when the click was captured by this popup. */
    boolean click(double mx, double my, int button) {
        if (!visible) {
            return false;
        }
        if (inside(mx, my)) {
            mouseClicked(mx, my, button);
        } else {
            close();
        }
        return true;
    }

    boolean scrolled(double mx, double my, double delta) {
        return visible && mouseScrolled(mx, my, delta);
    }
}
