// Stand-in for EMI's Widget: a part of a recipe display that draws itself and may take clicks.
package dev.emi.emi.api.widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;

public abstract class Widget {

    /** Where the widget is, relative to its recipe display. */
    public abstract Bounds getBounds();

    public abstract void render(GuiGraphics draw, int mouseX, int mouseY, float delta);

    public List<ClientTooltipComponent> getTooltip(int mouseX, int mouseY) {
        return List.of();
    }

    /** True when the click is handled. */
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        return false;
    }
}
