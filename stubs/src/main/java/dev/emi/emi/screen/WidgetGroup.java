// Stand-in for EMI's WidgetGroup: the widgets of one recipe display, placed at (x, y) on the screen.
package dev.emi.emi.screen;

import dev.emi.emi.api.widget.Widget;

import java.util.ArrayList;
import java.util.List;

public class WidgetGroup {
    public final int x, y, width, height;
    public final List<Widget> widgets = new ArrayList<>();

    public WidgetGroup(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public <T extends Widget> T add(T widget) {
        widgets.add(widget);
        return widget;
    }
}
