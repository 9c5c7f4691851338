package dev.pellatec.kubejsstudio.client.screen;

import dev.pellatec.kubejsstudio.client.Prefs;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** The pending-changes tray: header bar plus a drag-to-resize, collapsible body. */
final class PendingBar {

    /** Header strip height. */
    static final int BAR_H = 22;
    /** Minimum expanded body height. */
    static final int MIN_H = 60;

    /** Drag this far below the minimum body height and the tray collapses. */
    private static final int COLLAPSE_MARGIN = 25;

    private int x;
    private int top;
    private int w;
    private int bottom;
    private int maxH;
    private boolean dragging;

    void layout(int x, int top, int w, int h, int maxH) {
        this.x = x;
        this.top = top;
        this.w = w;
        this.bottom = top + h;
        // The ceiling is floored at MIN_H so clamping never inverts.
        this.maxH = Math.max(MIN_H, maxH);
    }

    /**
     * Clamps raw drag math (bottom - mouseY) to [MIN_H, maxH] as written to prefs.
     * The ceiling is floored at MIN_H so the range is never inverted.
     */
    static int clampHeight(int wanted, int maxH) {
        // For example, maxH 40 is raised to 60, so wanted 100 becomes 60.
        return Math.max(MIN_H, Math.min(Math.max(MIN_H, maxH), wanted));
    }

    /** The always-visible header strip. */
    void renderBar(GuiGraphics g) {
        g.fill(x + 1, top + 1, x + w - 1, top + BAR_H, Theme.CARD_BG);
    }

    /** Header text plus the resize grip highlight while hovered or dragging. */
    void render(GuiGraphics g, Font font, int count, double mx, double my) {
        // Vertical center of the 22px header.
        int cy = top + 11;
        g.fill(x + 6, cy - 4, x + 8, cy + 4, Theme.ACCENT);
        g.drawString(font, "PENDING (" + count + ")", x + 12, top + 7, Theme.TEXT_DIM, false);
        if (dragging || overGrip(mx, my)) {
            g.fill(x, top - 1, x + w, top + 1, dragging ? Theme.ACCENT : Theme.ACCENT_DIM);
        }
    }

    boolean overGrip(double mx, double my) {
        // The grip is a 5px band straddling the top edge: 3px above and 2px below.
        return mx >= x && mx < x + w && my >= top - 3 && my < top + 2;
    }

    boolean click(double mx, double my, int button) {
        if (button == 0 && overGrip(mx, my)) {
            dragging = true;
            return true;
        }
        return false;
    }

    boolean drag(double my) {
        if (!dragging) {
            return false;
        }
        // Height is measured up from the bottom, so moving the mouse up grows the tray.
        int wanted = bottom - (int) my;
        // Hysteresis: an open tray collapses only below 35 (MIN_H - 25), and a collapsed one
        // reopens only at 60 or more.
        if (Prefs.pendingCollapsed) {
            // Dragging up expands back to MIN_H; dragging further grows the panel.
            if (wanted >= MIN_H) {
                Prefs.pendingCollapsed = false;
                Prefs.pendingHeight = clampHeight(wanted, maxH);
            }
        } else if (wanted < MIN_H - COLLAPSE_MARGIN) {
            Prefs.pendingCollapsed = true;
        } else {
            Prefs.pendingHeight = clampHeight(wanted, maxH);
        }
        return true;
    }

    /** Ends the drag; returns whether one was in progress. */
    boolean release() {
        if (!dragging) {
            return false;
        }
        dragging = false;
        return true;
    }
}
