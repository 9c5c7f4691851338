// Stand-in for JEI's runtime: registers the @JeiPlugin plugins and shows a recipe with the buttons they add.
package mezz.jei.common;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;
import mezz.jei.api.registration.IAdvancedRegistration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class Jei {

    private static final List<IRecipeButtonControllerFactory> BUTTON_FACTORIES = new ArrayList<>();

    /** Calls a plugin's registration; the recipe button factories that it adds are kept. */
    public static void load(IModPlugin plugin) {
        System.out.println("[JEI] Registering plugin " + plugin.getPluginUid());
        IJeiHelpers helpers = () -> TextureDrawable::new;
        plugin.registerAdvanced(new IAdvancedRegistration() {
            @Override
            public IJeiHelpers getJeiHelpers() {
                return helpers;
            }

            @Override
            public void addRecipeButtonFactory(IRecipeButtonControllerFactory factory) {
                BUTTON_FACTORIES.add(factory);
            }
        });
    }

    /** The recipe view of one recipe. */
    public static Screen recipeScreen(RecipeHolder<?> recipe) {
        return new RecipeScreen(recipe, BUTTON_FACTORIES);
    }

    /** A region of a 256x256 texture. */
    private record TextureDrawable(ResourceLocation texture, int u, int v, int width, int height) implements IDrawable {
        @Override
        public void draw(GuiGraphics graphics, int x, int y) {
            graphics.blit(texture, x, y, width, height, u, v, width, height, 256, 256);
        }
    }

    private Jei() {}
}
