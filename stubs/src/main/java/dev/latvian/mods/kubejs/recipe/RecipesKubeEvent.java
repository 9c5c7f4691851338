// Stand-in for KubeJS's recipe event (ServerEvents.recipes): collects the recipes a script adds and removes,
// and applies them to the loaded recipe map. No script runs here, so in the stand-in game both stay empty.
package dev.latvian.mods.kubejs.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.typings.Info;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

@Info("Add, change and remove recipes")
public class RecipesKubeEvent {
    /** Recipes removed by the scripts; they are absent from the map that applyChanges leaves. */
    public final Collection<KubeRecipe> removedRecipes = new ArrayList<>();
    private final List<KubeRecipe> addedRecipes = new ArrayList<>();

    public RecipesKubeEvent() {}

    @Info("Add a recipe from its raw JSON")
    public KubeRecipe custom(JsonObject json) {
        KubeRecipe r = new KubeRecipe(ResourceLocation.fromNamespaceAndPath("kubejs", "generated_" + addedRecipes.size()), json);
        addedRecipes.add(r);
        return r;
    }

    @Info("Add a shaped crafting recipe: pattern rows of key characters")
    public KubeRecipe shaped(String result, List<String> pattern, Map<String, String> key) {
        JsonObject json = recipe("minecraft:crafting_shaped", result);
        JsonArray rows = new JsonArray();
        pattern.forEach(rows::add);
        json.add("pattern", rows);
        JsonObject keys = new JsonObject();
        key.forEach((c, ingredient) -> keys.add(c, ingredient(ingredient)));
        json.add("key", keys);
        return custom(json);
    }

    @Info("Add a shapeless crafting recipe")
    public KubeRecipe shapeless(String result, List<String> ingredients) {
        JsonObject json = recipe("minecraft:crafting_shapeless", result);
        JsonArray in = new JsonArray();
        ingredients.forEach(i -> in.add(ingredient(i)));
        json.add("ingredients", in);
        return custom(json);
    }

    @Info("Add a smelting (furnace) recipe")
    public KubeRecipe smelting(String result, String ingredient) {
        JsonObject json = recipe("minecraft:smelting", result);
        json.add("ingredient", ingredient(ingredient));
        return custom(json);
    }

    @Info("Remove the recipe with this id")
    public void remove(String id) {
        removedRecipes.add(new KubeRecipe(ResourceLocation.parse(id), null));
    }

    /** Applies the scripts' changes to the loaded recipes: removed ones leave the map, added ones join it. */
    public void applyChanges(Map<ResourceLocation, JsonElement> map) {
        for (KubeRecipe r : removedRecipes) map.remove(r.id);
        for (KubeRecipe r : addedRecipes) map.put(r.id, r.json);
    }

    private static JsonObject recipe(String type, String result) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        JsonObject out = new JsonObject();
        out.addProperty("id", result);
        json.add("result", out);
        return json;
    }

    /** "#ns:tag" or "ns:item" as ingredient JSON. */
    private static JsonObject ingredient(String id) {
        JsonObject o = new JsonObject();
        if (id.startsWith("#")) o.addProperty("tag", id.substring(1));
        else o.addProperty("item", id);
        return o;
    }
}
