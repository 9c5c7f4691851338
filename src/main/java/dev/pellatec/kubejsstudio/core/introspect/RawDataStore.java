package dev.pellatec.kubejsstudio.core.introspect;

import com.google.gson.JsonElement;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The recipe JSON of the last reload, as it was written: the vanilla snapshot from the recipe
 * directory scan and KubeJS's final recipe map, where a {@code JsonNull} marks a recipe KubeJS
 * removed. Written on reload threads, read on the client thread, so each snapshot is an
 * immutable map swapped whole.
 */
public final class RawDataStore {

    private static volatile Map<ResourceLocation, JsonElement> vanilla = Map.of();
    private static volatile Map<ResourceLocation, JsonElement> kube = Map.of();

    /** Copied, because the caller's map is consumed and changed after the scan. */
    public static void replaceVanillaRecipes(Map<ResourceLocation, JsonElement> recipes) {
        vanilla = Map.copyOf(recipes);
    }

    public static void replaceKubeRecipes(Map<ResourceLocation, JsonElement> recipes) {
        kube = Map.copyOf(recipes);
    }

    /**
     * A copy of the recipe's raw JSON, KubeJS's first, or null when none was stored. A KubeJS
     * tombstone means the recipe was removed, so the vanilla JSON is not used then.
     */
    public static JsonElement recipe(ResourceLocation id) {
        JsonElement e = kube.get(id);
        if (e == null) e = vanilla.get(id);
        // A copy, since callers edit the tree in place.
        return e == null || e.isJsonNull() ? null : e.deepCopy();
    }

    private RawDataStore() {}
}
