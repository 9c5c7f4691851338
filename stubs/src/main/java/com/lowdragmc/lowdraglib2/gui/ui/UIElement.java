// Stand-in for LDLib2's UIElement: a node of the UI tree with flex layout, style classes and events.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;

public class UIElement {
    private final List<UIElement> children = new ArrayList<>();
    private UIElement parent;
    private final Set<String> classes = new LinkedHashSet<>();
    private final Map<String, List<UIEventListener>> bubble = new HashMap<>(), capture = new HashMap<>();
    private final List<Consumer<Style>> inlineStyle = new ArrayList<>();
    final Layout layout = new Layout();
    private boolean hitTest = true;
    /** Set on the root by {@link ModularUI#of}. */
    ModularUI modularUI;
    /** Border box in screen units, as of the last layout. */
    private float x, y, width, height;
    /** Elements that take focus when clicked. */
    protected boolean focusable;
    /** Children are drawn and hit only inside this element's content box. */
    protected boolean clip;
    /** Children are laid out this far up (scrolled content). */
    protected float scrollY;

    public UIElement layout(Consumer<Layout> configure) { configure.accept(layout); return this; }

    public UIElement style(Consumer<Style> configure) { inlineStyle.add(configure); return this; }

    public UIElement addClass(String cls) { classes.add(cls); return this; }

    public boolean hasClass(String cls) { return classes.contains(cls); }

    /** The sheet's rules for this element's classes, then its own style. */
    public Style computeStyle() {
        Style s = new Style();
        defaultStyle(s);
        ModularUI mui = getModularUI();
        if (mui != null) for (var sheet : mui.ui.sheets) sheet.apply(classes, s);
        for (var c : inlineStyle) c.accept(s);
        // The text colour is inherited, as in CSS.
        if (s.textColor == null && parent != null) s.textColor = parent.computeStyle().textColor;
        return s;
    }

    /** The element type's own look, applied before the stylesheet. */
    protected void defaultStyle(Style s) {}

    public void addEventListener(String type, UIEventListener listener) { addEventListener(type, listener, false); }

    /** {@code useCapture}: called on the way down to the target instead of on the way up. */
    public void addEventListener(String type, UIEventListener listener, boolean useCapture) {
        (useCapture ? capture : bubble).computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
    }

    public List<UIElement> getChildren() { return children; }

    public UIElement getParent() { return parent; }

    public void addChild(UIElement child) {
        if (child.parent != null) child.parent.removeChild(child);
        child.parent = this;
        children.add(child);
    }

    public void addChildren(UIElement... list) { for (var c : list) addChild(c); }

    /** Detaches {@code child} (no-op for a non-child). */
    public void removeChild(UIElement child) {
        if (children.remove(child)) child.parent = null;
    }

    public ModularUI getModularUI() {
        UIElement r = this;
        while (r.parent != null) r = r.parent;
        return r.modularUI;
    }

    public void focus() {
        ModularUI mui = getModularUI();
        if (mui != null) mui.setFocus(this);
    }

    public void blur() {
        ModularUI mui = getModularUI();
        if (mui != null && mui.focused == this) mui.setFocus(null);
    }

    public boolean isFocused() {
        ModularUI mui = getModularUI();
        return mui != null && mui.focused == this;
    }

    /** False: the pointer passes through this element to what lies below (its children still count). */
    public void setAllowHitTest(boolean allow) { hitTest = allow; }

    /**
     * Starts dragging from this element: the UI sends drag events until the button is released.
     * The stand-in carries no payload and draws no preview, so {@code data} and {@code preview} are not kept.
     */
    public void startDrag(Object data, ItemStackTexture preview) {
        ModularUI mui = getModularUI();
        if (mui != null) mui.startDrag(this);
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getContentX() { return x + layout.padLeft; }
    public float getContentY() { return y + layout.padTop; }
    public float getContentWidth() { return Math.max(0, width - layout.padLeft - layout.padRight); }
    public float getContentHeight() { return Math.max(0, height - layout.padTop - layout.padBottom); }

    public boolean isMouseOver(float px, float py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    // ---- drawing ----------------------------------------------------------

    /** Draws this element, then its children in order. */
    public void draw(GUIContext ctx) {
        GuiGraphics g = ctx.graphics;
        Style s = computeStyle();
        int x0 = Math.round(x), y0 = Math.round(y), x1 = Math.round(x + width), y1 = Math.round(y + height);
        if (s.backgroundColor != null) g.fill(x0, y0, x1, y1, s.backgroundColor);
        if (s.texture != null) s.texture.draw(g, x, y, width, height);
        if (s.borderColor != null) g.renderOutline(x0, y0, x1 - x0, y1 - y0, s.borderColor);
        drawBackgroundAdditional(ctx);
        drawContents(ctx);
        if (clip) g.enableScissor(Math.round(getContentX()), Math.round(getContentY()),
                Math.round(getContentX() + getContentWidth()), Math.round(getContentY() + getContentHeight()));
        for (var c : List.copyOf(children)) c.draw(ctx);
        if (clip) g.disableScissor();
    }

    /** Extra background drawing, after the style's background. */
    public void drawBackgroundAdditional(GUIContext ctx) {}

    /** The element's own contents (text, caret, ...), under its children. */
    public void drawContents(GUIContext ctx) {}

    // ---- hit testing and events --------------------------------------------

    /** The topmost hit-testable element at the point, or null. */
    public UIElement hit(float px, float py) {
        boolean inside = isMouseOver(px, py);
        if (!clip || inside) {
            for (int i = children.size() - 1; i >= 0; i--) {
                UIElement h = children.get(i).hit(px, py);
                if (h != null) return h;
            }
        }
        return hitTest && inside ? this : null;
    }

    /** Dispatches {@code e} from the root down to its target (capture), then back up when {@code bubbles}. */
    public static UIEvent dispatch(UIEvent e, boolean bubbles) {
        List<UIElement> path = new ArrayList<>();
        for (UIElement el = e.target; el != null; el = el.parent) path.add(el);
        for (int i = path.size() - 1; i > 0 && !e.isStopped(); i--) path.get(i).fire(e, true);
        if (!e.isStopped()) e.target.fire(e, true);
        if (!e.isStopped()) e.target.fire(e, false);
        for (int i = 1; bubbles && i < path.size() && !e.isStopped(); i++) path.get(i).fire(e, false);
        return e;
    }

    private void fire(UIEvent e, boolean useCapture) {
        var list = (useCapture ? capture : bubble).get(e.type);
        if (list != null) for (var l : List.copyOf(list)) if (!e.isStopped()) l.onEvent(e);
    }

    // ---- layout -------------------------------------------------------------

    /** Natural size {width, height}: fixed sizes, else the contents, else the children in flow. */
    float[] measure() {
        Float fw = layout.widthPct ? null : layout.width, fh = layout.heightPct ? null : layout.height;
        if (fw != null && fh != null) return new float[] {fw, fh};
        float[] own = contentSize();
        if (own == null) {
            boolean row = layout.direction != FlexDirection.COLUMN;
            float main = 0, cross = 0;
            int n = 0;
            for (var c : children) {
                if (c.layout.position == TaffyPosition.ABSOLUTE) continue;
                float[] m = c.measure();
                main += (row ? m[0] : m[1]) + (n++ > 0 ? layout.gap : 0);
                cross = Math.max(cross, row ? m[1] : m[0]);
            }
            own = row ? new float[] {main, cross} : new float[] {cross, main};
        }
        return new float[] {
                fw != null ? fw : own[0] + layout.padLeft + layout.padRight,
                fh != null ? fh : own[1] + layout.padTop + layout.padBottom};
    }

    /** Natural size of the element's own contents, or null to size from the children. */
    protected float[] contentSize() { return null; }

    /** Sets the border box; records the element in {@code changed} when it moved or resized. */
    void setBox(float nx, float ny, float nw, float nh, List<UIElement> changed) {
        if (nx != x || ny != y || nw != width || nh != height) changed.add(this);
        x = nx; y = ny; width = nw; height = nh;
    }

    /** Lays the children out in this element's content box, then their children. */
    void layoutChildren(List<UIElement> changed) {
        boolean row = layout.direction != FlexDirection.COLUMN;
        boolean center = layout.align == AlignItems.CENTER;
        float cx = getContentX(), cy = getContentY() - scrollY, cw = getContentWidth(), ch = getContentHeight();
        float mainSize = row ? cw : ch, crossSize = row ? ch : cw;
        List<UIElement> flow = new ArrayList<>();
        for (var c : children) if (c.layout.position != TaffyPosition.ABSOLUTE) flow.add(c);
        float[] base = new float[flow.size()];
        float used = layout.gap * Math.max(0, flow.size() - 1), grow = 0, shrink = 0;
        for (int i = 0; i < base.length; i++) {
            Layout l = flow.get(i).layout;
            Float fixed = l.size(row, mainSize);
            base[i] = fixed != null ? fixed : l.basis != null ? l.basis : flow.get(i).measure()[row ? 0 : 1];
            used += base[i];
            grow += l.grow;
            shrink += l.shrink * base[i];
        }
        float free = mainSize - used, pos = row ? cx : cy;
        for (int i = 0; i < base.length; i++) {
            UIElement c = flow.get(i);
            float m = base[i];
            if (free > 0 && grow > 0) m += free * c.layout.grow / grow;
            else if (free < 0 && shrink > 0) m += free * c.layout.shrink * base[i] / shrink;
            m = Math.max(0, m);
            Float fixedCross = c.layout.size(!row, crossSize);
            float cr = fixedCross != null ? fixedCross : center ? c.measure()[row ? 1 : 0] : crossSize;
            float off = center ? (crossSize - cr) / 2 : 0;
            if (row) c.setBox(pos, cy + off, m, cr, changed);
            else c.setBox(cx + off, pos, cr, m, changed);
            pos += m + layout.gap;
        }
        for (var c : children) {
            if (c.layout.position != TaffyPosition.ABSOLUTE) continue;
            Float w = c.layout.size(true, cw), h = c.layout.size(false, ch);
            float[] nat = w == null || h == null ? c.measure() : null;
            c.setBox(cx + (c.layout.left != null ? c.layout.left : 0), cy + (c.layout.top != null ? c.layout.top : 0),
                    w != null ? w : nat[0], h != null ? h : nat[1], changed);
        }
        for (var c : List.copyOf(children)) c.layoutChildren(changed);
    }
}
