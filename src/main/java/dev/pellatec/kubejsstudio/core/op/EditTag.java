package dev.pellatec.kubejsstudio.core.op;

import java.util.List;

/**
 * What a tag adds and removes; entries are ids or {@code #tag} references, the tag id has no
 * {@code #}. With replace set, the tag is emptied first.
 */
public record EditTag(String registry, String tagId, List<String> adds, List<String> removes, boolean replace,
                      Backend backend) implements Operation {

    public EditTag {
        adds = List.copyOf(adds);
        removes = List.copyOf(removes);
    }

    @Override
    public String summary() {
        return "Tag #" + tagId + " (" + registry + ") +" + adds.size() + " -" + removes.size()
            + (replace ? ", replaced" : "");
    }

    @Override
    public List<String> validate() {
        return Operation.validId(tagId) ? List.of() : List.of("Tag id must be namespace:path, not '" + tagId + "'");
    }
}
