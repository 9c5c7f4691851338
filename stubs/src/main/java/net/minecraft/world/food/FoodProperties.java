// Stand-in for Minecraft's FoodProperties: what eating an item gives.
package net.minecraft.world.food;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {

    public static final Codec<FoodProperties> CODEC = Codec.of(f -> {
        JsonObject o = new JsonObject();
        o.addProperty("nutrition", f.nutrition);
        o.addProperty("saturation", f.saturation);
        if (f.canAlwaysEat) o.addProperty("can_always_eat", true);
        return DataResult.success(o);
    }, j -> {
        // The game's record also holds eat seconds, a leftover item and effects, which this stub
        // lacks.
        JsonObject o = j.getAsJsonObject();
        if (!o.has("nutrition") || !o.has("saturation")) return DataResult.error(() -> "Food needs nutrition and saturation");
        return DataResult.success(new FoodProperties(o.get("nutrition").getAsInt(), o.get("saturation").getAsFloat(),
                o.has("can_always_eat") && o.get("can_always_eat").getAsBoolean()));
    });
}
