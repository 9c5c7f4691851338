// Stand-in for LDLib2's UIEvent: one event with its pointer, key and tooltip fields (mutable by listeners).
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public final class UIEvent {
    public final String type;
    public final UIElement target;
    public float x, y, deltaY;
    public int button, keyCode;
    public char character;
    public HoverTooltips hoverTooltips;
    private boolean stopped;

    public UIEvent(String type, UIElement target) {
        this.type = type;
        this.target = target;
    }

    /** Stops the event here; the input counts as handled. */
    public void stopPropagation() { stopped = true; }

    public boolean isStopped() { return stopped; }
}
