// Stand-in for Minecraft's Recipe: a recipe's type, serializer, ingredients and result; CODEC dispatches on "type".
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public interface Recipe<I> {

    /** Encodes a recipe as {"type": serializer id, ...its fields}, and parses it back through that serializer. */
    Codec<Recipe<?>> CODEC = Codec.of(Recipe::encode, Recipe::decode);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataResult<JsonElement> encode(Recipe<?> r) {
        ResourceLocation type = BuiltInRegistries.RECIPE_SERIALIZER.getKey(r.getSerializer());
        if (type == null) return DataResult.error(() -> "Unregistered serializer of " + r);
        DataResult<JsonElement> fields = ((Codec) r.getSerializer().codec()).encodeJson(r);
        return fields.map(j -> {
            JsonObject out = new JsonObject();
            out.addProperty("type", type.toString());
            j.getAsJsonObject().entrySet().forEach(e -> {
                if (!e.getKey().equals("type")) out.add(e.getKey(), e.getValue());
            });
            return out;
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataResult<Recipe<?>> decode(JsonElement j) {
        if (!j.isJsonObject() || !j.getAsJsonObject().has("type")) return DataResult.error(() -> "Missing recipe type");
        ResourceLocation type = ResourceLocation.tryParse(j.getAsJsonObject().get("type").getAsString());
        RecipeSerializer<?> ser = type == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        // A loaded mod's format, which the stand-ins don't model, is held as its JSON under a type and serializer of its id.
        if (ser == null && type != null && ModList.get().isLoaded(type.getNamespace())) {
            RecipeType<?> held = RecipeType.simple(type.toString());
            ((MappedRegistry) BuiltInRegistries.RECIPE_TYPE).register(type, held);
            ((MappedRegistry) BuiltInRegistries.RECIPE_SERIALIZER).register(type, ser = new DataRecipe.Serializer(held, DataRecipe.Shape.SPECIAL));
        }
        if (ser == null) return DataResult.error(() -> "Unknown recipe serializer " + j.getAsJsonObject().get("type"));
        return ((Codec) ser.codec()).parseJson(j);
    }

    RecipeType<?> getType();

    RecipeSerializer<?> getSerializer();

    default List<Ingredient> getIngredients() {
        return List.of();
    }

    ItemStack getResultItem(HolderLookup.Provider registries);
}
