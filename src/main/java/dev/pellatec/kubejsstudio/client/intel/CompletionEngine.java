package dev.pellatec.kubejsstudio.client.intel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns a {@link Query} into completion rows: a type's members after a dot, or the names in scope,
 * the globals and the keywords for a bare identifier. Rows are filtered by the typed prefix,
 * case-insensitive starts-with matches before contains matches.
 */
public final class CompletionEngine {

    private static final List<String> KEYWORDS = List.of(
            "const", "let", "var", "function", "return", "if", "else", "for", "while", "new", "true", "false",
            "null");

    /**
     * One row. {@code detail} is the signature (an event handler's contains {@code "(event:"}, and
     * {@code "(target: String"} when a target is required); {@code args} is "" or a "(...)" snippet.
     */
    public record Suggestion(String insert, String detail, String doc, String args) {
        public Suggestion(String insert, String detail, String doc) {
            this(insert, detail, doc, "");
        }
    }

    private CompletionEngine() {}

    public static List<Suggestion> suggest(Query q, SymbolIndex index) {
        // keyed by name, so overloads and shadowed names give one row (the first wins)
        Map<String, Suggestion> rows = new LinkedHashMap<>();
        if (q.kind() == Query.Kind.MEMBERS) {
            SymbolIndex.Type t = q.typeName() == null ? null : index.types.get(q.typeName());
            if (t == null) return List.of();
            for (SymbolIndex.Member m : t.members()) {
                Suggestion prev = rows.get(m.name());
                // an overload with docs beats one without
                if (prev == null || prev.doc().isEmpty() && !m.doc().isEmpty()) {
                    rows.put(m.name(), new Suggestion(m.name(), m.signature(), m.doc()));
                }
            }
        } else if (q.kind() == Query.Kind.IDENTIFIER && !index.globals.isEmpty()) {
            // without an index the editor's own identifier pool serves better
            q.scope().forEach((name, type) -> rows.putIfAbsent(name,
                    new Suggestion(name, type == null ? "local" : type, typeDoc(index, type))));
            index.globals.forEach((name, type) -> rows.putIfAbsent(name,
                    new Suggestion(name, type, typeDoc(index, type))));
            for (String k : KEYWORDS) rows.putIfAbsent(k, new Suggestion(k, "keyword", ""));
        }
        String p = q.prefix().toLowerCase(Locale.ROOT);
        List<Suggestion> starts = new ArrayList<>(), contains = new ArrayList<>();
        for (Suggestion s : rows.values()) {
            String low = s.insert().toLowerCase(Locale.ROOT);
            if (low.startsWith(p)) starts.add(s);
            else if (low.contains(p)) contains.add(s);
        }
        starts.addAll(contains);
        return starts;
    }

    /** Literal text standing in for a value of that kind in an argument snippet. */
    public static String placeholder(ArgKind kind) {
        return switch (kind) {
            case NUMBER -> "0";
            case BOOLEAN -> "false";
            case LIST -> "[]";
            case OBJECT -> "{}";
            case null, default -> "''";
        };
    }

    private static String typeDoc(SymbolIndex index, String type) {
        SymbolIndex.Type t = type == null ? null : index.types.get(type);
        return t == null ? "" : t.doc();
    }
}
