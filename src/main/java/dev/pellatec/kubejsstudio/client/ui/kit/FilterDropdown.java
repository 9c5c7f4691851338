package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * A floating dropdown with a filter field over its options; a click on an option picks it and
 * closes the dropdown. The caller places it (left/top) and adds it to the tree.
 */
public final class FilterDropdown extends UIElement {

    private final TextField filter = new TextField();
    private final UIElement rows = new UIElement().layout(l -> l.flexDirection(FlexDirection.COLUMN));
    private final List<String> options;
    private final Consumer<String> onPick;

    public FilterDropdown(List<String> options, Consumer<String> onPick) {
        this.options = options;
        this.onPick = onPick;
        layout(l -> l.positionType(TaffyPosition.ABSOLUTE).flexDirection(FlexDirection.COLUMN).width(140f).paddingAll(2f));
        addClass("completion-popup");
        filter.setTextResponder(q -> refill());
        addChildren(filter, rows);
        refill();
    }

    private void refill() {
        for (var r : List.copyOf(rows.getChildren())) rows.removeChild(r);
        String q = filter.getValue().toLowerCase(Locale.ROOT);
        for (String o : options) {
            if (!o.toLowerCase(Locale.ROOT).contains(q)) continue;
            var row = new Label().setText(o, false);
            row.addEventListener("mouseClick", e -> { close(); onPick.accept(o); });
            rows.addChild(row);
        }
    }

    /** ESC clears the filter first, and closes once it is empty. */
    public void onEscape() {
        if (filter.getValue().isEmpty()) close();
        else filter.setText("");
    }

    public void close() {
        filter.blur();
        if (getParent() != null) getParent().removeChild(this);
    }
}
