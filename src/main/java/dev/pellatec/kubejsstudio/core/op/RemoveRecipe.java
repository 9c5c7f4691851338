package dev.pellatec.kubejsstudio.core.op;

import java.util.List;

/** Disables a recipe so it no longer crafts. */
public record RemoveRecipe(String id, Backend backend) implements Operation {

    @Override
    public String summary() {
        return "Remove recipe " + id;
    }

    @Override
    public List<String> validate() {
        return Operation.validId(id) ? List.of() : List.of("Invalid recipe id: " + id);
    }
}
