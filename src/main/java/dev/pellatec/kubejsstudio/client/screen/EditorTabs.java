/*
 * Draws a horizontally scrollable strip with one tab per buffer and turns clicks into index
 * callbacks for select, close and pin toggle. render and click walk the buffers in the same order
 * with the same tabW widths and scroll offset, so hit-testing matches what was drawn. A click at a
 * tab's right end unpins or closes it, middle-click closes an unpinned tab, and two clicks on the
 * same tab within 300 ms toggle its pin. render also clamps scrollX once the total tab width is
 * known.
 */
package dev.pellatec.kubejsstudio.client.screen;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Clickable strip of open-buffer tabs with close buttons. */
final class EditorTabs {

    private int x, y, w;
    private final int h = 20;
    private int scrollX;
    /**
     * Time and index of the last plain tab click, used for double-click detection; -1 means none.
     */
    private long lastClick;
    private int lastIdx = -1;

    IntConsumer onSelect = i -> {};
    IntConsumer onClose = i -> {};
    IntConsumer onTogglePin = i -> {};

    void bounds(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
    }

    int height() {
        return h;
    }

    private static int tabW(Font font, Buffer b) {
        // Width is the name plus 30: a 6-pixel left inset and room for the marker at the right
        // end, which is why the name is cut at tw - 24.
        return font.width(b.name()) + 30;
    }

    void render(GuiGraphics g, Font font, List<Buffer> bufs, int active, int mx, int my) {
        g.fill(x, y, x + w, y + h, Theme.PANEL_BG);
        g.fill(x, y + h - 1, x + w, y + h, Theme.BORDER);
        g.enableScissor(x, y, x + w, y + h);
        int tx = x - scrollX;
        for (int i = 0; i < bufs.size(); i++) {
            Buffer b = bufs.get(i);
            int tw = tabW(font, b);
            boolean sel = i == active;
            boolean hov = mx >= tx && mx < tx + tw && my >= y && my < y + h;
            g.fill(tx, y, tx + tw, y + h, sel ? Theme.CARD_BG : (hov ? Theme.BTN_HOVER : Theme.PANEL_BG));
            if (sel) {
                g.fill(tx, y, tx + tw, y + 1, Theme.ACCENT);
            }
            g.fill(tx + tw - 1, y + 3, tx + tw, y + h - 3, Theme.EDGE);
            g.drawString(font, font.plainSubstrByWidth(b.name(), tw - 24), tx + 6, y + 6,
                    sel ? Theme.TEXT : Theme.TEXT_DIM, false);
            // pin marker for pinned buffers, else a dirty dot, else a close cross.
            int closeX = tx + tw - 12;
            // The marker hit area runs from 2 pixels left of the marker to 8 pixels right of its
            // start, and click uses the same range.
            boolean xhov = mx >= closeX - 2 && mx < closeX + 8 && my >= y && my < y + h;
            if (b.pinned) {
                Theme.pin(g, closeX, y + h / 2 - 3, xhov ? Theme.ERROR : Theme.ACCENT);
            } else if (b.dirty() && !xhov) {
                g.fill(closeX, y + h / 2 - 2, closeX + 4, y + h / 2 + 2, Theme.ACCENT);
            } else {
                Theme.cross(g, closeX, y + h / 2 - 3, xhov ? Theme.ERROR : Theme.TEXT_MUTED);
            }
            tx += tw;
        }
        g.disableScissor();
        // tx has advanced past every tab, so adding scrollX back gives the total strip width; e.g.
        // 500 pixels of tabs in a 300-pixel strip allows scrollX from 0 to 200.
        int total = tx + scrollX - x;
        scrollX = Mth.clamp(scrollX, 0, Math.max(0, total - w));
    }

    boolean click(double mx, double my, int button, List<Buffer> bufs) {
        if (mx < x || mx >= x + w || my < y || my >= y + h) {
            return false;
        }
        Font font = Minecraft.getInstance().font;
        int tx = x - scrollX;
        for (int i = 0; i < bufs.size(); i++) {
            Buffer b = bufs.get(i);
            int tw = tabW(font, b);
            if (mx >= tx && mx < tx + tw) {
                if (button == 2) {
                    // middle-click closes unless pinned
                    if (!b.pinned) {
                        onClose.accept(i);
                    }
                    return true;
                }
                // close button: unpins a pinned tab, otherwise closes it
                int closeX = tx + tw - 12;
                if (mx >= closeX - 2 && mx < closeX + 8) {
                    if (b.pinned) {
                        onTogglePin.accept(i);
                    } else {
                        onClose.accept(i);
                    }
                    return true;
                }
                long now = System.currentTimeMillis();
                // Only plain clicks outside the marker reach this point; the time and index reset
                // after a toggle, so a third quick click starts a new pair instead of toggling
                // again.
                if (i == lastIdx && now - lastClick < 300) {
                    // double-click a tab toggles its pin
                    onTogglePin.accept(i);
                    lastClick = 0;
                    lastIdx = -1;
                } else {
                    onSelect.accept(i);
                    lastClick = now;
                    lastIdx = i;
                }
                return true;
            }
            tx += tw;
        }
        // A click on the strip past the last tab is still consumed.
        return true;
    }

    void scrollBy(double delta) {
        // Each wheel unit moves 24 pixels; only the lower bound is applied here, and render clamps
        // the upper bound.
        scrollX = Math.max(0, scrollX - (int) (delta * 24));
    }
}
