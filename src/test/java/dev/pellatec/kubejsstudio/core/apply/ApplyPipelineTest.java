/*
 * Writes queued edits through ApplyPipeline into a temporary datapack data folder and KubeJS
 * folder, then reads back the files, the KubeJS statements and the ids the pipeline reports as
 * managed. Each test moves one kind of override (tag, recipe, loot table or item property) between
 * the datapack and KubeJS backends. Where shown, the override is then reset with RemoveOverride,
 * and the managed set is expected to be empty.
 */
package dev.pellatec.kubejsstudio.core.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.KubeScript;
import dev.pellatec.kubejsstudio.core.op.PropertyField;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride;
import dev.pellatec.kubejsstudio.core.op.RemoveOverride.Kind;
import dev.pellatec.kubejsstudio.core.op.SetProperty;
import dev.pellatec.kubejsstudio.core.serializer.KubeJsAssembler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplyPipelineTest {

    /**
     * JUnit gives each test a fresh temporary directory, so files written by one test never reach
     * another.
     */
    @TempDir Path root;
    Path data, kube;

    /**
     * data is the data folder of a pack named pack, so pack.mcmeta is expected as its sibling;
     * kube is the KubeJS root whose server_scripts and startup_scripts hold the written scripts.
     */
    @BeforeEach
    void roots() {
        data = root.resolve("datapacks/pack/data");
        kube = root.resolve("kubejs");
    }

    @Test
    void tagDeltaMergesIntoTheWrittenTagAcrossBackendsAndResetClearsIt() throws Exception {
        // The third argument lists entries to add and the fourth entries to remove, as the second
        // write shows when a:x moves into the remove call.
        ApplyPipeline.write(data, kube, List.of(
            new EditTag("item", "minecraft:logs", List.of("a:x", "#a:y"), List.of(), false, Backend.DATAPACK)));
        Path file = data.resolve("minecraft/tags/item/logs.json");
        // The values keep the given order, and the nested tag keeps its # prefix.
        assertEquals("[\"a:x\",\"#a:y\"]", JsonParser.parseString(Files.readString(file)).getAsJsonObject()
            .get("values").toString());
        assertTrue(Files.exists(data.resolveSibling("pack.mcmeta")));
        // A one-entry delta (as the properties tab queues) keeps the earlier entries.
        ApplyPipeline.write(data, kube, List.of(
            new EditTag("item", "minecraft:logs", List.of(), List.of("a:x"), false, Backend.KUBEJS)));
        // Writing the same tag through KUBEJS removes its datapack file here.
        assertFalse(Files.exists(file));
        Path js = kube.resolve("server_scripts/kubejsstudio/tags/item.js");
        // The one-entry delta is merged with the earlier state: #a:y stays as an add and a:x
        // becomes a remove, both inside ServerEvents.tags in tags/item.js.
        assertEquals(List.of("event.add('minecraft:logs', ['#a:y'])", "event.remove('minecraft:logs', ['a:x'])"),
            KubeJsAssembler.statements(js, "ServerEvents.tags"));
        // For tags the last argument is the registry; recipes and loot below pass an empty string.
        assertEquals(Set.of("minecraft:logs"), ApplyPipeline.managed(data, kube, Kind.TAG, "item"));
        // The reset names Backend.DATAPACK although the tag now lives in the KubeJS script, and it
        // still clears the tag from managed.
        ApplyPipeline.write(data, kube, List.of(new RemoveOverride(Kind.TAG, "minecraft:logs", "item", Backend.DATAPACK)));
        assertEquals(Set.of(), ApplyPipeline.managed(data, kube, Kind.TAG, "item"));
    }

    @Test
    void recipeMovesBetweenBackendsAndResetRemovesIt() throws Exception {
        // The datapack copy lands at namespace/recipe/path.json, here minecraft/recipe/stick.json.
        ApplyPipeline.write(data, kube, List.of(new RecipeJson("minecraft:stick", "{\"type\":\"t\"}", true,
            "minecraft:stick", Backend.DATAPACK)));
        assertTrue(Files.exists(data.resolve("minecraft/recipe/stick.json")));
        // Writing the same recipe id as a KubeJS script deletes the datapack JSON, while managed
        // still lists the id.
        ApplyPipeline.write(data, kube, List.of(new KubeScript("minecraft:stick", "event.remove({ id: 'minecraft:stick' })",
            true, "minecraft:stick", Backend.KUBEJS)));
        assertFalse(Files.exists(data.resolve("minecraft/recipe/stick.json")));
        assertEquals(Set.of("minecraft:stick"), ApplyPipeline.managed(data, kube, Kind.RECIPE, ""));
        ApplyPipeline.write(data, kube, List.of(new RemoveOverride(Kind.RECIPE, "minecraft:stick", "", Backend.DATAPACK)));
        assertEquals(Set.of(), ApplyPipeline.managed(data, kube, Kind.RECIPE, ""));
    }

    @Test
    void lootScriptAndPropertyFieldsReadBack() throws Exception {
        // One write carries the loot table for KubeJS and two SetProperty ops on the same item,
        // the second setting max stack size again.
        ApplyPipeline.write(data, kube, List.of(
            new EditLoot("minecraft:blocks/dirt", "{\"pools\":[]}", 0, Backend.KUBEJS),
            new SetProperty(SetProperty.Kind.ITEM, "minecraft:stick", Map.of(PropertyField.MAX_STACK_SIZE, "16",
                PropertyField.BURN_TIME, "100")),
            new SetProperty(SetProperty.Kind.ITEM, "minecraft:stick", Map.of(PropertyField.MAX_STACK_SIZE, "8"))));
        String loot = Files.readString(kube.resolve("server_scripts/kubejsstudio/loot_tables.js"));
        // The loot id minecraft:blocks/dirt is written with loot_table/ after the namespace in the
        // event.json call.
        assertTrue(loot.contains("event.json('minecraft:loot_table/blocks/dirt', {\"pools\":[]})"));
        assertEquals(Set.of("minecraft:blocks/dirt"), ApplyPipeline.managed(data, kube, Kind.LOOT, ""));
        // Each field becomes its own modify statement: burn time 100 from the first op, and max
        // stack size only once, with the later 8 replacing 16.
        assertEquals(List.of("event.modify('minecraft:stick', item => { item.burnTime = 100 })",
                "event.modify('minecraft:stick', item => { item.maxStackSize = 8 })"),
            KubeJsAssembler.statements(kube.resolve("startup_scripts/kubejsstudio/item_properties.js"),
                "ItemEvents.modification"));
        // Properties are grouped by a lowercase kind name, here item.
        assertEquals(Set.of("minecraft:stick"), ApplyPipeline.managed(data, kube, Kind.PROPERTY, "item"));
    }
}
