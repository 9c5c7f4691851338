package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** JSON builders for the Create mod's recipe forms (its 1.21 format), in the form's slot encoding. */
public final class CreateForms {

    /** A fluid id or {@code #tag}, and an amount in mB. */
    public record FluidStack(String fluid, int amount) {}

    /** An item result; a chance strictly between 0 and 1 makes it a bonus roll, 0 means certain. */
    public record ItemOut(String id, int count, double chance) {}

    /** Exactly type, pattern, key and result: the form reloads nothing else. */
    public static String mechanicalCrafting(String[] grid, String result, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "create:mechanical_crafting");
        RecipeForms.shaped(o, grid);
        o.add("result", RecipeForms.result(result, count));
        return RecipeForms.GSON.toJson(o);
    }

    /**
     * A processing recipe: item ingredients then the fluid one, item results (the main one first)
     * then the fluid one; processing_time only when above 0, heat_requirement only when set.
     */
    public static String processing(String type, List<String> ingredients, FluidStack fluidIn,
                                    List<ItemOut> results, FluidStack fluidOut, int processingTime, String heat) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        JsonArray ins = new JsonArray();
        for (String s : ingredients) ins.add(RecipeForms.ingredient(s));
        if (fluidIn != null) {
            JsonObject f = new JsonObject();
            boolean tag = fluidIn.fluid().startsWith("#");
            f.addProperty(tag ? "tag" : "fluid", tag ? fluidIn.fluid().substring(1) : fluidIn.fluid());
            f.addProperty("amount", fluidIn.amount());
            ins.add(f);
        }
        o.add("ingredients", ins);
        JsonArray outs = new JsonArray();
        for (ItemOut r : results) {
            JsonObject j = new JsonObject();
            j.addProperty("id", r.id());
            if (r.count() != 1) j.addProperty("count", r.count());
            if (r.chance() > 0 && r.chance() < 1) j.addProperty("chance", r.chance());
            outs.add(j);
        }
        if (fluidOut != null) {
            JsonObject f = new JsonObject();
            f.addProperty("id", fluidOut.fluid());
            f.addProperty("amount", fluidOut.amount());
            outs.add(f);
        }
        o.add("results", outs);
        if (processingTime > 0) o.addProperty("processing_time", processingTime);
        if (heat != null && !heat.isEmpty()) o.addProperty("heat_requirement", heat);
        return RecipeForms.GSON.toJson(o);
    }

    private CreateForms() {}
}
