package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/** A floating dropdown of a studio screen; ESC closes it while it is on top, as a relayout does. */
public final class FilterDropdown extends UIElement {

    public void onEscape() {
        close();
    }

    public void close() {
        blur();
        if (getParent() != null) getParent().removeChild(this);
    }
}
