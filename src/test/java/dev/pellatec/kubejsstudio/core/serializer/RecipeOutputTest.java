/*
 * Checks how recipes turn into text: the datapack JSON and the KubeJS statement for a shaped
 * AddRecipe, the JSON from CreateForms.processing, and the statements KubeJsAssembler reads back
 * from a script file by event name.
 */
package dev.pellatec.kubejsstudio.core.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.CreateForms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeOutputTest {

    @Test
    void shapedGridIsTrimmedWithOneKeyPerValueAndCopied() {
        // Trimming drops the empty third row and the empty left column, leaving stick and an empty
        // cell over planks and stick. Empty strings count as empty cells like null. Keys are
        // handed out in first-seen order, so the stick is A in both its cells and the planks tag
        // is B, giving the pattern "A " and "BA".
        String[] grid = {null, "minecraft:stick", "", null, "#minecraft:planks", "minecraft:stick", null, null, null};
        // kubejsstudio and l form the id kubejsstudio:l, which sets both the datapack path and the
        // .id(...) call; misc becomes the KubeJS category.
        AddRecipe op = new AddRecipe(AddRecipe.Kind.SHAPED, grid, "minecraft:ladder", 3, "kubejsstudio", "l",
            Backend.KUBEJS, "", "misc");
        // The output below still has the stick in that cell, so AddRecipe must hold its own copy
        // of the grid taken at construction.
        grid[1] = null; // the form clears its live grid after queueing
        var out = new DatapackSerializer().serialize(op);
        assertEquals("kubejsstudio/recipe/l.json", out.path());
        JsonObject o = JsonParser.parseString(out.content()).getAsJsonObject();
        assertEquals("[\"A \",\"BA\"]", o.get("pattern").toString());
        // An item becomes an item entry and a #-prefixed value becomes a tag entry with the #
        // dropped.
        assertEquals("{\"A\":{\"item\":\"minecraft:stick\"},\"B\":{\"tag\":\"minecraft:planks\"}}", o.get("key").toString());
        assertEquals("{\"id\":\"minecraft:ladder\",\"count\":3}", o.get("result").toString());
        // The KubeJS statement keeps the # on tags in its key map, unlike the JSON.
        assertEquals("event.shaped(Item.of('minecraft:ladder', 3), ['A ', 'BA'], { A: 'minecraft:stick', "
            + "B: '#minecraft:planks' }).category('misc').id('kubejsstudio:l')", KubeJSSerializer.statement(op));
    }

    @Test
    void processingEmitsOnlyTheKeysTheFormReloads() {
        // a|#b becomes a list of alternatives and the fluid #c:milk a tag with an amount; results
        // leave out count 1 and chance 0, and the null, 0 and empty arguments add no keys here.
        JsonObject o = JsonParser.parseString(CreateForms.processing("create:mixing", List.of("a|#b"),
            new CreateForms.FluidStack("#c:milk", 250), List.of(new CreateForms.ItemOut("x", 1, 0),
                new CreateForms.ItemOut("y", 2, 0.25)), null, 0, "")).getAsJsonObject();
        assertEquals("{\"type\":\"create:mixing\",\"ingredients\":[[{\"item\":\"a\"},{\"tag\":\"b\"}],"
            + "{\"tag\":\"c:milk\",\"amount\":250}],\"results\":[{\"id\":\"x\"},{\"id\":\"y\",\"count\":2,"
            + "\"chance\":0.25}]}", o.toString());
    }

    @Test
    void statementsAreReadBackWholeFromTheirEventOnly(@TempDir Path dir) throws Exception {
        Path js = dir.resolve("a.js");
        // The tags statement spans lines and holds a // comment, while the hand-written recipes
        // event has two statements on one line, the second continuing onto the next.
        Files.writeString(js, KubeJsAssembler.script("ServerEvents.tags", "'item'",
            List.of("event.add('a:b', [\n    'x' // c\n  ])", "event.remove('a:b', ['y'])"))
            + "ServerEvents.recipes(event => { event.remove({ id: 'z' }); event.shaped('s', ['A'], { A: 't' })\n"
            + "  .id('k:v') })\n");
        // Each statement comes back whole, with its inner newlines and comment, and only from the
        // named event.
        assertEquals(List.of("event.add('a:b', [\n    'x' // c\n  ])", "event.remove('a:b', ['y'])"),
            KubeJsAssembler.statements(js, "ServerEvents.tags"));
        assertEquals(List.of("event.remove({ id: 'z' })", "event.shaped('s', ['A'], { A: 't' })\n  .id('k:v')"),
            KubeJsAssembler.statements(js, "ServerEvents.recipes"));
        // A missing file gives an empty list rather than an exception.
        assertEquals(List.of(), KubeJsAssembler.statements(dir.resolve("missing.js"), "ServerEvents.tags"));
    }
}
