// Stand-in for EMI's EmiRecipe: a recipe as EMI shows it.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.ResourceLocation;

public interface EmiRecipe {

    /** The recipe's id, or null when it has none. */
    ResourceLocation getId();
}
