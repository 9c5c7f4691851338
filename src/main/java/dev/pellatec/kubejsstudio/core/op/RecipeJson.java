package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * A recipe as a full JSON document: a new recipe, or (override) the replacement of the loaded
 * recipe with the same id. The label is display text: the id, the name or "type -> result".
 */
public record RecipeJson(String id, String json, boolean override, String label, Backend backend)
        implements Operation {

    @Override
    public String summary() {
        // A label that only repeats the id or its name adds nothing.
        boolean plain = label.equals(id) || id.endsWith(":" + label);
        return (override ? "Override " : "Add ") + id + (plain ? "" : " (" + label + ")");
    }

    @Override
    public List<String> validate() {
        if (id.endsWith(":")) return List.of("Recipe name is not set");
        if (!Operation.validId(id)) return List.of("Invalid recipe id: " + id);
        JsonObject o;
        try {
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return List.of("Recipe JSON is not a valid object");
        }
        return o.has("type") ? List.of() : List.of("Recipe JSON has no \"type\"");
    }
}
