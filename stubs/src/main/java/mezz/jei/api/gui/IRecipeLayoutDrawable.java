// Stand-in for JEI's IRecipeLayoutDrawable: the laid-out view of one recipe.
package mezz.jei.api.gui;

public interface IRecipeLayoutDrawable<R> {

    R getRecipe();
}
