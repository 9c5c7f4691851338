/*
 * Watches every scanDirectory call made by SimpleJsonResourceReloadListener but acts only on the
 * recipe directory. For that directory it stores the scanned JSON as the vanilla recipe snapshot
 * and resets the KubeJS snapshot to an empty map.
 */
package dev.pellatec.kubejsstudio.mixin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dev.pellatec.kubejsstudio.core.introspect.RawDataStore;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Snapshots the recipe JSON scanned from the ResourceManager and clears the previous KubeJS
 * recipe snapshot.
 * @see RawDataStore
 */
@Mixin(SimpleJsonResourceReloadListener.class)
public abstract class SimpleJsonResourceReloadListenerMixin {

    /**
     * Injected at RETURN, so output already holds every JSON file parsed from the scanned
     * directory.
     */
    @Inject(
            method = "scanDirectory",
            at = @At("RETURN")
    )
    private static void kjs$captureRawData(ResourceManager resourceManager,
                                           String directory,
                                           Gson gson,
                                           Map<ResourceLocation, JsonElement> output,
                                           CallbackInfo ci) {
        // The directory string is compared with equals against the recipe registry's element path,
        // so scans of other directories are ignored.
        if (Registries.elementsDirPath(Registries.RECIPE).equals(directory)) {
            // Resetting the KubeJS snapshot here keeps recipes captured in a previous reload from
            // lingering if KubeJS writes no new snapshot this time.
            RawDataStore.replaceKubeRecipes(Map.of());
            RawDataStore.replaceVanillaRecipes(output);
        }
    }
}
