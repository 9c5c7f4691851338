package dev.pellatec.kubejsstudio.core.op;

import java.util.List;

/** Recipe statements typed in the KubeJS editor, for the body of {@code ServerEvents.recipes}. */
public record KubeScript(String id, String script, boolean override, String label, Backend backend)
        implements Operation {

    @Override
    public String summary() {
        return (override ? "Override " : "Add ") + label + " (script)";
    }

    @Override
    public List<String> validate() {
        if (script.isBlank()) return List.of("The script is empty");
        if (id.endsWith(":")) return List.of("Recipe name is not set");
        return Operation.validId(id) ? List.of() : List.of("Invalid recipe id: " + id);
    }
}
