// Stand-in for LDLib2's UI: a root element with the stylesheets that style its tree.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;

import java.util.List;

public final class UI {
    public final UIElement rootElement;
    public final List<Stylesheet> sheets;

    private UI(UIElement rootElement, List<Stylesheet> sheets) {
        this.rootElement = rootElement;
        this.sheets = sheets;
    }

    public static UI of(UIElement root, Stylesheet... sheets) {
        return new UI(root, List.of(sheets));
    }
}
