// Stand-in for Minecraft's Ingredient: the items (listed or by tag) a recipe slot accepts, held with its JSON.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    /**
     * {"item": id}, {"tag": id}, a list of those, or a custom ingredient with an "items" field
     * (an id, "#tag" or a list); parsing fails on an unknown item.
     */
    public static final Codec<Ingredient> CODEC = Codec.of(i -> DataResult.success(i.json.deepCopy()), j -> {
        List<Object> values = new ArrayList<>();
        String bad = collect(j, values);
        return bad != null ? DataResult.error(() -> "Unknown item: " + bad) : DataResult.success(new Ingredient(j.deepCopy(), values));
    });

    private final JsonElement json;
    /** Items and item tag keys. */
    private final List<Object> values;

    private Ingredient(JsonElement json, List<Object> values) {
        this.json = json;
        this.values = values;
    }

    /** Reads values into {@code out}; returns the first unknown item id, or null. */
    private static String collect(JsonElement j, List<Object> out) {
        if (j.isJsonArray()) {
            for (JsonElement e : j.getAsJsonArray()) {
                String bad = collect(e, out);
                if (bad != null) return bad;
            }
            return null;
        }
        if (j.isJsonPrimitive()) return collectId(j.getAsString(), out);
        JsonObject o = j.getAsJsonObject();
        if (o.has("tag")) return collectId("#" + o.get("tag").getAsString(), out);
        if (o.has("item")) return collectId(o.get("item").getAsString(), out);
        if (o.has("items")) return collect(o.get("items"), out);
        return o.has("type") ? null : "(none)";
    }

    private static String collectId(String id, List<Object> out) {
        ResourceLocation rl = ResourceLocation.tryParse(id.startsWith("#") ? id.substring(1) : id);
        if (rl == null) return id;
        if (id.startsWith("#")) {
            out.add(TagKey.create(Registries.ITEM, rl));
        } else if (BuiltInRegistries.ITEM.containsKey(rl)) {
            out.add(BuiltInRegistries.ITEM.get(rl));
        } else {
            return id;
        }
        return null;
    }

    /** Every matching item as a stack, tags resolved against the current tags. */
    @SuppressWarnings("unchecked")
    public ItemStack[] getItems() {
        List<ItemStack> out = new ArrayList<>();
        for (Object v : values) {
            if (v instanceof Item item) {
                out.add(new ItemStack(item));
            } else {
                BuiltInRegistries.ITEM.getTag((TagKey<Item>) v)
                        .ifPresent(set -> set.stream().forEach(h -> out.add(new ItemStack(h.value()))));
            }
        }
        return out.toArray(ItemStack[]::new);
    }
}
