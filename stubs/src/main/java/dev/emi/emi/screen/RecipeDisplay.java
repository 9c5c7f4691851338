// Stand-in for EMI's RecipeDisplay: one recipe's display area and the grid of buttons on its right.
package dev.emi.emi.screen;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.Widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;

/**
 * The buttons on the right fill a grid of {@code rows} rows from the bottom up, column after column,
 * {@code STEP} pixels apart. The one button here copies the recipe's id.
 */
public class RecipeDisplay {
    private static final int STEP = 14;

    public final EmiRecipe recipe;
    private final int height;
    private final int width;
    private List<Widget> rightButtons = new ArrayList<>();
    private int rows;

    public RecipeDisplay(EmiRecipe recipe, int width, int height) {
        this.recipe = recipe;
        this.width = width;
        this.height = height;
        rows = Math.max(1, (height + 6) / STEP);
        if (recipe.getId() != null) rightButtons.add(copyIdButton(slot(0, 1)));
    }

    /** The position of button {@code n} of {@code count}, relative to the display. */
    private Bounds slot(int n, int count) {
        int spacing = Math.min(8, height + 8 - Math.min(rows, count) * STEP - 2);
        int bottom = height + 4 - 12 - spacing / 2;
        return new Bounds(width + 5 + (n / rows) * STEP, bottom - (n % rows) * STEP, 12, 12);
    }

    /** The width of the button grid. */
    int getRightWidth() {
        int n = rightButtons.size();
        return Math.max(0, ((n + rows - 1) / rows) * STEP - 1);
    }

    /** The width of the recipe and its buttons. */
    public int getWidth() {
        return width + 5 + getRightWidth();
    }

    public int getHeight() {
        return height;
    }

    /** The display's widgets, placed at (x, y). */
    public WidgetGroup getWidgets(int x, int y, int w, int h) {
        WidgetGroup group = new WidgetGroup(x, y, w, h);
        rightButtons.forEach(group::add);
        return group;
    }

    private Widget copyIdButton(Bounds bounds) {
        return new Widget() {
            @Override
            public Bounds getBounds() {
                return bounds;
            }

            @Override
            public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {
                draw.fill(bounds.x(), bounds.y(), bounds.x() + 12, bounds.y() + 12,
                        bounds.contains(mouseX, mouseY) ? 0xFFA0A0FF : 0xFF8B8B8B);
                draw.drawString(Minecraft.getInstance().font, "#", bounds.x() + 3, bounds.y() + 2, 0xFFFFFFFF, false);
            }

            @Override
            public List<ClientTooltipComponent> getTooltip(int mouseX, int mouseY) {
                return List.of(ClientTooltipComponent.create(Component.literal("Copy id").getVisualOrderText()));
            }

            @Override
            public boolean mouseClicked(int mouseX, int mouseY, int button) {
                Minecraft.getInstance().keyboardHandler.setClipboard(recipe.getId().toString());
                return true;
            }
        };
    }
}
