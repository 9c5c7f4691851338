// Stand-in for LDLib2's VirtualScrollerView: a scroller that builds elements only for the visible items.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class VirtualScrollerView<T> extends Scroller {
    public static final class ViewStyle {
        private float itemHeight = 16f, overscan;
        /** Every row is laid out at the estimated height, as in LDLib2's fixed mode (the one the studio sets). */
        public ViewStyle itemHeightMode(VirtualItemHeightMode m) { return this; }
        public ViewStyle estimatedItemHeight(float h) { itemHeight = h; return this; }
        /** Rows built beyond each edge of the view. */
        public ViewStyle overscanPixels(float px) { overscan = px; return this; }
    }

    private final ViewStyle viewStyle = new ViewStyle();
    private List<T> items = List.of();
    private Function<T, UIElement> provider = t -> new UIElement();

    public VirtualScrollerView<T> virtualScrollerViewStyle(Consumer<ViewStyle> configure) {
        configure.accept(viewStyle);
        return this;
    }

    public void setItemUIProvider(Function<T, UIElement> provider) { this.provider = provider; }

    public void setItems(List<T> items) {
        this.items = items;
        scrollTo(getScroll());
    }

    public void scrollToTop() { scrollTo(0); }

    /** Rebuilds the elements of the items in view (plus the overscan). */
    public void refreshVisibleItems() {
        for (var c : List.copyOf(viewPort.getChildren())) viewPort.removeChild(c);
        float h = viewStyle.itemHeight, top = getScroll() - viewStyle.overscan;
        int first = Math.max(0, (int) Math.floor(top / h));
        int last = Math.min(items.size(), (int) Math.ceil((getScroll() + viewPort.getContentHeight() + viewStyle.overscan) / h));
        for (int i = first; i < last; i++) {
            float y = i * h;
            viewPort.addChild(provider.apply(items.get(i))
                    .layout(l -> l.positionType(TaffyPosition.ABSOLUTE).left(0).top(y).height(h)));
        }
    }

    @Override
    protected float contentHeight() { return items.size() * viewStyle.itemHeight; }

    @Override
    protected float scrollStep() { return viewStyle.itemHeight * 3; }

    @Override
    protected void onScroll() { refreshVisibleItems(); }
}
