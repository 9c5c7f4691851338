package dev.pellatec.kubejsstudio.client.intel;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The script API: globals, events with their metadata, and types with their members. A new index
 * is empty (every map present). Serialised as is to the on-disk cache.
 */
public class SymbolIndex {
    /** Global name -> type name. */
    public Map<String, String> globals = new TreeMap<>();
    /** Event name ("Group.handler") -> the type of the event object its callback receives. */
    public Map<String, String> events = new TreeMap<>();
    /** Event name -> "sides|target": sides joined with '+', target "required", "optional" or "". */
    public Map<String, String> eventMeta = new TreeMap<>();
    /** Type name -> type. An event group is a type named like its global, whose members are the handlers. */
    public Map<String, Type> types = new TreeMap<>();

    public record Type(String name, List<Member> members, String doc) {}

    /**
     * {@code signature} is {@code name(params): Return} for a method, {@code name: Type} for a field,
     * and for an event handler {@code name([target: String, ](event: Type) => void)}.
     */
    public record Member(String name, Kind kind, String signature, String doc) {}

    public enum Kind {
        METHOD,
        FIELD
    }

    /** The type a member gives: a method's return type or a field's type; null for void or none. */
    static String resultType(Member m) {
        String s = m.signature();
        int i = m.kind() == Kind.METHOD ? s.lastIndexOf("): ") : s.indexOf(": ");
        if (i < 0) return null;
        String t = s.substring(i + (m.kind() == Kind.METHOD ? 3 : 2));
        return t.equals("void") ? null : t;
    }
}
