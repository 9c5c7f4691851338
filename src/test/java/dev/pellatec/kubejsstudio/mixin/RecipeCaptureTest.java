package dev.pellatec.kubejsstudio.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.introspect.RawDataStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import stubs.game.Game;

/** The recipe directory scan and KubeJS's recipe event, as the mixins capture them on a reload. */
class RecipeCaptureTest {

    @Test
    void reloadKeepsTheJsonAsWrittenAndKubeJsRemovalsReadAsRemoved() throws Exception {
        Game.start(Path.of("target", "test-game"), "create");
        Path file = Game.gameDir().resolve("saves/world/datapacks/capture_test/data/capture/recipe/noted.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                {"type": "crafting_shapeless", "ingredients": [{"item": "minecraft:dirt"}],
                 "result": {"id": "minecraft:stick"}}""");
        Game.input("/reload");
        Files.delete(file);
        // No script runs here, so KubeJS's event gets a removal directly; its final map leaves the recipe out.
        ResourceLocation stick = ResourceLocation.parse("minecraft:stick");
        RecipesKubeEvent event = new RecipesKubeEvent();
        event.remove(stick.toString());
        event.applyChanges(new HashMap<>(Map.of(stick, new JsonObject())));
        assertNull(RawDataStore.recipe(stick));
        // The codec writes the type with its namespace: the JSON shown is the file as the scan found it.
        assertEquals("crafting_shapeless",
                GameState.recipeJsonElement("capture:noted").getAsJsonObject().get("type").getAsString());
        Game.input("/reload");
    }
}
