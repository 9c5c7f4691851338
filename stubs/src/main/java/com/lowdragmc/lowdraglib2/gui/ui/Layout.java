// Stand-in for LDLib2's layout style: the flexbox settings of one element (sizes in UI units).
package com.lowdragmc.lowdraglib2.gui.ui;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

public final class Layout {
    /** Fixed size, or a percentage of the parent's content box when {@code *Pct}; null = natural. */
    Float width, height;
    boolean widthPct, heightPct;
    Float basis, left, top;
    float grow, shrink = 1f, gap;
    float padLeft, padTop, padRight, padBottom;
    FlexDirection direction = FlexDirection.ROW;
    AlignItems align;
    TaffyPosition position;

    public Layout width(float w) { width = w; widthPct = false; return this; }
    public Layout height(float h) { height = h; heightPct = false; return this; }
    public Layout widthPercent(float p) { width = p; widthPct = true; return this; }
    public Layout heightPercent(float p) { height = p; heightPct = true; return this; }
    /** Grow by {@code f} from a zero basis, shrinking as needed. */
    public Layout flex(float f) { grow = f; shrink = 1f; basis = 0f; return this; }
    public Layout flexGrow(float f) { grow = f; return this; }
    public Layout flexShrink(float f) { shrink = f; return this; }
    public Layout flexDirection(FlexDirection d) { direction = d; return this; }
    public Layout alignItems(AlignItems a) { align = a; return this; }
    public Layout gapAll(float g) { gap = g; return this; }
    public Layout paddingLeft(float p) { padLeft = p; return this; }
    public Layout paddingAll(float p) { padLeft = padTop = padRight = padBottom = p; return this; }
    public Layout positionType(TaffyPosition p) { position = p; return this; }
    public Layout left(float v) { left = v; return this; }
    public Layout top(float v) { top = v; return this; }

    /** The fixed size on one axis for a parent content size, or null when natural. */
    Float size(boolean horizontal, float parent) {
        Float v = horizontal ? width : height;
        if (v == null) return null;
        return (horizontal ? widthPct : heightPct) ? v * parent / 100f : v;
    }
}
