/*
 * Starts the test game with the create setup and checks that GameState lists the stick recipe,
 * returns its JSON with a namespaced type, expands a #-prefixed item tag into its members and
 * returns loot table JSON as text.
 */
package dev.pellatec.kubejsstudio.core.introspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import stubs.game.Game;

class GameStateTest {

    @Test
    void readsTheWorldsRecipesTagsAndLootTables() {
        Game.start(Path.of("target", "test-game"), "create");
        assertTrue(GameState.recipeIds().contains("minecraft:stick"));
        assertEquals("minecraft:crafting_shaped",
                GameState.recipeJsonElement("minecraft:stick").getAsJsonObject().get("type").getAsString());
        assertTrue(GameState.tagMemberIds("item", "#minecraft:logs_that_burn").contains("minecraft:oak_log"));
        assertTrue(GameState.lootTableJson("minecraft:entities/zombie").contains("minecraft:rotten_flesh"));
    }
}
