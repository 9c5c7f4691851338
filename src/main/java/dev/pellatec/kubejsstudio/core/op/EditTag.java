package dev.pellatec.kubejsstudio.core.op;

import java.util.List;

/**
 * What a tag adds and removes; entries are ids or {@code #tag} references, the tag id has no
 * {@code #}. With replace set, the tag is emptied first. With whole set, the edit is the tag's whole
 * declaration and takes the place of the one written before; else it is merged into that one.
 */
public record EditTag(String registry, String tagId, List<String> adds, List<String> removes, boolean replace,
                      Backend backend, boolean whole) implements Operation {

    public EditTag(String registry, String tagId, List<String> adds, List<String> removes, boolean replace,
                   Backend backend) {
        this(registry, tagId, adds, removes, replace, backend, false);
    }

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
