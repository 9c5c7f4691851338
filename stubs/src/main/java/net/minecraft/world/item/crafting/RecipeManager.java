// Stand-in for Minecraft's RecipeManager: loads the recipe files (KubeJS's recipe event may change them) and finds recipes.
package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;

public class RecipeManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, RecipeHolder<?>> byId = Map.of();

    public RecipeManager() {
        super(new Gson(), Registries.elementsDirPath(Registries.RECIPE));
    }

    /** Runs KubeJS's recipe event on the scanned map (when KubeJS is there), then parses what is left. */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> map, ResourceManager resources) {
        // KubeJS's recipe event is invoked here by reflection on the scanned JSON before parsing;
        // Minecraft's own manager makes no such call.
        try {
            Class<?> event = Class.forName("dev.latvian.mods.kubejs.recipe.RecipesKubeEvent", true, getClass().getClassLoader());
            event.getMethod("applyChanges", Map.class).invoke(event.getConstructor().newInstance(), map);
        } catch (ClassNotFoundException absent) {
            // no KubeJS
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[RecipeManager] KubeJS recipe event failed: " + e);
        }
        Map<ResourceLocation, RecipeHolder<?>> recipes = new LinkedHashMap<>();
        new TreeMap<>(map).forEach((id, json) -> {
            if (json == null || !json.isJsonObject() || !conditionsMet(json)) return;
            Recipe.CODEC.parseJson(json).result().ifPresentOrElse(r -> recipes.put(id, new RecipeHolder<>(id, r)),
                    () -> System.err.println("[RecipeManager] Parsing error loading recipe " + id + ": "
                            + Recipe.CODEC.parseJson(json).errorMessage().orElse("")));
        });
        byId = recipes;
        System.out.println("[RecipeManager] Loaded " + recipes.size() + " recipes");
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byId.values();
    }
}
