// Stand-in for LDLib2's ModularUI: lays a UI out at a size, draws it, and routes input to its elements.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.LDLibFonts;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ModularUI {
    public final UI ui;
    private int width, height;
    private float mouseX, mouseY;
    private UIElement hovered, pressed, dragSource;
    UIElement focused;

    private ModularUI(UI ui) {
        this.ui = ui;
        ui.rootElement.modularUI = this;
    }

    public static ModularUI of(UI ui) { return new ModularUI(ui); }

    /** The studio turns LDLib2's debug outline off; the stand-in draws none. */
    public void setAllowDebugMode(boolean allow) {}

    /** The studio turns LDLib2's drag preview off; the stand-in draws none. */
    public void setDrawDrag(boolean draw) {}

    /** The element that takes key input for this UI (this UI itself). */
    public ModularUI getWidget() { return this; }

    public UIElement getLastHoveredElement() { return hovered; }

    /** Lays the tree out at {@code width} x {@code height}. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    /** Lays out, then fires "layoutChanged" on moved or resized elements; repeats while listeners change boxes. */
    public void layout() {
        for (int pass = 0; pass < 4; pass++) {
            List<UIElement> changed = new ArrayList<>();
            ui.rootElement.setBox(0, 0, width, height, changed);
            ui.rootElement.layoutChildren(changed);
            if (changed.isEmpty()) return;
            for (var el : changed) UIElement.dispatch(new UIEvent("layoutChanged", el), false);
        }
    }

    void setFocus(UIElement el) {
        if (focused == el) return;
        UIElement old = focused;
        focused = el;
        if (old != null) UIElement.dispatch(new UIEvent("blur", old), false);
        if (el != null) UIElement.dispatch(new UIEvent("focus", el), false);
    }

    void startDrag(UIElement source) {
        dragSource = source;
    }

    /** Fires "tick" on every element. */
    public void tick() { tick(ui.rootElement); }

    private void tick(UIElement el) {
        UIElement.dispatch(new UIEvent("tick", el), false);
        for (var c : List.copyOf(el.getChildren())) tick(c);
    }

    public void draw(GuiGraphics g) {
        // Lays out, and finds what is under the pointer now that the tree may have changed.
        mouseMoved(mouseX, mouseY);
        var ctx = new GUIContext(g);
        ui.rootElement.draw(ctx);
        if (hovered != null && dragSource == null) drawTooltip(g);
    }

    /** The hovered element's tooltip: a "hoverTooltips" listener's answer, else the nearest style tooltip. */
    private void drawTooltip(GuiGraphics g) {
        var e = UIElement.dispatch(new UIEvent("hoverTooltips", hovered), true);
        HoverTooltips tip = e.hoverTooltips;
        for (UIElement el = hovered; tip == null && el != null; el = el.getParent()) {
            String text = el.computeStyle().tooltipText;
            if (text != null) tip = new HoverTooltips(List.of(Component.literal(text)), null, null, null);
        }
        if (tip == null) return;
        var font = tip.font() != null ? tip.font() : LDLibFonts.font();
        int x = Math.round(mouseX), y = Math.round(mouseY);
        if (!tip.lines().isEmpty()) g.renderTooltip(font, tip.lines(), Optional.ofNullable(tip.image()), x, y);
        else if (tip.stack() != null) g.renderTooltip(font, tip.stack(), x, y);
    }

    // ---- input (positions in UI units) --------------------------------------

    public void mouseMoved(double x, double y) {
        mouseX = (float) x;
        mouseY = (float) y;
        layout();
        UIElement el = ui.rootElement.hit(mouseX, mouseY);
        if (el == hovered) return;
        List<UIElement> was = chain(hovered), now = chain(el);
        for (var old : was) if (!now.contains(old)) send(old, "mouseLeave", false);
        for (var neu : now) if (!was.contains(neu)) {
            send(neu, "mouseEnter", false);
            if (dragSource != null) send(neu, "dragEnter", false);
        }
        hovered = el;
    }

    private static List<UIElement> chain(UIElement el) {
        List<UIElement> out = new ArrayList<>();
        for (; el != null; el = el.getParent()) out.add(el);
        return out;
    }

    private UIEvent send(UIElement target, String type, boolean bubbles) {
        var e = new UIEvent(type, target);
        e.x = mouseX;
        e.y = mouseY;
        return UIElement.dispatch(e, bubbles);
    }

    /** Focuses the nearest focusable element at the pointer (or none), then sends "mouseDown". */
    public boolean mouseClicked(double x, double y, int button) {
        mouseMoved(x, y);
        pressed = hovered;
        UIElement f = hovered;
        while (f != null && !f.focusable) f = f.getParent();
        setFocus(f);
        if (hovered == null) return false;
        var e = new UIEvent("mouseDown", hovered);
        e.x = mouseX; e.y = mouseY; e.button = button;
        UIElement.dispatch(e, true);
        return true;
    }

    /** Ends a drag ("dragPerform" where it lands, "dragEnd" on its source), then "mouseUp" and "mouseClick". */
    public boolean mouseReleased(double x, double y, int button) {
        mouseMoved(x, y);
        UIElement target = hovered, down = pressed;
        pressed = null;
        if (dragSource != null) {
            UIElement source = dragSource;
            dragSource = null;
            if (target != null) send(target, "dragPerform", true);
            send(source, "dragEnd", false);
        }
        if (target == null) return false;
        for (String type : down == target ? new String[] {"mouseUp", "mouseClick"} : new String[] {"mouseUp"}) {
            var e = new UIEvent(type, target);
            e.x = mouseX; e.y = mouseY; e.button = button;
            UIElement.dispatch(e, true);
        }
        return true;
    }

    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        mouseMoved(x, y);
        return pressed != null;
    }

    /** Sends "mouseWheel" to the hovered element, at the given (screen) position. */
    public boolean mouseWheel(double x, double y, double amount) {
        if (hovered == null) return false;
        var e = new UIEvent("mouseWheel", hovered);
        e.x = (float) x; e.y = (float) y; e.deltaY = (float) amount;
        return UIElement.dispatch(e, true).isStopped();
    }

    /** Sends "keyDown" to the focused element (else the root); true when a listener took it. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        var e = new UIEvent("keyDown", keyTarget());
        e.keyCode = keyCode;
        return UIElement.dispatch(e, true).isStopped();
    }

    /** Sends "charTyped" to the focused element; true when a listener took it. */
    public boolean charTyped(char c, int modifiers) {
        UIElement target = keyTarget();
        if (focused == null) return false;
        var e = new UIEvent("charTyped", target);
        e.character = c;
        return UIElement.dispatch(e, true).isStopped();
    }

    private UIElement keyTarget() {
        if (focused != null && focused.getModularUI() != this) focused = null;
        return focused != null ? focused : ui.rootElement;
    }
}
