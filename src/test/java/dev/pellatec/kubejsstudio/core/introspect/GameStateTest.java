package dev.pellatec.kubejsstudio.core.introspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import stubs.game.Game;

class GameStateTest {

    @Test
    void readsTheWorldAndADatapackRecipeAfterReload() throws Exception {
        Game.start(Path.of("target", "test-game"), "create");
        Path dir = Game.gameDir().resolve("saves/world/datapacks/gamestate_test/data/test/recipe");
        Files.deleteIfExists(dir.resolve("dirt_to_sticks.json"));
        Game.input("/reload");
        assertFalse(GameState.recipeIds().contains("test:dirt_to_sticks"));
        assertTrue(GameState.recipeIds().contains("minecraft:stick"));
        assertEquals("minecraft:crafting_shaped",
                GameState.recipeJsonElement("minecraft:stick").getAsJsonObject().get("type").getAsString());
        assertTrue(GameState.tagMemberIds("item", "#minecraft:logs_that_burn").contains("minecraft:oak_log"));
        assertTrue(GameState.lootTableJson("minecraft:entities/zombie").contains("minecraft:rotten_flesh"));

        Files.createDirectories(dir);
        Files.writeString(dir.resolve("dirt_to_sticks.json"), """
                {"type": "minecraft:crafting_shapeless", "ingredients": [{"item": "minecraft:dirt"}],
                 "result": {"id": "minecraft:stick", "count": 2}}""");
        Game.input("/reload");
        assertEquals("minecraft:dirt",
                GameState.recipeJsonElement("test:dirt_to_sticks").getAsJsonObject()
                        .getAsJsonArray("ingredients").get(0).getAsJsonObject().get("item").getAsString());
        assertTrue(GameState.recipeIds().contains("test:dirt_to_sticks"));
    }
}
