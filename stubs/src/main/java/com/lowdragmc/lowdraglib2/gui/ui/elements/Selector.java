// Stand-in for LDLib2's Selector: shows a value; a click opens the list of candidates to pick from.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.Style;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Selector<T> extends UIElement {
    /** The open candidate list: focused while open, gone once it loses focus. */
    private static final class ListDialog extends UIElement {
        ListDialog() {
            focusable = true;
            addClass("__selector_dialog__");
            addEventListener("blur", e -> { if (getParent() != null) getParent().removeChild(this); });
        }

        @Override
        protected void defaultStyle(Style s) { s.background(0xF0202020).border(0xFF707070); }
    }

    private List<T> candidates = List.of();
    private T value;
    private UIElementProvider<T> provider = UIElementProvider.text(v -> Component.literal(String.valueOf(v)));
    private Consumer<T> onValueChanged = v -> {};
    private final UIElement display = new UIElement();

    public Selector() {
        layout(l -> l.paddingAll(3f));
        addChild(display);
        addEventListener("mouseClick", e -> { if (e.button == 0) { open(); e.stopPropagation(); } });
    }

    @Override
    protected void defaultStyle(Style s) { s.background(0xFF101010).border(0xFF505050); }

    public void setCandidateUIProvider(UIElementProvider<T> provider) { this.provider = provider; show(); }

    public void setCandidates(List<T> candidates) { this.candidates = candidates; }

    public void setValue(T value, boolean notify) {
        this.value = value;
        show();
        if (notify) onValueChanged.accept(value);
    }

    public void setOnValueChanged(Consumer<T> onValueChanged) { this.onValueChanged = onValueChanged; }

    private void show() {
        for (var c : List.copyOf(display.getChildren())) display.removeChild(c);
        display.addChild(provider.createUI(value));
    }

    /** Opens the candidates under the selector, on top of the whole UI. */
    private void open() {
        var mui = getModularUI();
        if (mui == null) return;
        UIElement root = mui.ui.rootElement;
        var list = new ListDialog();
        list.layout(l -> l.positionType(TaffyPosition.ABSOLUTE).flexDirection(FlexDirection.COLUMN)
                .left(getX() - root.getContentX()).top(getY() + getHeight() - root.getContentY()).width(getWidth()));
        for (T c : candidates) {
            var row = new UIElement().layout(l -> l.paddingAll(2f));
            row.addChild(provider.createUI(c));
            row.addEventListener("mouseClick", e -> { list.blur(); setValue(c, true); });
            list.addChild(row);
        }
        root.addChild(list);
        list.focus();
    }
}
