// Stand-in for EMI's ButtonWidget: a button drawn from a region of a 256x256 texture that runs an action on click.
package dev.emi.emi.api.widget;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ButtonWidget extends Widget {
    protected final int x, y, width, height, u, v;
    protected final ResourceLocation texture;
    protected final BooleanSupplier isActive;
    protected final ClickAction action;

    public ButtonWidget(int x, int y, int width, int height, int u, int v, ResourceLocation texture,
            BooleanSupplier isActive, ClickAction action) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.u = u;
        this.v = v;
        this.texture = texture;
        this.isActive = isActive;
        this.action = action;
    }

    @Override
    public Bounds getBounds() {
        return new Bounds(x, y, width, height);
    }

    @Override
    public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        // One texture region for every state plus a hover outline; EMI's button instead moves v
        // down one height when hovered and two when inactive.
        draw.blit(texture, x, y, width, height, u, v, width, height, 256, 256);
        if (isActive.getAsBoolean() && getBounds().contains(mouseX, mouseY)) draw.renderOutline(x, y, width, height, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        if (!isActive.getAsBoolean()) return false;
        action.click(mouseX, mouseY, button);
        return true;
    }

    public interface ClickAction {
        void click(double mouseX, double mouseY, int button);
    }
}
