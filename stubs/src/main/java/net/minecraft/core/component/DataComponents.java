// Stand-in for Minecraft's DataComponents: the item stack data kinds (registered by BuiltInRegistries).
package net.minecraft.core.component;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class DataComponents {
    /**
     * Any integer passes this codec, while Minecraft limits max stack size to 1 through 99, max
     * damage to positive values and damage to non-negative values.
     */
    private static final Codec<Integer> INT = Codec.of(i -> DataResult.success(new JsonPrimitive(i)),
            j -> DataResult.success(j.getAsInt()));

    public static final DataComponentType<Integer> MAX_STACK_SIZE = new DataComponentType<>(INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>(INT);
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>(INT);
    public static final DataComponentType<Unit> FIRE_RESISTANT = new DataComponentType<>(Codec.of(
            u -> DataResult.success(new JsonObject()), j -> DataResult.success(Unit.INSTANCE)));
    /**
     * This stub stores the name as plain text without its style, while Minecraft encodes a full
     * text component.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>(Codec.of(
            c -> DataResult.success(new JsonPrimitive(c.getString())), j -> DataResult.success(Component.literal(j.getAsString()))));
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>(FoodProperties.CODEC);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            new DataComponentType<>(ItemAttributeModifiers.CODEC);
    /** Free-form data, kept as its JSON (SNBT in Minecraft). */
    public static final DataComponentType<JsonElement> CUSTOM_DATA = new DataComponentType<>(Codec.of(
            j -> DataResult.success(j.deepCopy()), j -> DataResult.success(j.deepCopy())));

    private DataComponents() {}
}
