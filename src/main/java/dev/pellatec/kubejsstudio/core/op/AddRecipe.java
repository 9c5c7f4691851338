package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

/**
 * A new shaped or shapeless crafting recipe from the 3x3 form. Cell (r, c) is
 * {@code grid[r * 3 + c]}; a null or blank cell is empty.
 */
public record AddRecipe(Kind kind, String[] grid, String result, int count, String namespace, String name,
                        Backend backend, String group, String category) implements Operation {

    public enum Kind { SHAPED, SHAPELESS }

    public AddRecipe {
        // The form passes its live grid and clears it right after queueing.
        grid = grid.clone();
    }

    public String id() {
        return namespace + ":" + name;
    }

    /** The recipe's datapack JSON, pretty-printed. Shaped patterns are trimmed to the filled cells. */
    public String json() {
        JsonObject o = new JsonObject();
        o.addProperty("type", kind == Kind.SHAPED ? "minecraft:crafting_shaped" : "minecraft:crafting_shapeless");
        RecipeForms.opt(o, "category", category);
        RecipeForms.opt(o, "group", group);
        if (kind == Kind.SHAPED) {
            RecipeForms.shaped(o, grid);
        } else {
            JsonArray ings = new JsonArray();
            for (String s : grid) if (!RecipeForms.blank(s)) ings.add(RecipeForms.ingredient(s));
            o.add("ingredients", ings);
        }
        o.add("result", RecipeForms.result(result, count));
        return RecipeForms.GSON.toJson(o);
    }

    @Override
    public String summary() {
        return "Add " + kind.name().toLowerCase(Locale.ROOT) + " " + id() + " -> " + count + "x " + result;
    }

    @Override
    public List<String> validate() {
        if (RecipeForms.blank(name)) return List.of("Recipe name is not set");
        if (!Operation.validId(id())) return List.of("Invalid recipe name: " + name);
        for (String s : grid) if (!RecipeForms.blank(s)) return List.of();
        return List.of("Add at least one ingredient");
    }
}
