// Stand-in for Minecraft's LootTable: a loot table held as what its JSON says.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class LootTable {
    /** What a lookup of an absent table gives. */
    public static final LootTable EMPTY = new LootTable(new JsonObject());

    /** Encodes a table back to its JSON; parsing checks that every item entry names a known item. */
    public static final Codec<LootTable> DIRECT_CODEC = Codec.of(t -> DataResult.success(t.json.deepCopy()), j -> {
        if (!j.isJsonObject()) return DataResult.error(() -> "Not a loot table: " + j);
        String bad = unknownItem(j);
        return bad != null ? DataResult.error(() -> "Unknown item " + bad)
                : DataResult.success(new LootTable(j.getAsJsonObject().deepCopy()));
    });

    private final JsonObject json;

    public LootTable(JsonObject json) {
        this.json = json;
    }

    /** The name of the first "minecraft:item" entry whose item isn't registered, or null. */
    private static String unknownItem(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) {
                String bad = unknownItem(c);
                if (bad != null) return bad;
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("type") && o.get("type").isJsonPrimitive() && o.get("type").getAsString().endsWith("item") && o.has("name")) {
                ResourceLocation id = ResourceLocation.tryParse(o.get("name").getAsString());
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return o.get("name").getAsString();
            }
            for (var en : o.entrySet()) {
                String bad = unknownItem(en.getValue());
                if (bad != null) return bad;
            }
        }
        return null;
    }
}
