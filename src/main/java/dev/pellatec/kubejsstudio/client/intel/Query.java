package dev.pellatec.kubejsstudio.client.intel;

import java.util.Map;

/**
 * What sits before a text offset: {@code prefix} is the identifier typed so far (the text completion
 * replaces), {@code typeName} the receiver's type after a dot (null when unresolved), {@code scope}
 * the names declared before the offset with their types (null type when unknown).
 */
public record Query(Query.Kind kind, String prefix, String typeName, Map<String, String> scope) {

    public enum Kind {
        /** No context: inside a comment or string, or not after an identifier. */
        NONE,
        /** After {@code receiver.}: the receiver type's members. */
        MEMBERS,
        /** A bare identifier: locals, globals and keywords. */
        IDENTIFIER
    }

    static final Query NONE = new Query(Kind.NONE, "", null, Map.of());
}
