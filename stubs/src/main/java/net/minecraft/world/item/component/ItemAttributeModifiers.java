// Stand-in for Minecraft's ItemAttributeModifiers: the attribute modifiers an item applies.
package net.minecraft.world.item.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Unlike Minecraft's record, this stub has no show-in-tooltip flag, so it always encodes a bare
 * list and reads only the modifiers array of the object form.
 */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    /** A list of {type, id, amount, operation, slot} objects. */
    public static final Codec<ItemAttributeModifiers> CODEC = Codec.of(m -> {
        JsonArray a = new JsonArray();
        for (Entry e : m.modifiers) {
            JsonObject o = new JsonObject();
            o.addProperty("type", e.attribute.unwrapKey().map(k -> k.location().toString()).orElse(""));
            o.addProperty("id", e.modifier.id().toString());
            o.addProperty("amount", e.modifier.amount());
            o.addProperty("operation", e.modifier.operation().getSerializedName());
            o.addProperty("slot", e.slot.getSerializedName());
            a.add(o);
        }
        return DataResult.success(a);
    }, j -> {
        JsonArray a = j.isJsonObject() ? j.getAsJsonObject().getAsJsonArray("modifiers") : j.getAsJsonArray();
        List<Entry> out = new ArrayList<>();
        for (JsonElement el : a) {
            JsonObject o = el.getAsJsonObject();
            ResourceLocation type = ResourceLocation.parse(o.get("type").getAsString());
            var attribute = BuiltInRegistries.ATTRIBUTE.getHolder(type);
            if (attribute.isEmpty()) return DataResult.error(() -> "Unknown attribute " + type);
            out.add(new Entry(attribute.get(), new AttributeModifier(ResourceLocation.parse(o.get("id").getAsString()),
                    o.get("amount").getAsDouble(), AttributeModifier.Operation.byName(o.get("operation").getAsString())),
                    o.has("slot") ? EquipmentSlotGroup.byName(o.get("slot").getAsString()) : EquipmentSlotGroup.ANY));
        }
        return DataResult.success(new ItemAttributeModifiers(List.copyOf(out)));
    });

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {}
}
