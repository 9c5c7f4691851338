// Stand-in for LDLib2's Scroller: a clipped view port whose content scrolls with the wheel.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

/** Content goes into {@link #viewPort} (give it flexShrink 0 so it keeps its height). */
public class Scroller extends UIElement {
    /** The visible, clipping area; its children move up by the scroll offset. */
    public static final class ViewPort extends UIElement {
        ViewPort() {
            clip = true;
            layout(l -> l.widthPercent(100).heightPercent(100));
        }

        private void setScroll(float y) { scrollY = y; }
    }

    public final ViewPort viewPort = new ViewPort();
    private float scroll;

    public Scroller() {
        addChild(viewPort);
        addEventListener("mouseWheel", e -> {
            float before = scroll;
            scrollTo(scroll - e.deltaY * scrollStep());
            if (scroll != before) e.stopPropagation();
        });
    }

    protected float getScroll() { return scroll; }

    /** Scrolls to {@code y}, kept between the top and the end of the content. */
    public void scrollTo(float y) {
        scroll = Math.max(0, Math.min(y, contentHeight() - viewPort.getContentHeight()));
        viewPort.setScroll(scroll);
        onScroll();
    }

    protected float scrollStep() { return 12f; }

    /** Height of the scrolled content. */
    protected float contentHeight() {
        float bottom = 0;
        for (var c : viewPort.getChildren()) bottom = Math.max(bottom, c.getY() + c.getHeight() - viewPort.getContentY() + scroll);
        return bottom;
    }

    protected void onScroll() {}

    /** The scroll bar, over the content. */
    @Override
    public void draw(GUIContext ctx) {
        super.draw(ctx);
        float view = viewPort.getContentHeight(), total = contentHeight();
        if (total <= view || view <= 0) return;
        int x = Math.round(getX() + getWidth()) - 2;
        int y0 = Math.round(getY() + scroll / total * view), y1 = Math.round(getY() + (scroll + view) / total * view);
        ctx.graphics.fill(x, y0, x + 2, y1, 0x80FFFFFF);
    }
}
