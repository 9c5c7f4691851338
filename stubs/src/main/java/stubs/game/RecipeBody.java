// Stand-in game: the body of a recipe (ingredient grid, arrow, result) that the stand-in JEI and EMI recipe views draw.
package stubs.game;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeBody {
    private RecipeBody() {}

    /** Draws the recipe's id above (x, y), its first nine ingredients in a 3x3 grid, an arrow and the result. */
    public static void draw(GuiGraphics graphics, Font font, RecipeHolder<?> recipe, int x, int y) {
        graphics.drawString(font, recipe.id().toString(), x, y - 13, 0xFF404040, false);
        List<Ingredient> ingredients = recipe.value().getIngredients();
        for (int i = 0; i < ingredients.size() && i < 9; i++) {
            ItemStack[] items = ingredients.get(i).getItems();
            slot(graphics, x + i % 3 * 18, y + i / 3 * 18, items.length == 0 ? ItemStack.EMPTY : items[0]);
        }
        graphics.drawString(font, "->", x + 63, y + 23, 0xFF404040, false);
        slot(graphics, x + 90, y + 18, recipe.value().getResultItem(Minecraft.getInstance().getConnection().registryAccess()));
    }

    private static void slot(GuiGraphics graphics, int x, int y, ItemStack stack) {
        graphics.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFFD8D8D8);
        if (!stack.isEmpty()) graphics.renderItem(stack, x + 1, y + 1);
    }
}
