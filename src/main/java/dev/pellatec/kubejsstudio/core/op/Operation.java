package dev.pellatec.kubejsstudio.core.op;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** One queued change; Apply writes it through its backend. */
public sealed interface Operation
        permits AddRecipe, RecipeJson, KubeScript, RemoveRecipe, RemoveOverride, EditTag, EditLoot, SetProperty {

    /** A one-line description for the status line and the pending list. */
    String summary();

    /** The problems that keep it from being written; empty when it can be. */
    List<String> validate();

    Backend backend();

    /** True for a full {@code namespace:path} id with a non-empty path. */
    static boolean validId(String id) {
        int c = id == null ? -1 : id.indexOf(':');
        return c > 0 && c < id.length() - 1 && ResourceLocation.tryParse(id) != null;
    }
}
