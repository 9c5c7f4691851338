// Stand-in for KubeJS's recipe schemas: for each recipe type ("ns:path") the keys that
// event.recipes.<ns>.<path>(...) takes, in positional order.
package dev.latvian.mods.kubejs.recipe.schema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public final class RecipeSchema {
    /** Every schema, by recipe type id. */
    public static final Map<String, RecipeSchema> ALL = new LinkedHashMap<>();

    /** One argument: its name, value type, whether it is a recipe output, and whether it may be left out. */
    public record Key(String name, Class<?> type, boolean output, boolean optional) {}

    public final List<Key> keys;

    public RecipeSchema(Key... keys) {
        this.keys = List.of(keys);
    }

    static {
        Key result = new Key("result", ItemStack.class, true, false);
        Key ingredient = new Key("ingredient", Ingredient.class, false, false);
        RecipeSchema cooking = new RecipeSchema(result, ingredient,
                new Key("experience", float.class, false, true), new Key("cookingtime", int.class, false, true));
        ALL.put("minecraft:smelting", cooking);
        ALL.put("minecraft:blasting", cooking);
        ALL.put("minecraft:crafting_shaped", new RecipeSchema(result,
                new Key("pattern", String[].class, false, false), new Key("key", Map.class, false, false)));
        ALL.put("minecraft:crafting_shapeless", new RecipeSchema(result,
                new Key("ingredients", Ingredient[].class, false, false)));
        ALL.put("minecraft:stonecutting", new RecipeSchema(result, ingredient));
    }
}
