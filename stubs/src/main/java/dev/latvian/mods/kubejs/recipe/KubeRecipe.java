// Stand-in for KubeJS's recipe object: a recipe a script added or removed, by id, with its JSON.
package dev.latvian.mods.kubejs.recipe;

import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.typings.Info;

import net.minecraft.resources.ResourceLocation;

@Info("A recipe made or matched by a script")
public final class KubeRecipe {
    public ResourceLocation id;
    public final JsonObject json;

    public KubeRecipe(ResourceLocation id, JsonObject json) {
        this.id = id;
        this.json = json;
    }

    @Info("Set the recipe's id")
    public KubeRecipe id(String id) {
        this.id = ResourceLocation.parse(id);
        return this;
    }
}
