package dev.pellatec.kubejsstudio.core.op;

import java.util.List;
import java.util.Locale;

/**
 * "Reset": takes away the mod's own output for one id, from both backends, so the original
 * comes back. The registry is the tag registry for TAG, "item" or "block" for PROPERTY, else "".
 */
public record RemoveOverride(Kind kind, String id, String registry, Backend backend) implements Operation {

    public enum Kind { RECIPE, TAG, LOOT, PROPERTY }

    @Override
    public String summary() {
        return "Reset " + kind.name().toLowerCase(Locale.ROOT) + " " + (kind == Kind.TAG ? "#" : "") + id;
    }

    @Override
    public List<String> validate() {
        return Operation.validId(id) ? List.of() : List.of("Nothing to reset: '" + id + "' is not an id");
    }
}
