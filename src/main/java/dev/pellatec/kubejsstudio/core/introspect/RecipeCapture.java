package dev.pellatec.kubejsstudio.core.introspect;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Core-safe handling for the KubeJS recipe fields needed for loader-neutral capture. */
public final class RecipeCapture {

    /**
     * Looked up from the first removed recipe's class and reused for every later call, so all
     * removed recipes must share that public field.
     */
    private static Field idField;

    /**
     * KubeJS omits removed recipes from its final reload map. Studio needs them too, so treat them
     * as deletion tombstones while keeping any entry already present for the same id.
     */
    public static void markRemoved(Map<ResourceLocation, JsonElement> recipes, Object removedRecipe)
            throws ReflectiveOperationException {
        // getField only finds public fields, inherited ones included; a missing field throws
        // NoSuchFieldException to the caller.
        if (idField == null) idField = removedRecipe.getClass().getField("id");
        ResourceLocation recipeId = (ResourceLocation) idField.get(removedRecipe);
        // A null id is skipped. An existing entry for the id wins over the JsonNull tombstone.
        if (recipeId != null && !recipes.containsKey(recipeId)) recipes.put(recipeId, JsonNull.INSTANCE);
    }

    private RecipeCapture() {}
}
