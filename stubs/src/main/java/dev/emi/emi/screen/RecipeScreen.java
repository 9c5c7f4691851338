// Stand-in for EMI's recipe screen: one recipe's display with its widgets, which get the clicks and tooltips.
package dev.emi.emi.screen;

import dev.emi.emi.api.widget.Widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.RecipeHolder;

import stubs.game.RecipeBody;

public class RecipeScreen extends Screen {
    private final RecipeHolder<?> holder;
    private final RecipeDisplay display;
    private WidgetGroup group;

    public RecipeScreen(RecipeHolder<?> holder) {
        super(Component.literal(holder.id().toString()));
        this.holder = holder;
        // Every display here is 118 by 54, whereas EMI sizes each recipe's display from the
        // recipe's own display width and height.
        this.display = new RecipeDisplay(holder::id, 118, 54);
    }

    @Override
    protected void init() {
        group = display.getWidgets((width - display.getWidth()) / 2, (height - display.getHeight()) / 2,
                display.getWidth(), display.getHeight());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int x = group.x, y = group.y, mx = mouseX - x, my = mouseY - y;
        graphics.fill(x - 6, y - 18, x + group.width + 6, y + group.height + 6, 0xFFC6C6C6);
        RecipeBody.draw(graphics, font, holder, x, y);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        for (Widget widget : group.widgets) widget.render(graphics, mx, my, partialTick);
        graphics.pose().popPose();
        for (Widget widget : group.widgets) {
            if (widget.getBounds().contains(mx, my)) graphics.renderTooltipInternal(font, widget.getTooltip(mx, my), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int mx = (int) mouseX - group.x, my = (int) mouseY - group.y;
        for (Widget widget : group.widgets) {
            if (widget.getBounds().contains(mx, my) && widget.mouseClicked(mx, my, button)) return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
