/*
 * Fills RawDataStore with a vanilla recipe map and a KubeJS map over the same ids, then checks
 * which map wins on lookup, that reads hand out copies, and what clearing the KubeJS map does.
 */
package dev.pellatec.kubejsstudio.core.introspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class RawDataStoreTest {

    @Test
    void kubeSnapshotWinsAndTombstonesHideTheVanillaJson() {
        ResourceLocation kept = ResourceLocation.parse("a:kept"), gone = ResourceLocation.parse("a:gone");
        RawDataStore.replaceVanillaRecipes(Map.of(kept, JsonParser.parseString("{\"v\":1}"),
            gone, JsonParser.parseString("{\"v\":1}")));
        // A JsonNull in the KubeJS map marks the recipe as removed, so recipe returns null rather
        // than falling back to the vanilla value 1.
        RawDataStore.replaceKubeRecipes(Map.of(kept, JsonParser.parseString("{\"v\":2}"), gone, JsonNull.INSTANCE));
        assertEquals(2, RawDataStore.recipe(kept).getAsJsonObject().get("v").getAsInt());
        assertNull(RawDataStore.recipe(gone));
        // Callers edit the tree in place; the stored one stays as it was.
        ((JsonObject) RawDataStore.recipe(kept)).addProperty("v", 3);
        assertEquals(2, RawDataStore.recipe(kept).getAsJsonObject().get("v").getAsInt());
        // With an empty KubeJS map the tombstone is gone, and gone reads back its vanilla value 1
        // again.
        RawDataStore.replaceKubeRecipes(Map.of());
        assertEquals(1, RawDataStore.recipe(gone).getAsJsonObject().get("v").getAsInt());
    }
}
