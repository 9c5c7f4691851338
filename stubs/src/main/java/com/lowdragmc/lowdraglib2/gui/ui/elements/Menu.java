// Stand-in for LDLib2's Menu: a floating menu of entries (K: entry key, V: entry value) that can be closed.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class Menu<K, V> extends UIElement {
    /** Takes the menu off the screen. */
    public void close() {
        blur();
        if (getParent() != null) getParent().removeChild(this);
    }
}
