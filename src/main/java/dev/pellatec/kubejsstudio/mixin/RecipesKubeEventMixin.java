/*
 * Stores the full result of KubeJS's recipe changes, including deletions, in RawDataStore once
 * applyChanges returns. The incoming map is copied into an insertion-ordered map, so adding
 * tombstones leaves KubeJS's own map untouched. Each entry of removedRecipes is then added as a
 * JsonNull tombstone unless its id is already there.
 */
package dev.pellatec.kubejsstudio.mixin;

import com.google.gson.JsonElement;

import dev.pellatec.kubejsstudio.core.introspect.RawDataStore;
import dev.pellatec.kubejsstudio.core.introspect.RecipeCapture;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures KubeJS's final recipe map after its recipe changes have been applied. */
@Pseudo
@Mixin(targets = "dev.latvian.mods.kubejs.recipe.RecipesKubeEvent", remap = false)
public abstract class RecipesKubeEventMixin {

    /**
     * Read only after applyChanges has returned, and its elements are treated only as objects with
     * a public id field.
     */
    @Shadow(remap = false) @Final public Collection<?> removedRecipes;

    @Inject(
            method = "applyChanges",
            at = @At("RETURN"),
            remap = false
    )
    private void kubeJSStudio$captureFinalRecipes(Map<ResourceLocation, JsonElement> map,
                                     CallbackInfo callback) throws ReflectiveOperationException {
        // KubeJS's map contains only survivors; removed recipes are added back as tombstones.
        Map<ResourceLocation, JsonElement> recipes = new LinkedHashMap<>(map);
        // For example, if a:x is both removed and present in the map, its JSON is kept and no
        // tombstone is added. A reflection failure propagates out of this handler.
        for (Object removedRecipe : removedRecipes) RecipeCapture.markRemoved(recipes, removedRecipe);
        // Passes the merged map, survivors plus tombstones, as the new KubeJS snapshot.
        RawDataStore.replaceKubeRecipes(recipes);
    }
}
