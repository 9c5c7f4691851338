package dev.pellatec.kubejsstudio.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/** Drag-to-resize for a left/right dockable column, with drag-to-collapse support. */
final class PanelResizer {

    /** Drag this far narrower than the column's minimum and the bar snaps to collapsed. */
    private static final int COLLAPSE_MARGIN = 60;

    private final boolean rightAnchored;
    private int px;
    private int pw;
    private int top;
    private int bottom;
    private int min;
    private int max;
    private int rail;
    private boolean dragging;
    private boolean collapsed;

    /** The committed value (effective width, or the rail width when collapsed). */
    private int value;

    PanelResizer(boolean rightAnchored) {
        this.rightAnchored = rightAnchored;
    }

    void layout(int panelX, int panelW, int top, int bottom, int min, int max, int rail, boolean collapsed) {
        this.px = panelX;
        this.pw = panelW;
        this.top = top;
        this.bottom = bottom;
        this.min = min;
        // The maximum is floored at the minimum so the clamp range never inverts.
        this.max = Math.max(min, max);
        this.rail = rail;
        this.collapsed = collapsed;
        // Until a drag, the committed value is the laid-out width.
        this.value = panelW;
    }

    /** x of the divider line for a given column width. */
    private int dividerX(int w) {
        // Right-anchored columns grow leftward from their right edge.
        return rightAnchored ? px + pw - w : px + w;
    }

    private boolean over(double mx, double my) {
        int d = dividerX(pw);
        // The hit zone is 6px wide, centered on the divider.
        return my >= top && my < bottom && mx >= d - 3 && mx < d + 3;
    }

    int value() {
        return value;
    }

    boolean collapsed() {
        return collapsed;
    }

    boolean dragging() {
        return dragging;
    }

    boolean mouseClicked(double mx, double my, int button) {
        if (button == 0 && over(mx, my)) {
            dragging = true;
            return true;
        }
        return false;
    }

    boolean mouseDragged(double mx) {
        if (!dragging) {
            return false;
        }
        // Width is measured from the anchored edge. For example, right-anchored with px 400, pw
        // 200 and mouse 450 gives 150.
        int w = rightAnchored ? px + pw - (int) mx : (int) mx - px;
        // Dragging past COLLAPSE_MARGIN below the minimum collapses; otherwise clamp.
        if (rail > 0 && w < min - COLLAPSE_MARGIN) {
            collapsed = true;
            value = rail;
        } else {
            collapsed = false;
            value = Math.max(min, Math.min(max, w));
        }
        return true;
    }

    /** Ends the drag; returns whether one was in progress. */
    boolean released() {
        if (!dragging) {
            return false;
        }
        dragging = false;
        return true;
    }

    void render(GuiGraphics g, double mx, double my) {
        if (dragging) {
            // While dragging, the line follows the pending value. The divider only moves on the
            // next layout.
            int d = dividerX(value);
            g.fill(d - 1, top, d + 1, bottom, Theme.ACCENT);
        } else if (over(mx, my)) {
            int d = dividerX(pw);
            g.fill(d - 1, top, d + 1, bottom, Theme.ACCENT_DIM);
        }
    }
}
