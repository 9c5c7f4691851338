package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.JsonParser;

import java.util.List;

/** A whole loot table replaced by {@code json}; itemCount counts its item entries for the summary. */
public record EditLoot(String tableId, String json, int itemCount, Backend backend) implements Operation {

    @Override
    public String summary() {
        return "Loot table " + tableId + " (" + itemCount + " item drops)";
    }

    @Override
    public List<String> validate() {
        if (!Operation.validId(tableId)) return List.of("Invalid loot table id: " + tableId);
        try {
            JsonParser.parseString(json).getAsJsonObject();
            return List.of();
        } catch (RuntimeException e) {
            return List.of("Loot table JSON is not a valid object");
        }
    }
}
