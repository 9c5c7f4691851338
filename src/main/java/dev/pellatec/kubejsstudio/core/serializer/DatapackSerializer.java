package dev.pellatec.kubejsstudio.core.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;

import net.minecraft.resources.ResourceLocation;

/** Turns an operation into its datapack file, whatever the op's backend. */
public class DatapackSerializer {

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** A recipe file that loads as nothing, so the recipe it replaces no longer crafts. */
    private static final String DISABLED =
        "{\n  \"neoforge:conditions\": [\n    {\n      \"type\": \"neoforge:false\"\n    }\n  ]\n}";

    /** The file: its path under the pack's data folder and the exact JSON written there. */
    public record Output(String path, String content) {}

    public Output serialize(Operation op) {
        return switch (op) {
            case AddRecipe a -> new Output(file(a.id(), "recipe"), a.json());
            // The JSON goes out as it was given, hand edits included.
            case RecipeJson r -> new Output(file(r.id(), "recipe"), r.json());
            case RemoveRecipe r -> new Output(file(r.id(), "recipe"), DISABLED);
            case EditTag t -> {
                JsonObject o = new JsonObject();
                o.addProperty("replace", t.replace());
                JsonArray values = new JsonArray();
                t.adds().forEach(values::add);
                o.add("values", values);
                // "remove" is NeoForge's; left out when there is nothing to remove.
                if (!t.removes().isEmpty()) {
                    JsonArray remove = new JsonArray();
                    t.removes().forEach(remove::add);
                    o.add("remove", remove);
                }
                yield new Output(file(t.tagId(), "tags/" + t.registry()), PRETTY.toJson(o));
            }
            case EditLoot l -> new Output(file(l.tableId(), "loot_table"), PRETTY.toJson(JsonParser.parseString(l.json())));
            default -> throw new IllegalArgumentException("No datapack form for: " + op.summary());
        };
    }

    /** {@code ns:path} in {@code folder} gives {@code ns/folder/path.json}. */
    private static String file(String id, String folder) {
        ResourceLocation rl = ResourceLocation.parse(id);
        return rl.getNamespace() + "/" + folder + "/" + rl.getPath() + ".json";
    }
}
