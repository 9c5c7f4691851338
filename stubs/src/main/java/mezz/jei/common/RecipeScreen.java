// Stand-in for JEI's recipe view: one recipe's layout, with the icon buttons that the plugins' factories give it.
package mezz.jei.common;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.buttons.IButtonState;
import mezz.jei.api.gui.buttons.IIconButtonController;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.RecipeHolder;

import stubs.game.RecipeBody;

final class RecipeScreen extends Screen {
    /**
     * Every recipe gets the same fixed layout size here, whereas JEI takes the size from the
     * recipe's category.
     */
    private static final int WIDTH = 118, HEIGHT = 54, BUTTON = 13;

    private final RecipeHolder<?> recipe;
    private final List<Button> iconButtons = new ArrayList<>();
    private int left, top;

    RecipeScreen(RecipeHolder<?> recipe, List<IRecipeButtonControllerFactory> factories) {
        super(Component.literal(recipe.id().toString()));
        this.recipe = recipe;
        IRecipeLayoutDrawable<RecipeHolder<?>> layout = () -> recipe;
        for (IRecipeButtonControllerFactory factory : factories) {
            IIconButtonController controller = factory.createButtonController(layout);
            if (controller == null) continue;
            Button button = new Button(controller);
            controller.initState(button);
            iconButtons.add(button);
        }
    }

    @Override
    protected void init() {
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.fill(left - 6, top - 18, left + WIDTH + BUTTON + 8, top + HEIGHT + 6, 0xFFC6C6C6);
        RecipeBody.draw(graphics, font, recipe, left, top);
        Button hovered = null;
        for (int i = 0; i < iconButtons.size(); i++) {
            Button button = iconButtons.get(i);
            button.controller.updateState(button);
            button.x = left + WIDTH + 2;
            button.y = top + HEIGHT - (i + 1) * (BUTTON + 1);
            if (!button.visible) continue;
            graphics.fill(button.x, button.y, button.x + BUTTON, button.y + BUTTON, button.contains(mouseX, mouseY) ? 0xFFA0A0FF : 0xFF8B8B8B);
            if (button.icon != null) button.icon.draw(graphics, button.x + 1, button.y + 1);
            if (button.contains(mouseX, mouseY)) hovered = button;
        }
        if (hovered != null) {
            List<Component> lines = new ArrayList<>();
            hovered.controller.getTooltips(lines::add);
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    /** A press is first simulated when the mouse goes down, and made when it comes up. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (Button b : iconButtons) if (b.visible && b.contains(mouseX, mouseY)) return b.controller.onPress(() -> true);
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        for (Button b : iconButtons) if (b.visible && b.contains(mouseX, mouseY)) return b.controller.onPress(() -> false);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private static final class Button implements IButtonState {
        final IIconButtonController controller;
        IDrawable icon;
        boolean visible = true;
        int x, y;

        Button(IIconButtonController controller) {
            this.controller = controller;
        }

        @Override
        public void setIcon(IDrawable icon) {
            this.icon = icon;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + BUTTON && my < y + BUTTON;
        }
    }
}
