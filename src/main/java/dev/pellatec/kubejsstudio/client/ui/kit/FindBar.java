package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/** The find bar: a floating overlay of a studio screen, which ESC closes while it is on top. */
public final class FindBar extends UIElement {

    public void close() {
        blur();
        if (getParent() != null) getParent().removeChild(this);
    }
}
