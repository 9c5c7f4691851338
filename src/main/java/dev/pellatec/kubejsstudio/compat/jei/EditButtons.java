/*
 * Attaches Studio's edit button to JEI recipe layouts. register builds the icon once and hands it
 * to a Factory. For each layout, the Factory creates an EditButton only when the recipe is a
 * RecipeHolder whose id the live recipe manager holds. The button checks Creative Mode again on
 * each state update and each press, so it appears and disappears as the player changes mode
 * without needing a new layout.
 */
package dev.pellatec.kubejsstudio.compat.jei;

import dev.pellatec.kubejsstudio.compat.StudioRecipeEdit;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.buttons.IButtonState;
import mezz.jei.api.gui.buttons.IIconButtonController;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;
import mezz.jei.api.registration.IAdvancedRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Edit-button setup for JEI — the one class touching JEI's recipe button API. Only used once
 * {@link StudioJeiPlugin} has checked that the installed JEI provides that API.
 */
final class EditButtons {

    /**
     * The icon is cut from an 11 by 11 pixel region at the texture origin (0, 0).
     */
    private static final int ICON_SIZE = 11;

    static void register(IAdvancedRegistration registration) {
        IDrawable icon = registration.getJeiHelpers().getGuiHelper()
                .createDrawable(StudioRecipeEdit.ICON, 0, 0, ICON_SIZE, ICON_SIZE);
        registration.addRecipeButtonFactory(new Factory(icon));
    }

    private record Factory(IDrawable icon) implements IRecipeButtonControllerFactory {
        @Override
        @Nullable
        public <T> IIconButtonController createButtonController(IRecipeLayoutDrawable<T> layout) {
            if (layout.getRecipe() instanceof RecipeHolder<?> holder) {
                // Returning null means JEI adds no button to this layout. The editable check runs
                // only here, when the button is created, and the button itself checks nothing but
                // Creative Mode.
                if (!StudioRecipeEdit.editable(holder.id())) return null;
                return new EditButton(icon, holder.id());
            }
            // Layouts whose recipe is not a RecipeHolder, such as JEI-only recipe types, never get
            // a button.
            return null;
        }
    }

    private record EditButton(IDrawable icon, ResourceLocation id) implements IIconButtonController {
        @Override
        public boolean onPress(IJeiUserInput input) {
            // Returning false outside Creative reports the press as not handled.
            if (!StudioRecipeEdit.creative()) return false;
            // A simulated press still returns true, so JEI treats it as handled, but it opens no
            // screen.
            if (!input.isSimulate()) StudioRecipeEdit.open(id);
            return true;
        }

        @Override
        public void initState(IButtonState state) {
            state.setIcon(icon);
            // Sets the initial visibility with the same Creative Mode rule that later updates
            // apply.
            updateState(state);
        }

        @Override
        public void updateState(IButtonState state) {
            state.setVisible(StudioRecipeEdit.creative());
        }

        @Override
        public void getTooltips(ITooltipBuilder tooltip) {
            tooltip.add(StudioRecipeEdit.TOOLTIP);
        }
    }

    private EditButtons() {}
}
