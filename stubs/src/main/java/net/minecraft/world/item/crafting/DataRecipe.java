// Stand-in for Minecraft's recipe classes (ShapedRecipe, SmeltingRecipe, ...): a recipe held as what its JSON says.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public final class DataRecipe implements Recipe<Object> {
    private final Serializer serializer;
    private final JsonObject json;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    private DataRecipe(Serializer serializer, JsonObject json, List<Ingredient> ingredients, ItemStack result) {
        this.serializer = serializer;
        this.json = json;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override
    public RecipeType<?> getType() {
        return serializer.type;
    }

    @Override
    public Serializer getSerializer() {
        return serializer;
    }

    @Override
    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result.copy();
    }

    /** Which fields a format has: ingredients and a result, or neither (special recipes). */
    public enum Shape { SHAPED, SHAPELESS, SINGLE, SMITHING, SPECIAL }

    /** One recipe format: its recipe type and shape. */
    public static final class Serializer implements RecipeSerializer<DataRecipe> {
        private final RecipeType<?> type;
        private final Shape shape;
        private final Codec<DataRecipe> codec;

        public Serializer(RecipeType<?> type, Shape shape) {
            this.type = type;
            this.shape = shape;
            // Encoding gives back the stored JSON unchanged, whereas Minecraft's recipe codecs
            // rebuild the JSON from the parsed fields.
            this.codec = Codec.of(r -> DataResult.success(r.json.deepCopy()), this::read);
        }

        @Override
        public Codec<DataRecipe> codec() {
            return codec;
        }

        private DataResult<DataRecipe> read(JsonElement j) {
            JsonObject o = j.getAsJsonObject();
            List<JsonElement> parts = new ArrayList<>();
            switch (shape) {
                case SHAPED -> {
                    if (!o.has("pattern") || !o.has("key")) return DataResult.error(() -> "Shaped recipe needs pattern and key");
                    JsonObject key = o.getAsJsonObject("key");
                    for (JsonElement row : o.getAsJsonArray("pattern")) {
                        for (char c : row.getAsString().toCharArray()) {
                            // Blank cells are skipped, so a shaped recipe's ingredient list holds
                            // only the filled cells, unlike Minecraft, whose shaped pattern keeps
                            // an empty ingredient for each blank so that the list is width times
                            // height long.
                            if (c == ' ') continue;
                            if (!key.has(String.valueOf(c))) return DataResult.error(() -> "Pattern symbol '" + c + "' not in key");
                            parts.add(key.get(String.valueOf(c)));
                        }
                    }
                }
                case SHAPELESS -> {
                    if (!o.has("ingredients")) return DataResult.error(() -> "Shapeless recipe needs ingredients");
                    o.getAsJsonArray("ingredients").forEach(parts::add);
                }
                case SINGLE -> {
                    if (!o.has("ingredient")) return DataResult.error(() -> "Recipe needs an ingredient");
                    parts.add(o.get("ingredient"));
                }
                case SMITHING -> {
                    for (String f : new String[]{"template", "base", "addition"}) {
                        if (!o.has(f)) return DataResult.error(() -> "Smithing recipe needs " + f);
                        parts.add(o.get(f));
                    }
                }
                case SPECIAL -> {}
            }
            List<Ingredient> ingredients = new ArrayList<>();
            for (JsonElement p : parts) {
                DataResult<Ingredient> ing = Ingredient.CODEC.parseJson(p);
                if (!ing.isSuccess()) return DataResult.error(() -> ing.errorMessage().orElse(""));
                ingredients.add(ing.getOrThrow());
            }
            ItemStack result = ItemStack.EMPTY;
            if (shape != Shape.SPECIAL) {
                if (!o.has("result")) return DataResult.error(() -> "Recipe needs a result");
                DataResult<ItemStack> r = ItemStack.CODEC.parseJson(o.get("result"));
                if (!r.isSuccess()) return DataResult.error(() -> r.errorMessage().orElse(""));
                result = r.getOrThrow();
            }
            return DataResult.success(new DataRecipe(this, o.deepCopy(), List.copyOf(ingredients), result));
        }
    }
}
