// Stand-in for JEI's IAdvancedRegistration: what a plugin registers in registerAdvanced.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.advanced.IRecipeButtonControllerFactory;

public interface IAdvancedRegistration {

    IJeiHelpers getJeiHelpers();

    /** A factory asked for a button for every recipe layout that JEI shows. */
    void addRecipeButtonFactory(IRecipeButtonControllerFactory factory);
}
